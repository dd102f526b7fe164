/*
 * Seats two joined players in a truck's seats 0 and 1 and removes them from the server's player
 * list one at a time. After each removal it checks who is off the truck and where the key is.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.VetturaApi;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A player who leaves the game while riding a truck. */
class VehicleLogoutTest {
    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void theDriverLeavingTakesTheKeyAlongAPassengerJustGetsOff() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = (PickupTruckEntity) VetturaApi.vehicles(GAME.level).get(0).entity();
        ServerPlayer alex = TestGame.join(GAME, "Alex");
        ServerPlayer sam = TestGame.join(GAME, "Sam");
        assertTrue(truck.keyInIgnition());
        assertTrue(truck.sit(alex, 0));
        assertTrue(truck.sit(sam, 1));

        // Taking the player off the server's list is the logout. The seat-1 passenger goes first
        // so that the key's place can be checked before the seat-0 player leaves.
        GAME.server.getPlayerList().remove(sam);
        assertNull(sam.getVehicle());
        assertTrue(truck.keyInIgnition());
        assertFalse(VehicleKeyItem.carries(sam, truck));

        GAME.server.getPlayerList().remove(alex);
        assertNull(alex.getVehicle());
        assertFalse(truck.keyInIgnition());
        assertTrue(VehicleKeyItem.carries(alex, truck));
    }
}
