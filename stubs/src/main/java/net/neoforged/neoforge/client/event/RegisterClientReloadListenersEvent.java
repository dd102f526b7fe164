/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterClientReloadListenersEvent {
}
