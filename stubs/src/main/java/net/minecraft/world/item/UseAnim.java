/* Stand-in skeleton for net.minecraft.world.item.UseAnim: not yet written. */
package net.minecraft.world.item;

public enum UseAnim {
}
