/*
 * Selects the ui mode of the fix checks through a property set before launch. It then ticks until
 * the job stops the game or 600 ticks pass. The test checks that the player was seated, that the
 * job finished and stopped, the player's position on the job's strip, and four saved screenshots.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The scripted fix checks, asked for by -Dvettura.dev.fixes=<modes>; here the settings screens and wheel ("ui"). */
class DevFixesTest {
    static {
        // Runs before the GAME field's initializer, so the client sees the mode when it starts.
        System.setProperty("vettura.dev.fixes", "ui");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void theUiJobSeatsThePlayerOnItsStripShootsItsScreensAndStops() throws IOException {
        String log = TestGame.output(() -> {
            for (int i = 0; i < 600 && GAME.running(); i++) GAME.tick();
        });
        assertFalse(log.contains("not seated"), log);
        assertTrue(log.contains("fixes: done"), log);
        assertFalse(GAME.running());
        // on the job's strip of road (z -580), in the truck it spawned there
        assertTrue(GAME.player.getVehicle() != null && Math.abs(GAME.player.getZ() + 579.5) < 3);
        Path shots = GAME.client.minecraft.gameDirectory.toPath().resolve("screenshots");
        // Each named shot must exist and be 854 by 480 pixels; ImageIO.read returns null for an
        // unreadable file, which fails the size check.
        for (String name : new String[] {"ui_settings", "ui_settings_down", "ui_rules", "ui_wheel"}) {
            BufferedImage image = ImageIO.read(shots.resolve("vettura_fixes_" + name + ".png").toFile());
            assertEquals(854, image.getWidth());
            assertEquals(480, image.getHeight());
        }
    }
}
