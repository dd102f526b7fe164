/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.MenuScreens: the factory type that
   builds a container screen for a menu. U is bounded by Screen alone (vanilla adds & MenuAccess<T>),
   since javac cannot infer that bound for the mod's implicitly typed factory lambdas. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MenuScreens {
    private MenuScreens() {
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
