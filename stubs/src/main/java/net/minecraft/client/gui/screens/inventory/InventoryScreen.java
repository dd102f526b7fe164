/* Stand-in skeleton for net.minecraft.client.gui.screens.inventory.InventoryScreen: not yet written. */
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen {
}
