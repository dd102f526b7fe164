/*
 * Checks the per-tick truck trace, written as trace.txt beside the mp.out file and split on spaces
 * by lines(). Each tick writes one line per truck: field 1 is the entity id and field 2 is 0 while
 * no one drives it from this client, 1 once the player sits. lines() rereads the whole file, so
 * counts add up over the test.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The per-tick truck trace, asked for by -Dvettura.dev.mp.out (written as trace.txt beside it). */
class DevTraceTest {
    private static final Path OUT;

    static {
        try {
            // A fresh temporary directory per run, so trace.txt holds only this run's lines.
            OUT = Files.createTempDirectory("vettura-trace").resolve("mp.json");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("vettura.dev.mp.out", OUT.toString());
    }

    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    private static List<String[]> lines() {
        try {
            return Files.readAllLines(OUT.resolveSibling("trace.txt")).stream().map(l -> l.split(" ")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void everyTickWritesALinePerTruckWithWhoDrivesIt() {
        GAME.tick(2);
        // The file must exist yet be empty here: with no truck, ticks write nothing, and a missing
        // file would make lines() throw instead.
        assertEquals(List.of(), lines());

        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class,
                GAME.player.getBoundingBox().inflate(10)).get(0);
        GAME.tick(3);
        assertEquals(3, lines().size());
        for (String[] line : lines()) {
            assertEquals(String.valueOf(truck.getId()), line[1]);
            // a truck this client does not drive: played position and lead follow
            assertEquals("0", line[2]);
            assertTrue(!line[5].equals("NaN") && !line[6].equals("NaN"));
        }

        truck.sit(GAME.player, 0);
        GAME.tick(2);
        // Cumulative: the three undriven lines plus two driven ones make five, so index 4 is the
        // latest tick.
        String[] last = lines().get(4);
        assertEquals(5, lines().size());
        assertEquals("1", last[2]);
        assertEquals("NaN", last[5]);
        // Locale.ROOT keeps the decimal point a dot, matching the trace's three-decimal x of the
        // client copy.
        assertEquals(String.format(java.util.Locale.ROOT, "%.3f", GAME.client.copyOf(truck).getX()), last[3]);
    }
}
