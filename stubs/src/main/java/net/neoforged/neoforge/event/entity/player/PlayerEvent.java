/* Stand-in skeleton for net.neoforged.neoforge.event.entity.player.PlayerEvent: not yet written. */
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
}
