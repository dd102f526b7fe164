/*
 * Collects the packet types of the vehicle, road, vehicle-pack, workbench and world-rule domains
 * into one shared channel, and sends wrapped packets through NeoForge's PacketDistributor.
 * register builds the channel only once. payloads calls it during the payload registration event
 * and then hands the channel the registrar. Until register has run, every send method does
 * nothing.
 */
package com.ixrebex.vettura.network;

import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.pack.VehiclePackSync;
import com.ixrebex.vettura.workbench.WorkbenchPackets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * 本模块的网络入口：把全部包登记到一个{@link SimpleChannel}，并按方向发送。
 * 通道未建好时，各发送方法什么也不做。
 */
public final class VetturaNetwork {

    /** 载荷注册用的协议版本号。 */
    private static final String PROTOCOL = "15";

    /**
     * Stays null until register runs; the send methods check it, so packets sent before then are
     * dropped.
     */
    private static SimpleChannel channel;

    /** 只登记一次：各域依次接着上一个编号登记自己的包。 */
    public static synchronized void register() {
        // The guard makes repeated calls, such as the one from payloads, harmless; synchronized
        // stops two threads from both building a channel.
        if (channel != null) return;
        channel = new SimpleChannel();
        // Order matters: each domain starts at the number the previous one returned, so reordering
        // these calls renumbers every later domain.
        int disc = VehiclePackets.register(channel, 0);
        disc = RoadPackets.register(channel, disc);
        disc = VehiclePackSync.register(channel, disc);
        disc = WorkbenchPackets.register(channel, disc);
        // The number returned by the last domain is not needed.
        WorldRules.register(channel, disc);
    }

    /** 载荷注册事件的入口：登记全部载荷类型。 */
    public static void payloads(RegisterPayloadHandlersEvent event) {
        register();
        // register() runs first so that channel is never null here.
        channel.register(event.registrar(PROTOCOL));
    }

    /** 客户端→服务端。 */
    public static void toServer(Object packet) {
        if (channel != null) PacketDistributor.sendToServer(channel.wrap(packet));
    }

    /** 客户端→服务端（车辆）。 */
    public static void vehicleToServer(Object packet) {
        if (channel != null) PacketDistributor.sendToServer(channel.wrap(packet));
    }

    /** 服务端→追踪该实体的玩家。 */
    public static void vehicleToTracking(Entity entity, Object packet) {
        if (channel != null) PacketDistributor.sendToPlayersTrackingEntity(entity, channel.wrap(packet));
    }

    /** 服务端→指定玩家。 */
    public static void vehicleTo(ServerPlayer player, Object packet) {
        if (channel != null) PacketDistributor.sendToPlayer(player, channel.wrap(packet));
    }

    /** 服务端→全部玩家。 */
    public static void toAll(Object packet) {
        if (channel != null) PacketDistributor.sendToAllPlayers(channel.wrap(packet));
    }

    private VetturaNetwork() {
    }
}
