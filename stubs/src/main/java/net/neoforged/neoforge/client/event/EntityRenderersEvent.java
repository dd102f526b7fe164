/* Stand-in skeleton for net.neoforged.neoforge.client.event.EntityRenderersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
}
