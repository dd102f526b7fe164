/* Stand-in skeleton for net.neoforged.neoforge.client.event.ClientTickEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
}
