/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterKeyMappingsEvent {
}
