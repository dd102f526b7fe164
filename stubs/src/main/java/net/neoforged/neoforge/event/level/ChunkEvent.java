/* Stand-in skeleton for net.neoforged.neoforge.event.level.ChunkEvent: not yet written. */
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
}
