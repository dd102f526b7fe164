/* Stand-in skeleton for net.neoforged.neoforge.client.event.MovementInputUpdateEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class MovementInputUpdateEvent {
}
