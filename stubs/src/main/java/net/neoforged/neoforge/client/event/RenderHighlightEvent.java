/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderHighlightEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderHighlightEvent {
}
