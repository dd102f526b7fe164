/* Stand-in for Minecraft 1.21.1's net.minecraft.client.color.block.BlockColors: tint handlers by block; blocks
   without one give -1 (white). */
package net.minecraft.client.color.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockColors {
    /**
     * Starts empty, so blocks the game tints, such as grass or leaves, give -1 here until
     * something registers a handler for them.
     */
    private final Map<Block, BlockColor> blockColors = new ConcurrentHashMap<>();

    public int getColor(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor color = blockColors.get(state.getBlock());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }

    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) blockColors.put(block, color);
    }
}
