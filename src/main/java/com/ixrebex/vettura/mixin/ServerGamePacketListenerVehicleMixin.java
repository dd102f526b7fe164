/*
 * Two HEAD injections on the server play packet listener. noBlocksAround feeds vanilla's floating
 * check, and it is forced to false for trucks and for entities that VehicleColliders.standsOn
 * reports as standing on a vehicle. handleMoveVehicle is cancelled whenever the player's root
 * vehicle is a truck. The vanilla handler therefore never repositions a truck from a client
 * packet.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleColliders;

import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Keeps the server's movement checks from fighting the pickup truck: trucks and
// entities standing on a vehicle never count as floating, and vehicle move packets
// from a player riding a truck are ignored.
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerVehicleMixin {
    @Shadow
    public ServerPlayer player;

    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void apocalypse$onVehicle(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // a truck, or anything standing on a vehicle, is treated as supported
        if (entity instanceof PickupTruckEntity || VehicleColliders.standsOn(entity)) {
            // False means blocks count as present, so the floating check never trips for this
            // entity.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "handleMoveVehicle", at = @At("HEAD"), cancellable = true)
    private void apocalypse$truckMove(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        // The thread check runs first, as in vanilla; called off the server thread it reschedules
        // the packet and leaves this call by throwing. getRootVehicle is therefore only read on
        // the server thread.
        PacketUtils.ensureRunningOnSameThread(packet, (ServerGamePacketListenerImpl) (Object) this,
                player.serverLevel());
        // the truck's position is not taken from vanilla vehicle move packets
        if (player.getRootVehicle() instanceof PickupTruckEntity) {
            // getRootVehicle walks to the bottom of the riding stack, so a player on something
            // that itself rides a truck is cancelled too.
            ci.cancel();
        }
    }
}
