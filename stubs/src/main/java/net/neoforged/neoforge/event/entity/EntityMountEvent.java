/* Stand-in skeleton for net.neoforged.neoforge.event.entity.EntityMountEvent: not yet written. */
package net.neoforged.neoforge.event.entity;

public class EntityMountEvent {
}
