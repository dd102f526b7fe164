/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterShadersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterShadersEvent {
}
