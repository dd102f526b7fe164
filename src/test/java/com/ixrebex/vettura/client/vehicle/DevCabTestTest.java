/*
 * Before launch, writes the vettura_cabtest marker and a client config turning on quick get-out.
 * It then ticks until the game stops itself or 800 ticks pass. The log must show each scripted
 * step's result, and the script must end by stopping the client.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * The scripted cab checks, asked for by a vettura_cabtest file in the game folder; the client config
 * has quick get-out on, which the script's sneak step counts on.
 */
class DevCabTestTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {
        try {
            Files.createFile(dir.resolve("vettura_cabtest"));
            Files.createDirectories(dir.resolve("config"));
            // Files.writeString does not create parent folders, which is why the config folder is
            // created on the line above.
            Files.writeString(dir.resolve("config/vettura-client.toml"), "[driving]\nquick_get_out = true\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    @Test
    void theScriptSeatsThePlayerRunsItsStepsAndStopsTheClient() {
        String log = TestGame.output(() -> {
            // The cap of 800 ticks ends a run that never stops; a finished script ends the loop
            // sooner through GAME.running().
            for (int i = 0; i < 800 && GAME.running(); i++) GAME.tick();
        });
        assertTrue(log.contains("CabTest: T15 put down, the player at its wheel"), log);
        assertTrue(log.contains("CabTest third_person_on_get_in: seated true, view THIRD_PERSON_BACK"), log);
        assertTrue(log.contains("CabTest use click in third person: wheel held true"), log);
        assertTrue(log.contains("CabTest use click in first person: wheel held false"), log);
        assertTrue(log.contains("CabTest: engine running true"), log);
        assertTrue(log.contains("CabTest key_camera off: hand going true, view 0.0 deg"), log);
        assertTrue(log.contains("CabTest quick_get_out: door open true, seated false"), log);
        assertTrue(log.contains("CabTest bail after: health"), log);
        assertTrue(log.contains("CabTest: done"), log);
        // The client must have stopped by itself; hitting the tick cap leaves it running and fails
        // here.
        assertFalse(GAME.running());
    }
}
