/* Stand-in skeleton for net.minecraft.client.gui.screens.options.controls.KeyBindsScreen: not yet written. */
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen {
}
