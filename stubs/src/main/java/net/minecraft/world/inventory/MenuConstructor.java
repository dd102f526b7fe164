/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.MenuConstructor: makes the server's menu for a
   player when a menu is opened. */
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface MenuConstructor {
    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
