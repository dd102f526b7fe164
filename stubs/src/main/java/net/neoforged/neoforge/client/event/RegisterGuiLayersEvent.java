/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
