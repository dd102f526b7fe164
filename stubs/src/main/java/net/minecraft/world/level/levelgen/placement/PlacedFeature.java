/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.levelgen.placement.PlacedFeature: a feature with placement rules; nothing is generated here. */
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
