/*
 * Seats the client's player in the driver's seat of one spawned truck once for the whole class,
 * then opens the tuning screen with its key and types into the screen's number boxes. A value
 * taken changes the spec of the truck's live vehicle type and draws an "Applied" line, while a
 * value the spec refuses leaves the spec untouched and draws a "Not applied: " line. Each test
 * ends with the screen closed and the player back in the seat, so the shared truck is ready
 * whatever order the tests run in.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The tuning screen, opened with its key from the driver's seat in singleplayer. */
class VehicleTuningScreenTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    /**
     * Shared by all tests and set once in the class setup.
     */
    private static PickupTruckEntity truck;

    @BeforeAll
    static void seated() {
        GAME.command("/vettura dev vehicle spawn");
        truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
    }

    @AfterEach
    void close() {
        // Closes whatever screen a test left open, so the next open() starts from no screen.
        GAME.client.minecraft.setScreen(null);
        GAME.tick();
    }

    private static VehicleTuningScreen open() {
        VehicleTuningScreen.KEY.click();
        GAME.tick();
        return assertInstanceOf(VehicleTuningScreen.class, GAME.client.minecraft.screen);
    }

    /** Clicks a value's number box, selects its text and types a new value. */
    private static void typeInto(String key, String value) {
        // The box is found by its message matching the value's key, so it must be on the tab
        // currently shown; orElseThrow fails the test otherwise.
        EditBox box = GAME.client.minecraft.screen.children().stream()
                .filter(w -> w instanceof EditBox b && b.getMessage().getString().equals(key))
                .map(EditBox.class::cast).findFirst().orElseThrow();
        ScreenInput.click(GAME, box.getX() + 2, box.getY() + 2);
        // GLFW key 65 with modifier bit 2 is Ctrl+A, which selects the box's text so the typed
        // value replaces it.
        ScreenInput.key(GAME, 65, 2);
        ScreenInput.type(GAME, value);
    }

    @Test
    void aValueTypedOnTheScreenIsTakenByTheLiveVehicleType() {
        open();
        VehicleType type = truck.vehicleType();
        typeInto("maxSteer", "40");
        // The box takes degrees, and the spec holds radians: 40 typed gives about 0.698.
        assertEquals(Math.toRadians(40), type.spec.maxSteer, 1e-9);
        assertTrue(ScreenInput.texts(GAME).stream().anyMatch(t -> t.startsWith("Applied")),
                () -> ScreenInput.texts(GAME).toString());
    }

    @Test
    void aValueTheSpecRefusesIsNotApplied() {
        open();
        // The mass box lies on the Body tab, so that tab is opened first.
        ScreenInput.click(GAME, "Body");
        VehicleSpec spec = truck.vehicleType().spec;
        typeInto("mass", "-5");
        // A refused mass of -5 leaves the very same spec object in place, not a changed copy.
        assertSame(spec, truck.vehicleType().spec);
        assertTrue(ScreenInput.texts(GAME).stream().anyMatch(t -> t.startsWith("Not applied: ")),
                () -> ScreenInput.texts(GAME).toString());
    }

    @Test
    void theKeyOnFootOpensNothing() {
        GAME.player.stopRiding();
        GAME.tick();
        VehicleTuningScreen.KEY.click();
        GAME.tick();
        assertNull(GAME.client.minecraft.screen);
        // Reseats the player, since the other tests open the screen from the driver's seat.
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
    }
}
