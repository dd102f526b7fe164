/* Stand-in skeleton for net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: not yet written. */
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen {
}
