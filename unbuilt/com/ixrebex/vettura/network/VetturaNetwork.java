/*
 * Owns the mod's single SimpleChannel and the static send helpers built on it. register() creates
 * the channel once and fills it group by group, and payloads() then installs it into the event's
 * registrar. The send helpers wrap a message and hand it to PacketDistributor, which delivers it
 * to the server, to the players tracking an entity, to one player or to everyone.
 */
package com.ixrebex.vettura.network;

import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.pack.VehiclePackSync;
import com.ixrebex.vettura.workbench.WorkbenchPackets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Centralised registration. Все пакеты регистрируются через {@link SimpleChannel#registerMessage},
 * который работает поверх Payload-API. {@link #register} строит канал один раз,
 * {@link #payloads} обрабатывает событие {@code RegisterPayloadHandlersEvent}.
 */
public final class VetturaNetwork {
    /**
     * Passed to the event as the version of the registrar that receives every payload.
     */
    private static final String PROTOCOL = "14";

    private static SimpleChannel CHANNEL;

    /** Builds the SimpleChannel. Idempotent. */
    public static synchronized void register() {
        // The synchronized method and this check together make repeated calls, including the one
        // from payloads, build the channel only once.
        if (CHANNEL != null) return;
        CHANNEL = new SimpleChannel();
        // Each group starts at the id returned by the previous group, so payload names p<id>
        // follow this call order, and reordering the groups renames their payload types.
        int n = VehiclePackets.register(CHANNEL, 0);
        n = RoadPackets.register(CHANNEL, n);
        n = VehiclePackSync.register(CHANNEL, n);
        n = WorkbenchPackets.register(CHANNEL, n);
        WorldRules.register(CHANNEL, n);
    }

    /** Регистрирует все message в registrar события. */
    public static void payloads(RegisterPayloadHandlersEvent event) {
        register();   // idempotent
        CHANNEL.register(event.registrar(PROTOCOL));
    }

    public static void toServer(Object packet) {
        // Until register() has run, CHANNEL is null and every send helper drops the message
        // without an error.
        if (CHANNEL != null) PacketDistributor.sendToServer(CHANNEL.wrap(packet));
    }

    /** Действие игрока в машине -> сервер. */
    public static void vehicleToServer(Object packet) {
        if (CHANNEL != null) PacketDistributor.sendToServer(CHANNEL.wrap(packet));
    }

    /** Состояние {@code vehicle} -> все, кто её видит (включая водителя). */
    public static void vehicleToTracking(Entity vehicle, Object packet) {
        if (CHANNEL != null) PacketDistributor.sendToPlayersTrackingEntity(vehicle, CHANNEL.wrap(packet));
    }

    /** Пакет -> конкретный игрок. */
    public static void vehicleTo(ServerPlayer player, Object packet) {
        if (CHANNEL != null) PacketDistributor.sendToPlayer(player, CHANNEL.wrap(packet));
    }

    /** Пакет -> все игроки на сервере. */
    public static void toAll(Object packet) {
        if (CHANNEL != null) PacketDistributor.sendToAllPlayers(CHANNEL.wrap(packet));
    }

    private VetturaNetwork() {}
}
