/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: a
 * player's server-side connection. Teleporting moves the player at once; the two methods the
 * mod's mixin targets are present with plain bodies.
 */
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    /** Vehicle move packets are not sent in process; nothing to apply. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
    }

    /** The floating check is not run in process: blocks always count as present. */
    private boolean noBlocksAround(Entity entity) {
        return false;
    }
}
