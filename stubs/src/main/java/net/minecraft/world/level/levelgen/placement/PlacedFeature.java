/* Stand-in skeleton for net.minecraft.world.level.levelgen.placement.PlacedFeature: not yet written. */
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
