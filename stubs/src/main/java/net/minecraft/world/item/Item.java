/* Stand-in skeleton for net.minecraft.world.item.Item: not yet written. */
package net.minecraft.world.item;

public class Item {
}
