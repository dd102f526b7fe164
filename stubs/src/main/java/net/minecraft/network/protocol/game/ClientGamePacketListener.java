/* Stand-in skeleton for net.minecraft.network.protocol.game.ClientGamePacketListener: not yet written. */
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
