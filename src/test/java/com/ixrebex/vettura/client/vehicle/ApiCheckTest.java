/*
 * Starts a client whose game folder holds a vettura_apicheck marker file, then checks the log in
 * two phases. First, 30 ticks show the check switched on and waiting, with no pass yet. Then a
 * vehicle is spawned, the player is seated in it, and 125 ticks run. The test asserts selected
 * pass lines, the final tally and the absence of any failure.
 */
package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The client API check, asked for by a vettura_apicheck file in the game folder. */
class ApiCheckTest {
    /**
     * The callback prepares the game folder before launch; Files.createFile fails if the marker
     * already exists, and the error is rethrown unchecked.
     */
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {
        try {
            Files.createFile(dir.resolve("vettura_apicheck"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    @Test
    void theCheckWaitsForAVehicleThenPassesEveryStep() {
        String waiting = TestGame.output(() -> GAME.tick(30));
        assertTrue(waiting.contains("ApiCheck on"), waiting);
        assertFalse(waiting.contains("ApiCheck PASS"), waiting);

        String log = TestGame.output(() -> {
            GAME.command("/vettura dev vehicle spawn");
            // get(0) throws if no truck lies within 10 blocks of the player, so the spawn command
            // must place it nearby.
            GAME.level.getEntitiesOfClass(PickupTruckEntity.class, GAME.player.getBoundingBox().inflate(10))
                    .get(0).sit(GAME.player, 0);
            GAME.tick(125);
        });
        assertTrue(log.contains("ApiCheck PASS client readings synced (fuel 7, body 0.5)"), log);
        assertTrue(log.contains("ApiCheck PASS events on store [exited:0, stored]"), log);
        // boarding again right after getting out: a player has no boarding cooldown
        assertTrue(log.contains("ApiCheck PASS Enter allowed: in, seat 0 [enter, entered:0]"), log);
        assertTrue(log.contains("ApiCheck PASS locked: in with access"), log);
        assertTrue(log.contains("ApiCheck PASS refuel: 5 in, event"), log);
        assertTrue(log.contains("ApiCheck PASS released: refused"), log);
        // The tally covers every step, so adding or removing a step changes this count.
        assertTrue(log.contains("ApiCheck done: 48 passed, 0 failed"), log);
        assertFalse(log.contains("ApiCheck FAIL"), log);
    }
}
