/* Stand-in skeleton for net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: not yet written. */
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
