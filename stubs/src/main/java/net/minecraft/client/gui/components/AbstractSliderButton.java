/* Stand-in skeleton for net.minecraft.client.gui.components.AbstractSliderButton: not yet written. */
package net.minecraft.client.gui.components;

public abstract class AbstractSliderButton {
}
