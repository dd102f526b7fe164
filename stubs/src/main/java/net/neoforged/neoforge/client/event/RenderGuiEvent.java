/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderGuiEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderGuiEvent {
}
