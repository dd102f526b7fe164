/* Stand-in skeleton for net.minecraft.world.item.BlockItem: not yet written. */
package net.minecraft.world.item;

public class BlockItem {
}
