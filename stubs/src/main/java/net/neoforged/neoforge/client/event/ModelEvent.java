/* Stand-in skeleton for net.neoforged.neoforge.client.event.ModelEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class ModelEvent {
}
