/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a world-generation feature and its configuration; placing it hands the configuration to the feature. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record ConfiguredFeature<FC, F extends Feature<FC>>(F feature, FC config) {
    /** Returns whether anything was placed. */
    public boolean place(final WorldGenLevel level, final ChunkGenerator generator, final RandomSource random, final BlockPos origin) {
        return feature.place(config, level, generator, random, origin);
    }
}
