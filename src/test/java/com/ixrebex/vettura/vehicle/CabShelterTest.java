/*
 * Spawns a truck with the dev command, seats the test player in seat 0, and has a second player
 * hit them from outside the cab. With the doors shut the hit is refused and health does not
 * change. After the door on the seat's side is opened, a hit from the opposite side is still
 * refused. A hit from beside the open door lands for its full 3 points.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.api.VetturaApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A shut cab door keeps a fight out of the cab. */
class CabShelterTest {
    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void aBlowThroughAShutDoorIsStoppedAndLandsOnceTheDoorIsOpen() {
        GAME.command("/vettura dev vehicle spawn");
        PickupTruckEntity truck = (PickupTruckEntity) VetturaApi.vehicles(GAME.level).get(0).entity();
        var seat = truck.layout().seats[0];
        ServerPlayer alex = TestGame.join(GAME, "Alex");
        // A point 1.2 further out from the seat on the seat's own side; for example r = -0.5 gives
        // -1.7. The across point mirrors it: -(-0.5) + 1.2 = 1.7.
        Vec3 door = truck.point(seat.f(), seat.r() + Math.signum(seat.r()) * 1.2, 0);
        Vec3 across = truck.point(seat.f(), -seat.r() - Math.signum(seat.r()) * 1.2, 0);
        alex.moveTo(door.x, truck.getY(), door.z, 0f, 0f);
        assertTrue(truck.sit(GAME.player, 0));
        float health = GAME.player.getHealth();

        // hurt returns false when the blow is stopped.
        assertFalse(GAME.player.hurt(GAME.level.damageSources().playerAttack(alex), 3f));
        assertEquals(health, GAME.player.getHealth());

        // The door named is the one on the seat's side: a positive r is right.
        GAME.command("/vettura dev vehicle door " + (seat.r() > 0 ? "right" : "left"));
        // The door gets 20 ticks before the next hits.
        GAME.tick(20);
        // still shut on the far side
        alex.moveTo(across.x, truck.getY(), across.z, 0f, 0f);
        assertFalse(GAME.player.hurt(GAME.level.damageSources().playerAttack(alex), 3f));
        alex.moveTo(door.x, truck.getY(), door.z, 0f, 0f);
        assertTrue(GAME.player.hurt(GAME.level.damageSources().playerAttack(alex), 3f));
        assertEquals(health - 3f, GAME.player.getHealth());
    }
}
