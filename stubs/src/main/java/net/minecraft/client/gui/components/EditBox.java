/* Stand-in skeleton for net.minecraft.client.gui.components.EditBox: not yet written. */
package net.minecraft.client.gui.components;

public class EditBox {
}
