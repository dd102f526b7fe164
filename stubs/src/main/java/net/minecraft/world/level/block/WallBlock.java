/* Stand-in skeleton for net.minecraft.world.level.block.WallBlock: not yet written. */
package net.minecraft.world.level.block;

public class WallBlock {
}
