/* Stand-in skeleton for net.neoforged.neoforge.event.AddPackFindersEvent: not yet written. */
package net.neoforged.neoforge.event;

public class AddPackFindersEvent {
}
