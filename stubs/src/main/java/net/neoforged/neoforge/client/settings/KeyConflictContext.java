/* Stand-in skeleton for net.neoforged.neoforge.client.settings.KeyConflictContext: not yet written. */
package net.neoforged.neoforge.client.settings;

public enum KeyConflictContext {
}
