/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
}
