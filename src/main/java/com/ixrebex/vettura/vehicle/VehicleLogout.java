/*
 * Hooks the game-bus logout event so that a server player who disconnects while riding a
 * PickupTruckEntity is handed to that truck's leaveGame().
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Lets a player who disconnects while riding a truck leave it. */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME)
public final class VehicleLogout {

    private VehicleLogout() {}

    @SubscribeEvent
    public static void loggedOut(PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        // Only the player's direct vehicle is checked.
        if (!(sp.getVehicle() instanceof PickupTruckEntity truck)) return;
        truck.leaveGame(sp);
    }
}
