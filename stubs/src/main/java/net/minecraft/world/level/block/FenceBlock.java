/* Stand-in skeleton for net.minecraft.world.level.block.FenceBlock: not yet written. */
package net.minecraft.world.level.block;

public class FenceBlock {
}
