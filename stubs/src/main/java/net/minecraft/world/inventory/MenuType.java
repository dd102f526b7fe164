/* Stand-in skeleton for net.minecraft.world.inventory.MenuType: not yet written. */
package net.minecraft.world.inventory;

public class MenuType {
}
