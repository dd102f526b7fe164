/* Stand-in skeleton for net.minecraft.world.inventory.AbstractContainerMenu: not yet written. */
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
