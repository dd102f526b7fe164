/* Stand-in skeleton for net.minecraft.network.protocol.PacketUtils: not yet written. */
package net.minecraft.network.protocol;

public class PacketUtils {
}
