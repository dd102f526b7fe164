/* Stand-in skeleton for net.minecraft.client.gui.components.Tooltip: not yet written. */
package net.minecraft.client.gui.components;

public class Tooltip {
}
