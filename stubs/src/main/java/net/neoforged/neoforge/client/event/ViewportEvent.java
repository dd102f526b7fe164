/* Stand-in skeleton for net.neoforged.neoforge.client.event.ViewportEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
