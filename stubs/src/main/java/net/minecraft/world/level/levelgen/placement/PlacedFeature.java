/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.placement.PlacedFeature: a configured feature to place; its placement rules are not kept, as nothing is generated here. */
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public record PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature) {
}
