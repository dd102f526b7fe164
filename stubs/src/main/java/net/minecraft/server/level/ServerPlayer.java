/* Stand-in skeleton for net.minecraft.server.level.ServerPlayer: not yet written. */
package net.minecraft.server.level;

public class ServerPlayer {
}
