/* Stand-in skeleton for net.minecraft.server.level.ServerLevel: not yet written. */
package net.minecraft.server.level;

public class ServerLevel {
}
