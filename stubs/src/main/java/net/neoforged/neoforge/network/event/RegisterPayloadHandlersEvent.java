/* Stand-in skeleton for net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: not yet written. */
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
