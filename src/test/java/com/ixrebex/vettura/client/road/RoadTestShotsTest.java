/*
 * Sets the road test properties before the client starts, then checks two phases. A 20-tick idle
 * run must log no shot. The roadtest command then builds the scene, and the test ticks until the
 * game quits or 600 ticks pass. It then checks the shot log lines, that the game stopped, the
 * player's pose relative to the built scene origin, and the saved image's size.
 */
package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The road test screenshots, asked for by -Dvettura.roadtest.shots=true once /vettura dev roadtest
 * has built the scene; here only the track start view (-Dvettura.roadtest.only), quitting after it.
 */
class RoadTestShotsTest {
    static {
        // Static initializers run in textual order, so these properties are in place before the
        // GAME field below launches the client.
        System.setProperty("vettura.roadtest.shots", "true");
        System.setProperty("vettura.roadtest.only", "track_start");
        System.setProperty("vettura.roadtest.quit", "true");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void afterTheSceneIsBuiltTheViewIsPosedShotAndTheGameQuits() throws IOException {
        // With no scene built yet, twenty ticks must pass without any shot being logged.
        String waiting = TestGame.output(() -> GAME.tick(20));
        assertFalse(waiting.contains("road test: shot"), waiting);

        String log = TestGame.output(() -> {
            GAME.command("/vettura dev roadtest");
            // The loop ends early once the quit property stops the game, and gives up after 600
            // ticks.
            for (int i = 0; i < 600 && GAME.running(); i++) GAME.tick();
        });
        assertTrue(log.contains("road test: shot vettura_roadtest_track_start.png"), log);
        assertTrue(log.contains("road test: shots done"), log);
        assertFalse(GAME.running());
        // the view's pose: 45 4 0 from the scene origin, yaw -90, in spectator
        int[] origin = com.ixrebex.vettura.road.RoadTestScene.built;
        // A squared distance under 0.01 puts the player within 0.1 block of the posed point.
        assertTrue(GAME.client.player().distanceToSqr(origin[0] + 45, origin[1] + 4, origin[2]) < 0.01,
                GAME.client.player().position().toString());
        File shot = GAME.client.minecraft.gameDirectory.toPath().resolve("screenshots/vettura_roadtest_track_start.png").toFile();
        BufferedImage image = ImageIO.read(shot);
        assertEquals(854, image.getWidth());
        assertEquals(480, image.getHeight());
    }
}
