/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.PathNavigationRegion: a pathfinding view of a level; reads go straight to the level. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PathNavigationRegion implements BlockGetter {
    protected final Level level;

    /**
     * Ignores from and to and reads the live level everywhere; Minecraft's region copies the
     * chunks between them and gives air outside.
     */
    public PathNavigationRegion(final Level level, final BlockPos from, final BlockPos to) {
        this.level = level;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) { return level.getBlockEntity(pos); }

    @Override
    public BlockState getBlockState(final BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
}
