/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelHeightAccessor: the vertical extent of a world, in blocks and 16-block sections. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();

    int getMinBuildHeight();

    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }

    default int getSectionsCount() { return getMaxSection() - getMinSection(); }

    default int getMinSection() { return getMinBuildHeight() >> 4; }

    default int getMaxSection() { return ((getMaxBuildHeight() - 1) >> 4) + 1; }

    default int getSectionIndexFromSectionY(final int sectionY) { return sectionY - getMinSection(); }

    default boolean isOutsideBuildHeight(final BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }

    default boolean isOutsideBuildHeight(final int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
