/* Stand-in skeleton for net.minecraft.world.inventory.ChestMenu: not yet written. */
package net.minecraft.world.inventory;

public class ChestMenu {
}
