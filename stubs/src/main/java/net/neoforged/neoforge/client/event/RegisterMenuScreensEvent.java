/* Stand-in skeleton for net.neoforged.neoforge.client.event.RegisterMenuScreensEvent: not yet written. */
package net.neoforged.neoforge.client.event;

public class RegisterMenuScreensEvent {
}
