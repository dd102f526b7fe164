/* Stand-in skeleton for net.minecraft.world.item.Items: not yet written. */
package net.minecraft.world.item;

public class Items {
}
