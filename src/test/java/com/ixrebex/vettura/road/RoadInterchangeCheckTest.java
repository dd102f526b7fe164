/*
 * Runs /vettura dev interchange once on a shared test server and checks the log captured while it
 * runs. The command must return 1, and the two named crossings must report PASS. No FAIL line may
 * appear, and the summary must count zero failures. Afterwards the player must still be in
 * survival mode.
 */
package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The interchange check, run by /vettura dev interchange. */
class RoadInterchangeCheckTest {
    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void theInterchangeCheckBuildsItsCrossingsAndReportsHowManyFailed() {
        // The return value is asserted inside the captured block, so all of the command's log
        // lines end up in the string.
        String log = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev interchange")));
        assertTrue(log.contains("interchange check: PASS template, road under it first: the way under the bridge open"), log);
        assertTrue(log.contains("interchange check: PASS a road through a mound: cut open to the sky"), log);
        assertFalse(log.contains("FAIL"), log);
        assertTrue(log.contains("Dev: Vettura interchange check: 0 failed (see the log)"), log);
        assertEquals(GameType.SURVIVAL, GAME.player.gameMode.getGameModeForPlayer());
    }
}
