/*
 * Checks key and access rules on spawned trucks in one shared server game. A key item made for one
 * truck goes into that truck's ignition only. Bumping the lock's key generation leaves older keys
 * unfitting. A locked truck's door opens only for its owner or a player holding an unexpired
 * grant. The after-each hook takes the player out and empties the inventory, so key counts start
 * from zero in the next test.
 */
package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** A key turns only in its own truck; the owner, the lock and grants decide who gets in. */
class TruckKeyTest {
    /**
     * One game serves every test in the class, so the player's vehicle and inventory carry over
     * unless the after-each hook resets them.
     */
    private static final Launcher.Game GAME = TestGame.server();

    /**
     * Dismounts first, then clears the inventory, then lets 60 ticks pass before the next test
     * starts.
     */
    @AfterEach
    void outAndEmptyHanded() {
        GAME.player.stopRiding();
        GAME.player.getInventory().clearContent();
        GAME.tick(60);
    }

    /**
     * Counts inventory slots that hold a key item, not the keys inside them, so a single stack of
     * two keys counts as 1.
     */
    private static int keys() {
        int n = 0;
        for (ItemStack s : GAME.player.getInventory().items) if (s.getItem() instanceof VehicleKeyItem) n++;
        return n;
    }

    @Test
    void keyOfOneTruckTurnsOnlyInThatTruck() {
        PickupTruckEntity a = Trucks.spawn(GAME.level, 0.5, 100.5);
        PickupTruckEntity b = Trucks.spawn(GAME.level, 10.5, 100.5);
        // Both trucks get the ELSEWHERE key spot before the tick, so the key for a added below is
        // the only key the checks follow.
        a.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        b.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        GAME.tick();
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(a));

        // In b's seat 0 with only a's key, the client packet leaves b's ignition empty and the key
        // count stays at 1.
        assertTrue(b.sit(GAME.player, 0));
        Trucks.fromClient(GAME, new VehiclePackets.Lamps(b.getId(), 9));
        GAME.tick();
        assertFalse(b.keyInIgnition());
        assertEquals(1, keys());
        GAME.player.stopRiding();
        GAME.tick(60);

        // In a the same key goes in after the packet, and the count drops from 1 to 0.
        assertTrue(a.sit(GAME.player, 0));
        Trucks.fromClient(GAME, new VehiclePackets.Lamps(a.getId(), 9));
        GAME.tick();
        assertTrue(a.keyInIgnition());
        assertEquals(0, keys());
        // out again with the engine off, the driver takes the key along
        GAME.player.stopRiding();
        // No tick is needed: stopRiding alone empties the ignition and brings the count back to 1.
        assertFalse(a.keyInIgnition());
        assertEquals(1, keys());
    }

    @Test
    void recutLockLeavesOldKeysOut() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 20.5, 100.5);
        GAME.tick();
        // Cut before the generation bump, so this key carries the old generation.
        ItemStack old = VehicleKeyItem.forVehicle(truck);
        truck.setAccessTag(VehicleAccess.withKeyGen(truck.accessTag(), truck.keyGen() + 1));
        assertFalse(VehicleKeyItem.fits(old, truck));
        assertTrue(VehicleKeyItem.fits(VehicleKeyItem.forVehicle(truck), truck));
        // a key cut for the same model but no particular truck fits none
        assertFalse(VehicleKeyItem.fits(VehicleKeyItem.blank(truck.vehicleType()), truck));
    }

    @Test
    void lockedTruckLetsInOnlyOwnerAndGrantees() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 30.5, 100.5);
        GAME.tick();
        VehicleLayout.Box door = truck.layout().doorBox();
        double f = (door.f0() + door.f1()) / 2, r = (door.r0() + door.r1()) / 2;
        // Kept as a Runnable because the player must be put back at the door after riding has
        // moved them.
        Runnable atDoor = () -> Trucks.standAt(truck, GAME.player, f, r - 1.2,
                new double[] {f, r, (door.y0() + door.y1()) / 2});
        atDoor.run();
        // A random owner means the test player is neither owner nor grantee, so this first
        // interact leaves the left door shut.
        truck.setAccessTag(VehicleAccess.withLocked(VehicleAccess.withOwner(truck.accessTag(), UUID.randomUUID()), true));

        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertFalse(truck.doorOpen(false));
        // a grant for the next 20 ticks
        truck.setAccessTag(VehicleAccess.withGrant(truck.accessTag(), GAME.player.getUUID(),
                GAME.level.getGameTime() + 20, GAME.level.getGameTime()));
        // With the grant, one interact opens the door and a second one seats the player.
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(truck.doorOpen(false));
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertSame(truck, GAME.player.getVehicle());
        GAME.player.stopRiding();
        truck.setDoorOpen(false, false);
        atDoor.run();
        // the grant runs out
        GAME.tick(25);
        // 25 ticks is past the 20-tick grant, so the door stays shut and the player stays out.
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertFalse(truck.doorOpen(false));
        assertNull(GAME.player.getVehicle());
        // the owner always gets in
        truck.setAccessTag(VehicleAccess.withOwner(truck.accessTag(), GAME.player.getUUID()));
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(truck.doorOpen(false));
    }
}
