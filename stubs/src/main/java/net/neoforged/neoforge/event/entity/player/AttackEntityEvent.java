/* Stand-in skeleton for net.neoforged.neoforge.event.entity.player.AttackEntityEvent: not yet written. */
package net.neoforged.neoforge.event.entity.player;

public class AttackEntityEvent {
}
