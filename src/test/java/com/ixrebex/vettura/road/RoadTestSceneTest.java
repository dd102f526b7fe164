/*
 * Drives the road dev commands on one shared test server and checks what they log and what they
 * build. The track command must log each of its ten pieces, put a road block in the ground, and
 * leave the player in survival. The roadtest command is run twice: once for the whole scene built
 * round the player, and once cut down by the vettura.roadtest.only property. A player without
 * operator rights gets 0 from every road dev command. State that a test changes is undone in a
 * finally block, because the next test uses the same game.
 */
package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The road test scene's dev commands: /vettura dev track and /vettura dev roadtest. */
class RoadTestSceneTest {
    /**
     * One game for every test in the class, so a moved player or a set property carries over
     * unless it is put back.
     */
    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void theTrackCommandLaysTheTestTrackPieceByPiece() {
        String log = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev track")));
        // Pieces are counted from 1, so the log must hold "1 of 10" through "10 of 10".
        for (int i = 1; i <= 10; i++) {
            assertTrue(log.contains("road test: track piece " + i + " of 10, "), log);
        }
        assertTrue(log.contains("Vettura test track: 1067 blocks round, start at 50 -60 0 heading east"), log);
        // the start straight runs east from (50, 0), its cells in the ground
        assertTrue(GAME.level.getBlockState(new BlockPos(100, -61, 0)).is(VetturaBlocks.ROAD_SHAPE.get()));
        assertEquals(GameType.SURVIVAL, GAME.player.gameMode.getGameModeForPlayer());
    }

    @Test
    void theRoadtestCommandBuildsTheWholeScene() {
        // built round the player, well away from the other tests' roads
        GAME.player.moveTo(0.5, -60, -2999.5, 0f, 0f);
        try {
            String log = TestGame.output(() -> assertEquals(1, GAME.command("/vettura dev roadtest")));
            assertTrue(log.contains("road test: hill track piece"), log);
            assertFalse(log.contains("WARN"), log);
            assertTrue(log.contains("Dev: Vettura road test scene built"), log);
            // RoadTestScene.built records where the scene was placed; with the player at (0.5,
            // -60, -2999.5) it is expected at (10, -60, -3000).
            assertArrayEquals(new int[] {10, -60, -3000}, RoadTestScene.built);
        } finally {
            GAME.player.moveTo(0.5, -60, 0.5, 0f, 0f);
        }
    }

    @Test
    void roadtestWithOnlyTrackPartsAskedForLaysTheTrackAlone() {
        // A comma-separated list of the parts to build; naming only track parts must build the
        // track and nothing else.
        System.setProperty("vettura.roadtest.only", "track_start,track_esses");
        try {
            String log = TestGame.output(() -> GAME.command("/vettura dev roadtest"));
            assertTrue(log.contains("road test: track built, 1067 blocks round, its start straight from 720 -60 400"), log);
            // With only the track built, the "scene built" summary is not logged.
            assertFalse(log.contains("scene built"), log);
            // The recorded spot (680, -60, 400) is not the start straight's start (720, -60, 400)
            // from the log line above.
            assertArrayEquals(new int[] {680, -60, 400}, RoadTestScene.built);
        } finally {
            // Cleared in finally so the other roadtest runs build every part.
            System.clearProperty("vettura.roadtest.only");
        }
    }

    @Test
    void aPlayerWhoIsNoOperatorCannotRunTheRoadDevCommands() {
        ServerPlayer guest = TestGame.join(GAME, "Guest");
        String log = TestGame.output(() -> {
            // Each road dev subcommand must fail for the guest and return 0; the subcommand name
            // is the assertion message.
            for (String c : new String[] {"track", "roadtest", "walkcheck", "interchange"}) {
                assertEquals(0, GAME.command(guest, "/vettura dev " + c), c);
            }
        });
        // A refused command must not start any of its work, so none of the commands' log prefixes
        // may appear.
        assertFalse(log.contains("road test") || log.contains("walk check") || log.contains("interchange check"), log);
    }
}
