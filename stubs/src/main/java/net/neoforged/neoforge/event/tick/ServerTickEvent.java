/* Stand-in skeleton for net.neoforged.neoforge.event.tick.ServerTickEvent: not yet written. */
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
