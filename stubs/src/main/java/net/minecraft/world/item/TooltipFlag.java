/* Stand-in skeleton for net.minecraft.world.item.TooltipFlag: not yet written. */
package net.minecraft.world.item;

public class TooltipFlag {
}
