/* Stand-in skeleton for net.minecraft.client.gui.GuiGraphics: not yet written. */
package net.minecraft.client.gui;

public class GuiGraphics {
}
