/* Stand-in skeleton for net.minecraft.client.gui.screens.Screen: not yet written. */
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
