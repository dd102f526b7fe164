/*
 * Sets the serverLag property to a 30 ms base, no jitter, and a 300 ms spike every fourth tick,
 * then times eight ticks. Every tick must take at least 30 ms. Exactly two ticks must take 330 ms
 * or more, and they must be four ticks apart.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The made-up server lag asked for by -Dvettura.dev.serverLag=base,jitter,everyTicks,spikeMs. */
class DevServerLagTest {
    static {
        // Static initializers run in text order, so the property is set before GAME below starts
        // the server.
        System.setProperty("vettura.dev.serverLag", "30,0,4,300");
    }

    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void everyTickLagsByTheBaseAndEveryFourthBySpikeMore() {
        List<Integer> spikes = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            long t0 = System.nanoTime();
            GAME.tick();
            long ms = (System.nanoTime() - t0) / 1_000_000;
            assertTrue(ms >= 30, "tick " + i + " took " + ms + " ms");
            // 330 is the 30 ms base plus the 300 ms spike.
            if (ms >= 330) spikes.add(i);
        }
        // Eight ticks with a spike every fourth one give two spikes.
        assertEquals(2, spikes.size(), "spikes at " + spikes);
        assertEquals(4, spikes.get(1) - spikes.get(0));
    }
}
