package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.network.VetturaNetwork;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import standin.Launcher;

/** What the truck tests do as a player: spawn a truck, stand and look, send from the client. */
final class Trucks {
    private Trucks() {}

    /** A T15 added to the level at (x, standing height, z), facing +z. */
    static PickupTruckEntity spawn(ServerLevel level, double x, double z) {
        PickupTruckEntity truck = PickupTruckEntity.create(level, new Vec3(x, -60, z), 0f);
        level.addFreshEntity(truck);
        return truck;
    }

    /** Puts the player on the ground at the truck's layout point (f, r), looking at (f, r, y). */
    static void standAt(PickupTruckEntity truck, Player player, double f, double r, double[] lookAt) {
        Vec3 at = truck.point(f, r, 0);
        player.moveTo(at.x, -60, at.z, 0f, 0f);
        look(player, truck.point(lookAt[0], lookAt[1], lookAt[2]));
    }

    static void look(Player player, Vec3 at) {
        Vec3 eye = player.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /**
     * Sends a packet from the player's client through the mod's channel, as its client would; on a
     * dedicated server the player's connection is attached for the send only.
     */
    static void fromClient(Launcher.Game game, Object packet) {
        if (NetworkRegistry.clientConnection() != null) {
            VetturaNetwork.vehicleToServer(packet);
            return;
        }
        NetworkRegistry.attachClient(game.player, () -> game.player, game.server);
        try {
            VetturaNetwork.vehicleToServer(packet);
        } finally {
            NetworkRegistry.detachClient();
        }
    }
}
