/* Stand-in skeleton for net.minecraft.world.level.ItemLike: not yet written. */
package net.minecraft.world.level;

public interface ItemLike {
}
