/* Stand-in skeleton for net.neoforged.neoforge.server.ServerLifecycleHooks: not yet written. */
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
