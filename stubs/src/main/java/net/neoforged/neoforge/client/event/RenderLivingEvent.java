/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderLivingEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderLivingEvent {
}
