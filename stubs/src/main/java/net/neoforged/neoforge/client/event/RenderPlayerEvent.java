/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderPlayerEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderPlayerEvent {
}
