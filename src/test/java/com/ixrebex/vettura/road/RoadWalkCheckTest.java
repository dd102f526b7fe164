/*
 * Runs the walk check through its dev command, then ticks the server until the check logs that it
 * is done. The first test reads the PASS lines and the final count of failed checks. The second
 * test checks that only one run can go on at a time, and that the player is handed back as they
 * were. While the check runs the player is a spectator and a second command returns 0. Afterwards
 * the player's position, game mode and held stack match what they were before the run.
 */
package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The road walk check, run by /vettura dev walkcheck. */
class RoadWalkCheckTest {
    private static final Launcher.Game GAME = TestGame.server();

    /** Ticks the game until the check has reported, and gives what it logged. */
    private static String runToTheEnd(String log) {
        // At most 200 rounds of 100 ticks, which is 20,000 ticks; the loop ends early once "walk
        // check: done" is in the log, and if it never shows up the caller's assertions fail on the
        // log that is returned.
        for (int i = 0; i < 200 && !log.contains("walk check: done"); i++) {
            // Output from each round is appended, so lines logged before "done" are kept.
            log += TestGame.output(() -> GAME.tick(100));
        }
        return log;
    }

    @Test
    void theWalkCheckRunsItsChecksAndReportsHowManyFailed() {
        String log = runToTheEnd(TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev walkcheck"))));
        assertTrue(log.contains("walk check: 5 roads built"), log);
        assertTrue(log.contains("walk check: PASS player, 40%: walk along the middle"), log);
        assertTrue(log.contains("walk check: PASS pathfinding, bend down, pig"), log);
        assertFalse(log.contains("FAIL"), log);
        assertTrue(log.contains("Dev: Vettura walk check: 0 failed (see the log)"), log);
    }

    @Test
    void aSecondRunIsRefusedWhileOneGoesOnAndThePlayerIsPutBackAfter() {
        // Adventure mode and three diamonds differ from the test player's usual state, so putting
        // them back is visible after the run.
        GAME.player.setGameMode(GameType.ADVENTURE);
        GAME.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
        Vec3 home = GAME.player.position();

        String log = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev walkcheck")));
        assertEquals(GameType.SPECTATOR, GAME.player.gameMode.getGameModeForPlayer());
        // Refused while the first run is still going.
        assertEquals(0, GAME.command("/vettura dev walkcheck"));
        log = runToTheEnd(log);

        assertTrue(log.contains("walk check: done"), log);
        assertEquals(home, GAME.player.position());
        assertEquals(GameType.ADVENTURE, GAME.player.gameMode.getGameModeForPlayer());
        assertEquals(3, GAME.player.getMainHandItem().getCount());
        assertTrue(GAME.player.getMainHandItem().is(Items.DIAMOND));
    }
}
