/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderLevelStageEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
}
