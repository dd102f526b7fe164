/* Stand-in skeleton for net.minecraft.world.item.CreativeModeTab: not yet written. */
package net.minecraft.world.item;

public class CreativeModeTab {
}
