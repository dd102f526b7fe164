/* Stand-in skeleton for net.minecraft.world.entity.item.ItemEntity: not yet written. */
package net.minecraft.world.entity.item;

public class ItemEntity {
}
