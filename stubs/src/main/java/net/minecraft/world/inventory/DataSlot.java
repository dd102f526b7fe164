/* Stand-in skeleton for net.minecraft.world.inventory.DataSlot: not yet written. */
package net.minecraft.world.inventory;

public class DataSlot {
}
