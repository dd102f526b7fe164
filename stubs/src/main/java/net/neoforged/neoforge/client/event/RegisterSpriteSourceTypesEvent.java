/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterSpriteSourceTypesEvent {
}
