/* Stand-in skeleton for net.minecraft.world.phys.BlockHitResult: not yet written. */
package net.minecraft.world.phys;

public class BlockHitResult {
}
