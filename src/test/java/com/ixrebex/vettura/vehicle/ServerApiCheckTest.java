/*
 * Starts a dedicated server with an empty vettura_apicheck_server marker file in its game folder.
 * It then ticks the server until it stops running, or for at most 200 ticks. The log must show
 * PASS steps, a summary of 13 passed and 0 failed, and no FAIL line. The server must also have
 * halted.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The server API check, asked for by a marker file in the game folder. */
class ServerApiCheckTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        try {
            // createFile fails if the marker already exists; any IOException is rethrown as
            // UncheckedIOException.
            Files.createFile(dir.resolve("vettura_apicheck_server"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    @Test
    void withTheMarkerFileTheCheckPassesEveryStepAndHaltsTheServer() {
        String log = TestGame.output(() -> {
            // Ticking stops as soon as the check has halted the server.
            for (int i = 0; i < 200 && GAME.running(); i++) GAME.tick();
        });
        assertTrue(log.contains("ServerApiCheck PASS spawned and found"), log);
        assertTrue(log.contains("ServerApiCheck PASS released: its snapshot no longer spawns"), log);
        assertTrue(log.contains("ServerApiCheck done: 13 passed, 0 failed"), log);
        assertFalse(log.contains("ServerApiCheck FAIL"), log);
        assertFalse(GAME.running());
    }
}
