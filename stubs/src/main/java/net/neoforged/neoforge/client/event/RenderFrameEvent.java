/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderFrameEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderFrameEvent {
}
