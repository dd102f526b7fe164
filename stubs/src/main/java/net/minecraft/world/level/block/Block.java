/* Stand-in skeleton for net.minecraft.world.level.block.Block: not yet written. */
package net.minecraft.world.level.block;

public class Block {
}
