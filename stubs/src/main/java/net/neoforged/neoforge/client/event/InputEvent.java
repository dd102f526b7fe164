/* Stand-in skeleton for net.neoforged.neoforge.client.event.InputEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class InputEvent {
}
