/* Stand-in skeleton for net.neoforged.neoforge.event.AddReloadListenerEvent: not yet written. */
package net.neoforged.neoforge.event;

public class AddReloadListenerEvent {
}
