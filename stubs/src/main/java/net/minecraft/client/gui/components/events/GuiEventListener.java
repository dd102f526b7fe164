/* Stand-in skeleton for net.minecraft.client.gui.components.events.GuiEventListener: not yet written. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
