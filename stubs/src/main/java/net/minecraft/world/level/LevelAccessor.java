/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelAccessor: read and write access to a world. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public interface LevelAccessor extends LevelReader {
    boolean setBlock(BlockPos pos, BlockState state, int flags);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    RandomSource getRandom();

    @Nullable
    MinecraftServer getServer();
}
