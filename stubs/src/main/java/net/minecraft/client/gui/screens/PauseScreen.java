/* Stand-in skeleton for net.minecraft.client.gui.screens.PauseScreen: not yet written. */
package net.minecraft.client.gui.screens;

public class PauseScreen {
}
