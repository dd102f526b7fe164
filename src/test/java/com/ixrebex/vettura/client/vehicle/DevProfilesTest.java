package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The frame-rate bench (-Dvettura.bench) and the mirror profile (-Dvettura.dev.mirrorProfile), both on. */
class DevProfilesTest {
    static {
        System.setProperty("vettura.bench", "true");
        System.setProperty("vettura.dev.mirrorProfile", "true");
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    /** Ticks for at least this many milliseconds of wall time; the reports come by the clock. */
    private static String runFor(long ms) {
        return TestGame.output(() -> {
            long end = System.currentTimeMillis() + ms;
            while (System.currentTimeMillis() < end) GAME.tick();
        });
    }

    @Test
    void theBenchReportsTheFrameRateOnceASecond() {
        String log = runFor(2500);
        long reports = log.lines().filter(l -> l.contains("bench: ") && l.contains(" fps, worst ")).count();
        assertTrue(reports >= 1 && reports <= 3, log);
    }

    @Test
    void theMirrorProfileReportsEachFiveSecondWindow() {
        String log = runFor(5600);
        assertTrue(log.contains("[mirror profile] "), log);
        // no vehicle is ridden, so no mirror pass was drawn
        assertTrue(log.contains(", 0.00 mirrors (0.00 inside), 0 sections"), log);
    }
}
