/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.biome.BiomeGenerationSettings: the features a biome generates; the flat world has none. */
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public boolean hasFeature(final PlacedFeature feature) { return false; }
}
