/* Stand-in skeleton for net.neoforged.neoforge.client.event.RenderGuiLayerEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RenderGuiLayerEvent {
}
