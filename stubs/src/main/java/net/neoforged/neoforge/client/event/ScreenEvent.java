/* Stand-in skeleton for net.neoforged.neoforge.client.event.ScreenEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
