/* Stand-in skeleton for net.minecraft.client.gui.font.FontSet: not yet written. */
package net.minecraft.client.gui.font;

public class FontSet {
}
