/* Stand-in skeleton for net.neoforged.neoforge.client.gui.VanillaGuiLayers: not yet written. */
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
