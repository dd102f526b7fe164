/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a world-generation feature; placing one does nothing here. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class ConfiguredFeature<FC, F> {
    /** Returns whether anything was placed: never, as no world generation runs. */
    public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random, final BlockPos origin) {
        return false;
    }
}
