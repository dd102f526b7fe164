/* Stand-in skeleton for net.neoforged.neoforge.event.tick.PlayerTickEvent: not yet written. */
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
}
