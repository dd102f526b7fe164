/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.gui.IConfigScreenFactory: the extension
   point that builds a mod's config screen over the mod list screen. */
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
