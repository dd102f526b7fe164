/* Stand-in skeleton for net.minecraft.client.gui.Gui: not yet written. */
package net.minecraft.client.gui;

public class Gui {
}
