/*
 * Starts one dedicated-server game for the whole class, with the marker file created in its
 * directory before launch. It then runs the game for 300 ticks and checks four things while TACZ
 * is absent: the check stays off, nothing tagged TaczCheck is logged, no vehicles appear and the
 * server keeps running.
 */
package com.ixrebex.vettura.compat.tacz;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.VetturaApi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The TACZ gun check's marker file, in a game without TACZ. */
class TaczServerCheckTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.DEDICATED_SERVER, dir -> {
        try {
            // createFile fails if the file already exists, and the IOException is rethrown
            // unchecked so that a failed setup stops the class from starting.
            Files.createFile(dir.resolve("vettura_taczcheck_server"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    @Test
    void withoutTaczTheMarkerFileLeavesTheCheckDormant() {
        String log = TestGame.output(() -> GAME.tick(300));
        assertFalse(TaczServerCheck.on());
        assertFalse(log.contains("TaczCheck"), log);
        assertTrue(VetturaApi.vehicles(GAME.level).isEmpty());
        assertTrue(GAME.running());
    }
}
