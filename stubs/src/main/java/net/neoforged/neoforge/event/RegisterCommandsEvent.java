/* Stand-in skeleton for net.neoforged.neoforge.event.RegisterCommandsEvent: not yet written. */
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
