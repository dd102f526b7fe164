/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderHandEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderHandEvent {
}
