/* Stand-in skeleton for net.minecraft.world.item.BucketItem: not yet written. */
package net.minecraft.world.item;

public class BucketItem {
}
