/* Stand-in skeleton for net.minecraft.world.level.block.Blocks: not yet written. */
package net.minecraft.world.level.block;

public class Blocks {
}
