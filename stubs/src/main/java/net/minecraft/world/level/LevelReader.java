/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.LevelReader: read access to a world (blocks plus heightmaps). */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    /** The first y above the top block of the column that the heightmap type counts. */
    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(final Heightmap.Types type, final BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    default boolean isEmptyBlock(final BlockPos pos) { return getBlockState(pos).isAir(); }

    boolean isClientSide();
}
