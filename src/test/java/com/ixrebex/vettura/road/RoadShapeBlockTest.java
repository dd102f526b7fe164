package com.ixrebex.vettura.road;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.registry.VetturaBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Shaped road blocks: corner evening against their neighbours. */
class RoadShapeBlockTest {
    private final Launcher.Game game = TestGame.server();

    /** A flat shaped road cell at the given height (in 256ths), loaded as a saved one is. */
    RoadShapeBlockEntity cell(BlockPos pos, int height, boolean fine) {
        game.level.setBlock(pos, VetturaBlocks.ROAD_SHAPE.get().defaultBlockState(), Block.UPDATE_ALL);
        var road = (RoadShapeBlockEntity) game.level.getBlockEntity(pos);
        road.set(new RoadShape(new int[] {height, height, height, height}, false, 0, 0, 0), Blocks.COBBLESTONE.defaultBlockState());
        var tag = road.saveWithFullMetadata(game.level.registryAccess());
        if (!fine) tag.remove("Fine");
        road.loadWithComponents(tag, game.level.registryAccess());
        return road;
    }

    @Test
    void cornersNextToAHigherRoadAreEvenedTowardsIt() {
        // Half a block high, with a neighbour an eighth higher to the west.
        cell(new BlockPos(1, -61, 0), 160, false);
        RoadShapeBlockEntity low = cell(new BlockPos(2, -61, 0), 128, false);
        RoadShapeBlockEntity.Lift lift = low.even();
        // The west corners rise towards the neighbour, by the mean over the corner row; the east ones stay.
        assertEquals(0.125 / 3, lift.at(0, 0.5), 1e-6);
        assertEquals(0, lift.at(1, 0.5), 1e-6);
        // A cell laid by the planner (fine) keeps its own corners.
        RoadShapeBlockEntity laid = cell(new BlockPos(2, -61, 5), 128, true);
        cell(new BlockPos(1, -61, 5), 160, false);
        assertSame(RoadShapeBlockEntity.Lift.NONE, laid.even());
    }
}
