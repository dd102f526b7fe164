/* Stand-in skeleton for net.minecraft.world.item.DyeItem: not yet written. */
package net.minecraft.world.item;

public class DyeItem {
}
