/* Stand-in skeleton for net.minecraft.network.protocol.Packet: not yet written. */
package net.minecraft.network.protocol;

public interface Packet {
}
