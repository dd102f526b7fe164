/* Stand-in for Minecraft 1.21.1's net.minecraft.network.PacketListener: the handler side of a connection (a marker here). */
package net.minecraft.network;

public interface PacketListener {
}
