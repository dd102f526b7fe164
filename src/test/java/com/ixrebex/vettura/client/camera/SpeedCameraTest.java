package com.ixrebex.vettura.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import net.minecraft.client.CameraType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The view widening with the truck's speed, through the client start. */
class SpeedCameraTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, d -> {});
    /** The field of view the last frame's projection was built with. */
    private static double fov;

    static {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                fov = Math.toDegrees(2 * Math.atan(1 / e.getProjectionMatrix().m11()));
            }
        });
    }


    @Test
    void theChaseViewWidensAtSpeedAndSettlesBackOnceOut() {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(0.5, -60, 0.5), 0f);
        GAME.level.addFreshEntity(truck);
        GAME.tick();
        assertTrue(truck.sit(GAME.player, 0));
        GAME.command("/vettura dev vehicle fuel 60");
        GAME.client.minecraft.options.keyTogglePerspective.click();
        GAME.tick();
        assertEquals(CameraType.THIRD_PERSON_BACK, GAME.client.minecraft.options.getCameraType());
        PickupTruckEntity copy = (PickupTruckEntity) GAME.client.copyOf(truck);
        // floor it (holding forward starts the engine first) up to the truck's top speed
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(500);
        TestGame.play(GAME, 30);
        double speed = copy.speed();
        assertTrue(speed > 25, "speed " + speed);
        // the chase view opens by up to 16 degrees, the curve starting at 15 and full at 70 blocks a second
        // (the speed's own jitter at the top adds a little carried-speed gain, hence the margin)
        double amount = Math.pow((speed - 15) / 55, 0.8);
        assertEquals(70 + 16 * amount, fov, 0.4);
        // through the windscreen by up to 11
        GAME.client.minecraft.options.keyTogglePerspective.click();
        TestGame.play(GAME, 30);
        assertEquals(70 + 11 * amount, fov, 0.4);

        // out of the truck it eases back to the player's own setting
        GAME.client.minecraft.options.keyUp.setDown(false);
        GAME.player.stopRiding();
        TestGame.play(GAME, 1);
        assertTrue(fov > 71, "fov " + fov);
        TestGame.play(GAME, 40);
        assertEquals(70.0, fov, 1e-3);
    }
}
