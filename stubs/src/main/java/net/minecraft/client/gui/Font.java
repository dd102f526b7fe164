/* Stand-in skeleton for net.minecraft.client.gui.Font: not yet written. */
package net.minecraft.client.gui;

public class Font {
}
