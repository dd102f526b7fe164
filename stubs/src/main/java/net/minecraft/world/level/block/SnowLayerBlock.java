/* Stand-in skeleton for net.minecraft.world.level.block.SnowLayerBlock: not yet written. */
package net.minecraft.world.level.block;

public class SnowLayerBlock {
}
