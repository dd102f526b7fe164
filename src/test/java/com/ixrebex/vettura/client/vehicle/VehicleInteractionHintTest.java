/*
 * Spawns a truck by command, seats the client's player in seat 0 and checks the crosshair's "Get
 * out" prompt among the texts of the last drawn frame, then that holding the action wheel key
 * takes it off the screen.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The prompt by the crosshair for the player in a truck. */
class VehicleInteractionHintTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    private static final String GET_OUT = "Get out";

    @Test
    void sittingDownPromptsHowToGetOutUnlessTheWheelIsOpen() {
        GAME.command("/vettura dev vehicle spawn");
        // Takes the first truck inside the box around the origin, below height zero.
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        // Two ticks pass before the drawn texts are read.
        GAME.tick();
        GAME.tick();
        assertTrue(ScreenInput.texts(GAME).contains(GET_OUT), () -> ScreenInput.texts(GAME).toString());

        // the open action wheel blocks every prompt at once
        VehicleDriving.ACTION_WHEEL.setDown(true);
        GAME.tick();
        assertFalse(ScreenInput.texts(GAME).contains(GET_OUT));
        // The key is released and one more tick run, so the wheel is not left held in the class's
        // shared game.
        VehicleDriving.ACTION_WHEEL.setDown(false);
        GAME.tick();
    }
}
