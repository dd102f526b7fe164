/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ClientGamePacketListener: the client's in-game packet handler (a marker here). */
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
