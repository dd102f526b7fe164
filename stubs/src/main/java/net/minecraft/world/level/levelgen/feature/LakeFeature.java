/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.LakeFeature: a basin whose floor is four
   blocks below the origin, a bowl of the fluid four blocks deep, cleared to air for four blocks above it. The game's lake
   is placed only where its floor and sides are solid already; the stand-in's level is open air above a thin floor, so
   the barrier is laid where they are not. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class LakeFeature extends Feature<LakeFeature.Configuration> {
    @Override
    public boolean place(final Configuration config, final WorldGenLevel level, final ChunkGenerator generator,
                         final RandomSource random, final BlockPos origin) {
        if (origin.getY() <= level.getMinBuildHeight() + 4) return false;
        final BlockPos floor = origin.below(4);
        final int radius = 3 + random.nextInt(3);
        // Layer y holds the fluid (y < 4) or air within r of the middle, and the barrier one further out and below.
        for (int y = -1; y < 8; y++) {
            final int r = Math.min(radius, radius - 3 + y);
            for (int dx = -radius - 1; dx <= radius + 1; dx++) {
                for (int dz = -radius - 1; dz <= radius + 1; dz++) {
                    final int d = dx * dx + dz * dz;
                    final BlockPos at = floor.offset(dx, y, dz);
                    if (y >= 0 && d <= r * r) {
                        level.setBlock(at, y < 4 ? config.fluid() : Blocks.AIR.defaultBlockState(), 2);
                    } else if (y < 4 && d <= (r + 1) * (r + 1) && !level.getBlockState(at).blocksMotion()) {
                        level.setBlock(at, config.barrier(), 2);
                    }
                }
            }
        }
        return true;
    }

    /** The fluid the basin is filled with and the block around it (each given in the data as a simple state provider). */
    public record Configuration(BlockState fluid, BlockState barrier) {
    }
}
