/* Stand-in skeleton for net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: not yet written. */
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket {
}
