/* Stand-in for Minecraft 1.21.1's net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket: a vehicle's position and rotation sent by its driver, as plain data. */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft's packet, this one has no codec and no handle method, so nothing writes it or
 * passes it to a listener.
 */
public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ServerboundMoveVehiclePacket(final Entity vehicle) {
        this.x = vehicle.getX();
        this.y = vehicle.getY();
        this.z = vehicle.getZ();
        this.yRot = vehicle.getYRot();
        this.xRot = vehicle.getXRot();
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
}
