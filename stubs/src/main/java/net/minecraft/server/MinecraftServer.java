/* Stand-in skeleton for net.minecraft.server.MinecraftServer: not yet written. */
package net.minecraft.server;

public class MinecraftServer {
}
