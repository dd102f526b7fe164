/* Stand-in skeleton for net.minecraft.client.server.IntegratedServer: not yet written. */
package net.minecraft.client.server;

public class IntegratedServer {
}
