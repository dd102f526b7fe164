/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.Biome: a biome's temperature and precipitation. */
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;
    private final BiomeGenerationSettings generationSettings = new BiomeGenerationSettings();

    public Biome(final float baseTemperature, final boolean hasPrecipitation) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
    }

    public float getBaseTemperature() { return baseTemperature; }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    /** Rain where it is warm enough, snow where it is cold, none in dry biomes. */
    public Precipitation getPrecipitationAt(final BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return baseTemperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }

    public enum Precipitation {
        NONE,
        RAIN,
        SNOW
    }
}
