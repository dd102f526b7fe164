/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterParticleProvidersEvent {
}
