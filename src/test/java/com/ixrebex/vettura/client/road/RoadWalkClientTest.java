package com.ixrebex.vettura.client.road;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The walk check's comparison of the road shapes the server has with the client's, on a singleplayer client. */
class RoadWalkClientTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @Test
    void theClientsRoadShapesAreComparedAndADifferingCellIsNamed() {
        StringBuilder log = new StringBuilder(TestGame.output(() -> GAME.command("/vettura dev walkcheck")));
        for (int i = 0; i < 200 && !log.toString().contains("roads built"); i++) log.append(TestGame.output(GAME::tick));
        // one road cell the client has lost (as if the block update never came)
        BlockPos lost = null;
        for (BlockPos p : BlockPos.betweenClosed(380, -64, -20, 420, -55, 20)) {
            if (GAME.level.getBlockState(p).is(VetturaBlocks.ROAD_SHAPE.get())) {
                lost = p.immutable();
                break;
            }
        }
        // the comparison comes after a 60-tick wait; the client keeps losing the cell till then
        for (int i = 0; i < 100 && !log.toString().contains("the client's road shapes"); i++) {
            GAME.client.level().setBlock(lost, Blocks.AIR.defaultBlockState(), 19);
            log.append(TestGame.output(GAME::tick));
        }
        assertTrue(log.toString().contains("walk check: FAIL the client's road shapes as the server's: 873 cells, 1 differ, "
                + "0 not loaded on the client (first at " + lost.toShortString() + ": client []"), log.toString());
    }
}
