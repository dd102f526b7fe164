/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.Packet: a message handled by a listener of type T (a marker here; the stand-in sends nothing over a wire). */
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
