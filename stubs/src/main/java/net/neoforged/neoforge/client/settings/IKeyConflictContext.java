/* Stand-in skeleton for net.neoforged.neoforge.client.settings.IKeyConflictContext: not yet written. */
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
}
