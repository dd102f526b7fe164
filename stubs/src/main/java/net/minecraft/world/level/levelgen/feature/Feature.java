/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.feature.Feature: a kind of world-generation feature; the lake is the only one the stand-in has. */
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class Feature<FC> {
    public static final Feature<LakeFeature.Configuration> LAKE = new LakeFeature();

    /** Places the feature at origin; returns whether anything was placed. */
    public abstract boolean place(FC config, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
