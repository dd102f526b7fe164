/* Stand-in skeleton for net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket: not yet written. */
package net.minecraft.network.protocol.game;

public class ServerboundMoveVehiclePacket {
}
