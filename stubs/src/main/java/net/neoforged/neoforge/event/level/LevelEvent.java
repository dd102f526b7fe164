/* Stand-in skeleton for net.neoforged.neoforge.event.level.LevelEvent: not yet written. */
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
