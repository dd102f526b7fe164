/*
 * Holds the two world effects a vehicle has as public static hooks that other code may replace:
 * noise emission, which does nothing by default, and pressing plants under the wheels, which by
 * default breaks low vegetation without drops. It also gives a rough air temperature from the
 * biome and the time of day.
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What the vehicle does to the world around it, kept replaceable: the noise it
 * makes and the plants its wheels press down.
 */
public final class VehicleHooks {
    /** A noise of the given loudness at a point. The default does nothing. */
    public interface Noise {
        void emit(ServerLevel level, @Nullable Entity source, Vec3 at, double decibels);
    }

    /** Presses down whatever grows at a position; true if something was flattened. */
    public interface Plants {
        boolean press(ServerLevel level, BlockPos pos, Direction facing);
    }

    /**
     * Until another emitter is assigned, every emit call is dropped.
     */
    public static Noise noise = (level, source, at, dB) -> {};
    /**
     * The default ignores facing and only reacts to the plant kinds listed in flattenGrass.
     */
    public static Plants plants = VehicleHooks::flattenGrass;

    /* Rough outdoor air temperature from the biome's base temperature, six degrees
       lower at night. */
    public static double outdoorAir(Level level, BlockPos at) {
        // A base temperature of 0.8 gives (0.8 - 0.15) * 25 = 16.25, or 10.25 at night; a base of
        // 0.15 gives zero.
        double c = (level.getBiome(at).value().getBaseTemperature() - 0.15) * 25.0;
        return level.isDay() ? c : c - 6.0;
    }

    /**
     * Breaks grass, ferns, dead bushes and small flowers at the position without
     * drops. `false` if there was nothing of that kind there.
     */
    private static boolean flattenGrass(ServerLevel level, BlockPos pos, Direction facing) {
        var state = level.getBlockState(pos);
        boolean grass =
            state.is(Blocks.SHORT_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.TALL_GRASS)
            || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH)
            || state.is(BlockTags.SMALL_FLOWERS);
        // destroyBlock runs only for matching plants, so the result is true only when one was
        // actually removed.
        return grass && level.destroyBlock(pos, false);
    }

    private VehicleHooks() {}
}
