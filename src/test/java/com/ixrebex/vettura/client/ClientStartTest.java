/*
 * Starts one client-side game for the whole class and checks what the client itself sees: the
 * mod's key binding and HUD layer are registered, a truck spawned and painted by commands reaches
 * the client with its colour, and the client's player is stopped flush against a parked truck.
 * Before each test, reset discards the trucks in the search box and puts the client's player back
 * at spawn, so the tests do not depend on their run order. Server state is read through GAME.level
 * and GAME.player, and client state through GAME.client.
 */
package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Launcher;

/** The singleplayer client start: the client loads, joins and sees the server's world. */
class ClientStartTest {
    /**
     * Started once and shared by every test here, so anything one test leaves behind reaches the
     * next unless reset clears it.
     */
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    private static List<PickupTruckEntity> trucks() {
        // The box runs 50 blocks each way from the origin and from y -70 to 0, which covers the
        // spawn at y -60; trucks outside it are neither found nor discarded.
        return GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50));
    }

    /** No trucks, and the client's player back at the spawn looking south (the client moves itself). */
    @BeforeEach
    void reset() {
        trucks().forEach(Entity::discard);
        // Yaw 0 faces south (+Z); the client's player is moved, not the server's, and the server
        // picks the move up from the client.
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        // One tick applies the discards and the move before the test body runs.
        GAME.tick();
    }

    @Test
    void theClientLoadsAndCopiesASpawnedTruckWithItsPaint() {
        Client client = GAME.client;
        assertTrue(Arrays.stream(client.minecraft.options.keyMappings).map(KeyMapping::getName)
                .anyMatch("key.vettura.road_templates"::equals));
        assertTrue(client.guiLayers.stream().anyMatch(l -> l.id().equals(Vettura.id("vehicle_damage"))));
        // A command result of 1 marks success; reset has cleared the box, so the spawned truck is
        // the only one found below.
        assertEquals(1, GAME.command("/vettura dev vehicle spawn"));
        assertEquals(1, GAME.command("/vettura dev vehicle paint ff0000"));
        // Gives the server's paint change a tick to reach the client's copy.
        GAME.tick();

        Entity copy = client.copyOf(trucks().get(0));
        // The command's hex ff0000 read as an int is 0xFF0000.
        assertEquals(0xFF0000, ((PickupTruckEntity) copy).paint());
    }

    @Test
    void walkingIntoAParkedTruckStopsTheClientsPlayerAtItsSide() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(5.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        // Yaw -90 faces east (+X), toward the truck placed five blocks east at x 5.5.
        GAME.client.player().setYRot(-90);
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(60);
        GAME.client.minecraft.options.keyUp.setDown(false);
        AABB body = GAME.client.player().getBoundingBox();
        // Keeps the collision boxes that overlap the player's body in height and in depth, then
        // takes the smallest minX, which is the face the player walks into from the west;
        // orElseThrow fails the test if no box overlaps.
        double side = truck.collisionBoxes().stream().filter(b -> b.minY < body.maxY && b.maxY > body.minY
                && b.minZ < body.maxZ && b.maxZ > body.minZ).mapToDouble(b -> b.minX).min().orElseThrow();
        // The player's east edge must sit on that face to within 1e-6: stopped neither short of it
        // nor inside it.
        assertEquals(side, body.maxX, 1e-6);
        // Equal client and server positions mean the server accepted where the client stopped.
        assertEquals(GAME.client.player().position(), GAME.player.position());
    }
}
