/*
 * Connects the pickup truck to the public VehicleEvent bus. The static helpers are called with a
 * truck and post an event only when VetturaApi.vehicle finds a handle for it. They turn
 * cancellation into an allow or deny result, so trucks without a handle are always let through.
 * Two game-bus subscribers act only on the server: one refuses mounting when the lock keeps a
 * player out or an Enter listener cancels, and the other stops a truck whose UUID is stored in a
 * garage from joining a level.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.VetturaApi;
import com.ixrebex.vettura.api.VetturaGarage;
import com.ixrebex.vettura.api.VetturaVehicle;
import com.ixrebex.vettura.api.event.VehicleEvent;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

/**
 * {@link VehicleEvent} の発火点と、イベント越しに結果を左右させる裁定。
 *
 * <p>発火先は常に {@link VetturaVehicle} — 索引のないクルマにはイベントを出さない。
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class VehicleApiHooks {
    private VehicleApiHooks() {}

    /** 席に入った・離れた — 索引越しにだけ出す。 */
    static void entered(PickupTruckEntity truck, Entity rider, int seat) {
        // Rider and seat pass unchanged into the event; a truck without a handle posts nothing.
        VetturaApi.vehicle(truck).ifPresent(v ->
                NeoForge.EVENT_BUS.post(new VehicleEvent.Entered(v, rider, seat)));
    }

    static void exited(PickupTruckEntity truck, Entity rider, int seat) {
        VetturaApi.vehicle(truck).ifPresent(v ->
                NeoForge.EVENT_BUS.post(new VehicleEvent.Exited(v, rider, seat)));
    }

    /** 操作の合流点 — true なら通す。 */
    static boolean interact(PickupTruckEntity truck, Player player, PickupTruckEntity.Action action, int data) {
        Optional<VetturaVehicle> v = VetturaApi.vehicle(truck);
        // Without a handle nothing is posted and the action passes; otherwise post returns the
        // event, and a listener cancelling it turns the result to false.
        return v.isEmpty() || !NeoForge.EVENT_BUS.post(
                new VehicleEvent.Interact(v.get(), player, action.name(), data)).isCanceled();
    }

    /** 注油 — true なら通す。 */
    static boolean refuel(PickupTruckEntity truck, int amount, boolean electric, boolean simulate) {
        Optional<VetturaVehicle> v = VetturaApi.vehicle(truck);
        return v.isEmpty() || !NeoForge.EVENT_BUS.post(
                new VehicleEvent.Refuel(v.get(), amount, electric, simulate)).isCanceled();
    }

    /** 被害 — 引き継ぐ量、通さないなら null。 */
    static @Nullable Double damage(PickupTruckEntity truck, VehicleEvent.Damage.Cause cause,
                                   double amount, @Nullable DamageSource source) {
        Optional<VetturaVehicle> v = VetturaApi.vehicle(truck);
        // A truck without a handle keeps the requested amount unchanged.
        if (v.isEmpty()) return amount;
        VehicleEvent.Damage e = NeoForge.EVENT_BUS.post(
                new VehicleEvent.Damage(v.get(), cause, amount, source));
        // The result is whatever amount the event holds after listeners ran, and null is kept
        // apart from a zero amount so that it marks a refusal.
        return e.isCanceled() ? null : e.getAmount();
    }

    /**
     * 着座。サーバー側で、鍵で閉め出されるプレイヤーと、{@link VehicleEvent.Enter} が
     * 取り消された乗車を止める。
     */
    @SubscribeEvent
    public static void mount(EntityMountEvent event) {
        // 降車は対象外
        if (!event.isMounting() || event.getLevel().isClientSide()
                || !(event.getEntityBeingMounted() instanceof PickupTruckEntity truck)) {
            return;
        }
        // The lock check runs first, so a locked-out player never produces an Enter event; riders
        // that are not players skip the lock and go straight to the event.
        if (event.getEntityMounting() instanceof Player player
                && VehicleAccess.keepsOut(truck, player)) {
            event.setCanceled(true);
            return;
        }
        VetturaApi.vehicle(truck).ifPresent(v -> {
            VehicleEvent.Enter e = NeoForge.EVENT_BUS.post(
                    new VehicleEvent.Enter(v, event.getEntityMounting()));
            if (e.isCanceled()) event.setCanceled(true);
        });
    }

    /**
     * ガレージに仕舞われているクルマがワールドに入ろうとしたら、古いコピーとして締め出す。
     */
    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof PickupTruckEntity truck) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only trucks whose UUID the garage reports as stored are refused; all others join
        // normally.
        if (!VetturaGarage.isStored(level.getServer(), truck.getUUID())) return;
        Vettura.LOGGER.warn("Vehicle {} at {} is stored in a garage: kept out of the world (an old copy)", truck.getUUID(), truck.blockPosition());
        // Cancelling the join keeps this entity out of the level, so it cannot exist alongside the
        // garage's stored record.
        event.setCanceled(true);
    }
}
