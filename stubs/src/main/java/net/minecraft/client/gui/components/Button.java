/* Stand-in skeleton for net.minecraft.client.gui.components.Button: not yet written. */
package net.minecraft.client.gui.components;

public class Button {
}
