/* Stand-in skeleton for net.minecraft.world.item.ItemStack: not yet written. */
package net.minecraft.world.item;

public class ItemStack {
}
