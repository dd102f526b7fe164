/* Stand-in skeleton for net.minecraft.world.level.block.SlabBlock: not yet written. */
package net.minecraft.world.level.block;

public class SlabBlock {
}
