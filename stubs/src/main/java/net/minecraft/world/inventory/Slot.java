/* Stand-in skeleton for net.minecraft.world.inventory.Slot: not yet written. */
package net.minecraft.world.inventory;

public class Slot {
}
