/*
 * Opens requests on CameraDirector and reads what the game's camera and projection show after
 * ticks: a shot blending in and out by its fades, locks that stop looking and walking, and shake
 * sources scaled by shakeScale. Each test starts with the client's player at spawn facing south
 * and still. Afterwards every request, every shake source and the scale are cleared, so nothing
 * carries into the next test on the shared game. The field of view is caught each frame by a
 * listener on the AFTER_LEVEL render stage.
 */
package com.ixrebex.vettura.client.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The camera director composing requests over the game's camera, through the client start. */
class CameraDirectorTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, d -> {});
    private static final Camera CAMERA = GAME.client.camera();
    /** The field of view the last frame's projection was built with. */
    private static double fov;

    static {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                // A perspective matrix's m11 is 1 / tan(fov / 2), so fov = 2 · atan(1 / m11); an
                // m11 of 1 / tan(35°), about 1.428, gives 70 degrees.
                fov = Math.toDegrees(2 * Math.atan(1 / e.getProjectionMatrix().m11()));
            }
        });
    }

    @BeforeEach
    void standAtSpawn() {
        GAME.client.player().moveTo(0.5, -60, 0.5, 0, 0);
        // Zeroes any momentum left from the previous test, so the camera starts still.
        GAME.client.player().setDeltaMovement(Vec3.ZERO);
        GAME.tick();
    }

    @AfterEach
    void dropRequests() {
        CameraDirector.requests().clear();
        CameraSources.SHAKES.clear();
        CameraDirector.shakeScale = 1;
        GAME.tick();
    }

    @Test
    void aShotBlendsInAndOutByItsFadeOnTheGameClock() {
        Vec3 eye = CAMERA.getPosition();
        Vec3 shot = new Vec3(10.5, -50, 0.5);
        // Fades in and out over 1.0 second each on the game clock; the pose ignores the camera
        // beneath it and always asks for yaw 90 and a field of view of 30.
        CameraDirector.open(new CameraDirector.Request("test_shot", CameraDirector.PRIORITY_CUTSCENE,
                (camera, under, partial) -> new CameraPose(shot, 90f, 0f, 0f, 30.0), CameraDirector.Clock.GAME, 1.0, 1.0));

        // half a second into a one-second fade (the frame is a whole tick on): half way there
        GAME.tick(9);
        // Nine ticks plus the frame's one tick is ten ticks, half a second, so the weight is 0.5:
        // yaw half of 0 to 90 is 45, and the field of view half of 70 to 30 is 50.
        assertEquals(eye.lerp(shot, 0.5), CAMERA.getPosition());
        assertEquals(45f, CAMERA.getYRot(), 1e-3f);
        assertEquals(50.0, fov, 1e-3);
        // Twenty ticks plus the frame's tick is past the one-second fade, so the shot is shown in
        // full.
        GAME.tick(11);
        assertEquals(shot, CAMERA.getPosition());
        assertEquals(30.0, fov, 1e-3);

        // Close begins the fade-out: the request stops holding at once but stays open until it has
        // faded.
        CameraDirector.close("test_shot");
        assertFalse(CameraDirector.holding("test_shot"));
        GAME.tick(9);
        assertEquals(eye.lerp(shot, 0.5), CAMERA.getPosition());
        GAME.tick(10);
        assertEquals(eye, CAMERA.getPosition());
        // Fully faded out, the view is back to the player's eye and the default 70.
        assertEquals(70.0, fov, 1e-3);
        // dropped once faded out at the frame's start
        GAME.tick();
        assertFalse(CameraDirector.isOpen("test_shot"));
    }

    @Test
    void aHeldRequestLocksLookingAndWalkingUntilItCloses() {
        LocalPlayer player = GAME.client.player();
        // Zero fades and a pose of null; these tests check only what the LOOK and MOVE locks do.
        CameraDirector.open(new CameraDirector.Request("test_lock", CameraDirector.PRIORITY_SCREEN,
                (camera, under, partial) -> null, CameraDirector.Clock.GAME, 0, 0)
                .locks(CameraDirector.Lock.LOOK, CameraDirector.Lock.MOVE));
        GAME.client.minecraft.options.keyUp.setDown(true);
        // A 200-pixel horizontal mouse move, which would turn the player if looking were not
        // locked.
        GAME.client.minecraft.mouseHandler.onMove(200, 0);
        GAME.tick(5);
        // Despite the mouse and the held forward key, the yaw stays at 0 and z stays at spawn's
        // 0.5.
        assertEquals(0f, player.getYRot());
        assertEquals(0.5, player.getZ(), 1e-9);

        CameraDirector.close("test_lock");
        GAME.client.minecraft.mouseHandler.onMove(200, 0);
        GAME.tick(5);
        GAME.client.minecraft.options.keyUp.setDown(false);
        // Once closed, the same inputs turn the player and walk it more than 0.2 blocks away.
        assertTrue(player.getYRot() > 10f, "yaw " + player.getYRot());
        assertTrue(player.position().distanceTo(new Vec3(0.5, -60, 0.5)) > 0.2, "at " + player.position());
    }

    @Test
    void shakeSourcesAddUpOnTheAnglesTimesTheShakeScale() {
        CameraSources.SHAKES.add((camera, partial, out) -> out.yaw += 5);
        CameraSources.SHAKES.add((camera, partial, out) -> {
            out.yaw += 3;
            out.pitch -= 2;
        });
        CameraDirector.shakeScale = 0.5f;
        GAME.tick();
        // The player faces yaw 0 and pitch 0, so the camera shows only the scaled shakes: (5 + 3)
        // × 0.5 = 4 on yaw and −2 × 0.5 = −1 on pitch.
        assertEquals(4f, CAMERA.getYRot(), 1e-4f);
        assertEquals(-1f, CAMERA.getXRot(), 1e-4f);
    }
}
