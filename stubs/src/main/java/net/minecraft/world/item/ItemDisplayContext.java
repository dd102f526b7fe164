/* Stand-in skeleton for net.minecraft.world.item.ItemDisplayContext: not yet written. */
package net.minecraft.world.item;

public enum ItemDisplayContext {
}
