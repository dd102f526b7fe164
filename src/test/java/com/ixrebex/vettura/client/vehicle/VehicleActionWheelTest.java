package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The action wheel: hold its key in the driver's seat, move the mouse toward a sector, let go. */
class VehicleActionWheelTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});
    private PickupTruckEntity truck;

    @BeforeEach
    void seated() {
        GAME.command("/vettura dev vehicle spawn");
        truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-50, -70, -50, 50, 0, 50)).get(0);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.tick();
    }

    @AfterEach
    void out() {
        GAME.player.stopRiding();
        truck.discard();
        GAME.tick();
    }

    /** Holds the wheel key, moves the mouse by (dx, dy), and lets go; returns what the open wheel drew. */
    private static java.util.List<String> flick(double dx, double dy) {
        VehicleDriving.ACTION_WHEEL.setDown(true);
        GAME.tick();
        GAME.client.minecraft.mouseHandler.onMove(dx, dy);
        GAME.tick();
        java.util.List<String> drawn = ScreenInput.texts(GAME);
        VehicleDriving.ACTION_WHEEL.setDown(false);
        GAME.tick();
        GAME.tick();
        return drawn;
    }

    @Test
    void releasingTheWheelFiresTheSectorUnderTheCursor() {
        float yaw = GAME.client.player().getYRot(), pitch = GAME.client.player().getXRot();
        // straight up is the first sector, the headlights
        java.util.List<String> drawn = flick(0, -100);
        assertTrue(drawn.contains("Lights"), drawn::toString);
        assertTrue(truck.headlights());
        // the wheel took the mouse: the view did not turn
        assertTrue(GAME.client.player().getYRot() == yaw && GAME.client.player().getXRot() == pitch);
        assertFalse(VehicleActionWheel.open());

        // opened again, the lit headlights' icon in the top sector is drawn in the lamp green
        VehicleDriving.ACTION_WHEEL.setDown(true);
        GAME.tick();
        GAME.tick();
        assertTrue(GAME.client.gui().fills.stream().anyMatch(f -> (f.color() & 0xFFFFFF) == 0x7CC47A
                && f.x0() >= 414 && f.x1() <= 440 && f.y0() >= 179 && f.y1() <= 205));
        VehicleDriving.ACTION_WHEEL.setDown(false);
        GAME.tick();
        assertTrue(truck.headlights());
    }

    @Test
    void aReleaseInTheMiddleFiresNothing() {
        java.util.List<String> drawn = flick(0, -20);
        assertFalse(drawn.stream().anyMatch(t -> t.startsWith("hud.vettura.wheel.")),
                drawn::toString);
        assertFalse(truck.headlights());
        assertFalse(truck.horn());
    }
}
