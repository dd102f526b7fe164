package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The driving keys panel on the HUD, for the player in a truck. */
class VehicleKeyHintsTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    private static final String DRIVE = "hud.vettura.drive.";

    private static PickupTruckEntity seated(int seat) {
        GAME.command("/vettura dev vehicle spawn");
        GAME.command("/vettura dev vehicle fuel 60");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, seat));
        settle();
        return truck;
    }

    /** One frame after the panel's fade time has passed, so it stands fully in or out. */
    private static void settle() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        GAME.tick();
    }

    /** The panel's row labels as the last frame drew them, top to bottom. */
    private static List<String> rows() {
        return ScreenInput.texts(GAME).stream().filter(t -> t.startsWith(DRIVE))
                .map(t -> t.substring(DRIVE.length())).toList();
    }

    private static void bind(KeyMapping key, int glfw) {
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(glfw));
    }

    @AfterEach
    void out() {
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50))
                .forEach(Entity::discard);
        VehicleDriving.HORN.setKey(InputConstants.UNKNOWN);
        VehicleDriving.HINTS.setKey(InputConstants.UNKNOWN);
        settle();
    }

    @Test
    void aSeatedDriverSeesTheRowsThatApplyWithTheIgnitionFirst() {
        seated(0);
        // engine off, key in the ignition: start first, and forward starts it too (auto start)
        assertEquals(List.of("start", "drive_off", "grip_wheel", "action_wheel", "radio"), rows());

        // a cab key gets its row once it is bound
        bind(VehicleDriving.HORN, 72);
        GAME.tick();
        assertEquals(List.of("start", "drive_off", "grip_wheel", "horn", "action_wheel", "radio"), rows());

        // started by driving off, the ignition row offers to stop it and the wheel rows follow
        GAME.client.minecraft.options.keyUp.setDown(true);
        PickupTruckEntity copy = (PickupTruckEntity) GAME.client.player().getVehicle();
        for (int i = 0; i < 100 && !copy.engineRunning(); i++) GAME.tick();
        GAME.client.minecraft.options.keyUp.setDown(false);
        settle();
        // the self-shifting T15 labels its shift keys as paddles
        assertEquals(List.of("stop_engine", "release_wheel", "paddle_up", "paddle_down", "handbrake", "horn",
                "action_wheel", "radio"), rows());
    }

    @Test
    void aPassengerSeesNoPanelAndTheHintsKeyHidesIt() {
        seated(1);
        assertEquals(List.of(), rows());
        GAME.player.stopRiding();
        settle();

        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        bind(VehicleDriving.HINTS, 72);
        settle();
        List<String> shown = rows();
        assertEquals("hide_hints", shown.get(shown.size() - 1));

        VehicleDriving.HINTS.click();
        settle();
        assertEquals(List.of(), rows());
        VehicleDriving.HINTS.click();
        settle();
        assertEquals(shown, rows());
    }
}
