/* Stand-in skeleton for net.minecraft.core.BlockPos: not yet written. */
package net.minecraft.core;

public class BlockPos {
}
