/*
 * Names the T15 type in a system property before launch. It then ticks until the run stops the
 * game or 900 ticks pass, and checks the logged sounds and states at each stage, including the
 * final done line and the stop.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The get-in/get-out sound log, asked for by -Dvettura.exitsound=<types>. */
class DevExitSoundTest {
    static {
        // Set in a static block so the value exists before the GAME initializer below starts the
        // client.
        System.setProperty("vettura.exitsound", "vettura:pickup_t15");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void theRunGetsInAndOutStartsAndStopsTheEngineLoggingTheSoundsThenStops() {
        String log = TestGame.output(() -> {
            for (int i = 0; i < 900 && GAME.running(); i++) GAME.tick();
        });
        String type = "ExitSound vettura:pickup_t15 ";
        assertTrue(log.contains("ExitSound vettura:pickup_t15: put down (vettura:pickup_t15), keyless false"), log);
        assertTrue(log.contains("[out, engine never started] sound vettura:truck_door_open"), log);
        assertTrue(log.contains("[ignition held] sound vettura:truck_crank"), log);
        assertTrue(log.contains("[ignition held] state seated true, running true"), log);
        assertTrue(log.contains("[ignition: stop] sound vettura:truck_stop"), log);
        // The prefix and the state line are checked separately, so they need not appear side by
        // side in the log.
        assertTrue(log.contains(type) && log.contains("[out, engine running] state seated false, running true"), log);
        assertTrue(log.contains("ExitSound: done"), log);
        assertFalse(GAME.running());
    }
}
