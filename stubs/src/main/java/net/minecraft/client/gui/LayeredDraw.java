/* Stand-in skeleton for net.minecraft.client.gui.LayeredDraw: not yet written. */
package net.minecraft.client.gui;

public class LayeredDraw {
}
