/* Stand-in skeleton for net.minecraft.world.item.DyeColor: not yet written. */
package net.minecraft.world.item;

public enum DyeColor {
}
