/* Stand-in skeleton for net.minecraft.world.level.block.BucketPickup: not yet written. */
package net.minecraft.world.level.block;

public interface BucketPickup {
}
