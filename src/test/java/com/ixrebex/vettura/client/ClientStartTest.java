package com.ixrebex.vettura.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.client.workbench.WorkbenchScreen;
import com.ixrebex.vettura.registry.VetturaBlocks;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.workbench.WorkbenchBlockEntity;
import com.ixrebex.vettura.workbench.WorkbenchMenu;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Client;
import standin.Launcher;

/** The singleplayer client start: the client loads, joins, sees the server's world and hears its payloads. */
class ClientStartTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, ClientStartTest::serverRules);

    /** A server config whose fuel consumption differs from the client's default rules. */
    private static void serverRules(Path dir) {
        try {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/vettura-server.toml"), "[fuel]\nconsumption = 2.5\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<PickupTruckEntity> trucks() {
        return GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50));
    }

    /** No trucks, and the client's player back at the spawn looking south (the client moves itself). */
    @BeforeEach
    void reset() {
        trucks().forEach(Entity::discard);
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        GAME.tick();
    }

    @Test
    void theClientLoadsAndCopiesASpawnedTruckWithItsPaint() {
        Client client = GAME.client;
        assertTrue(Arrays.stream(client.minecraft.options.keyMappings).map(KeyMapping::getName)
                .anyMatch("key.vettura.road_templates"::equals));
        assertTrue(client.guiLayers.stream().anyMatch(l -> l.id().equals(Vettura.id("vehicle_damage"))));
        assertEquals(1, GAME.command("/vettura dev vehicle spawn"));
        assertEquals(1, GAME.command("/vettura dev vehicle paint ff0000"));
        GAME.tick();

        PickupTruckEntity truck = trucks().get(0);
        Entity copy = client.level().getEntity(truck.getId());
        assertTrue(copy instanceof PickupTruckEntity);
        assertNotSame(truck, copy);
        assertEquals(truck.getUUID(), copy.getUUID());
        assertEquals(0xFF0000, ((PickupTruckEntity) copy).paint());
        assertEquals(truck.position(), copy.position());
    }

    @Test
    void theWorldRulesSentAtLoginReachTheClient() {
        assertEquals(2.5, WorldRules.consumption);
    }

    @Test
    void ridingAndRemovalOnTheServerAreMirrored() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = trucks().get(0);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
        Entity copy = GAME.client.level().getEntity(truck.getId());
        assertSame(copy, GAME.client.player().getVehicle());
        // the seated client drives its copy, so the copy is not moved from the server
        assertTrue(copy.isControlledByLocalInstance());

        truck.discard();
        GAME.tick();
        assertNull(GAME.client.level().getEntity(truck.getId()));
        assertNull(GAME.client.player().getVehicle());
    }

    @Test
    void walkingIntoAParkedTruckStopsTheClientsPlayerAtItsSide() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(5.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        GAME.client.player().setYRot(-90);
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(60);
        GAME.client.minecraft.options.keyUp.setDown(false);
        AABB body = GAME.client.player().getBoundingBox();
        double side = truck.collisionBoxes().stream().filter(b -> b.minY < body.maxY && b.maxY > body.minY
                && b.minZ < body.maxZ && b.maxZ > body.minZ).mapToDouble(b -> b.minX).min().orElseThrow();
        assertEquals(side, body.maxX, 1e-6);
        assertEquals(GAME.client.player().position(), GAME.player.position());
    }

    @Test
    void aPlacedWorkbenchReachesTheClientAndUsingItOpensItsScreen() {
        BlockPos at = new BlockPos(0, -60, 2);
        GAME.level.setBlock(at, VetturaBlocks.WORKBENCH.get().defaultBlockState(), 3);
        GAME.tick();
        assertSame(GAME.level.getBlockState(at), GAME.client.level().getBlockState(at));
        assertInstanceOf(WorkbenchBlockEntity.class, GAME.client.level().getBlockEntity(at));

        // look down at it and press the use key
        GAME.client.player().setXRot(34);
        GAME.tick();
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick();
        WorkbenchScreen screen = assertInstanceOf(WorkbenchScreen.class, GAME.client.minecraft.screen);
        WorkbenchMenu menu = assertInstanceOf(WorkbenchMenu.class, GAME.player.containerMenu);
        assertEquals(menu.containerId, screen.getMenu().containerId);
        // the client's menu is built from the extra data the server wrote
        assertEquals(at, screen.getMenu().pos());
        assertEquals(menu.recipes().size(), screen.getMenu().recipes().size());

        screen.onClose();
        assertNull(GAME.player.containerMenu);
        GAME.level.removeBlock(at, false);
    }
}
