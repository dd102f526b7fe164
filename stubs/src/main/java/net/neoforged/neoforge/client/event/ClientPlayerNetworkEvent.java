/* Stand-in skeleton for net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class ClientPlayerNetworkEvent {
}
