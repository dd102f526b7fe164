package com.ixrebex.vettura.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Getting in at a door and out by key, onto a dismount spot beside the truck. */
class TruckEnterExitTest {
    private static final Launcher.Game GAME = TestGame.server();

    @AfterEach
    void getOut() {
        GAME.player.stopRiding();
        GAME.player.setShiftKeyDown(false);
        GAME.tick(60);
    }

    /** The player outside the left door, looking at it. */
    private static void atLeftDoor(PickupTruckEntity truck) {
        VehicleLayout.Box door = truck.layout().doorBox();
        double f = (door.f0() + door.f1()) / 2, r = (door.r0() + door.r1()) / 2;
        Trucks.standAt(truck, GAME.player, f, r - 1.2, new double[] {f, r, (door.y0() + door.y1()) / 2});
    }

    @Test
    void inAtTheDoorOutByKeyBesideTheTruck() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 0.5, 40.5);
        GAME.tick();
        atLeftDoor(truck);
        assertEquals(PickupTruckEntity.Action.OPEN_DOOR, truck.actionFor(GAME.player).action());
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertTrue(truck.doorOpen(false));
        assertEquals(PickupTruckEntity.Action.GET_IN, truck.actionFor(GAME.player).action());
        truck.interact(GAME.player, InteractionHand.MAIN_HAND);
        assertSame(truck, GAME.player.getVehicle());
        assertEquals(0, truck.seatOf(GAME.player));
        assertSame(GAME.player, truck.getControllingPassenger());
        GAME.tick(20);

        Trucks.fromClient(GAME, new VehiclePackets.Lamps(truck.getId(), 18));
        GAME.tick(40);
        assertNull(GAME.player.getVehicle());
        assertFalse(truck.seated(0));
        // out on the ground at the driver's (left, +x) side, clear of the body
        double[] at = truck.local(GAME.player.position());
        assertEquals(-60, GAME.player.getY(), 1e-6);
        assertTrue(at[1] < -truck.layout().halfWidth, "beside at " + at[1]);
        assertFalse(truck.insideBody(GAME.player));
    }

    @Test
    void sneakingTakenSeatOrSpeedKeepsOut() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 20.5, 40.5);
        GAME.tick();
        truck.setDoorOpen(false, true);
        atLeftDoor(truck);
        // sneaking at an open door offers to close it, not to get in
        GAME.player.setShiftKeyDown(true);
        assertEquals(PickupTruckEntity.Action.CLOSE_DOOR, truck.actionFor(GAME.player).action());
        GAME.player.setShiftKeyDown(false);
        assertEquals(PickupTruckEntity.Action.GET_IN, truck.actionFor(GAME.player).action());
        // the truck moving past walking pace offers nothing at the door
        truck.setPos(truck.getX(), truck.getY(), truck.getZ() + 0.5);
        assertNull(truck.actionFor(GAME.player));
    }

    @Test
    void byKeyTheNearestFreeSeat() {
        PickupTruckEntity truck = Trucks.spawn(GAME.level, 40.5, 40.5);
        GAME.tick();
        // beside the bed on the right: the bench seat there, nearer than the driver's seat and its bonus
        Vec3 right = truck.point(-1.0, 1.3, 0);
        GAME.player.moveTo(right.x, -60, right.z, 0, 0);
        Trucks.fromClient(GAME, new VehiclePackets.Lamps(truck.getId(), 17));
        GAME.tick();
        assertSame(truck, GAME.player.getVehicle());
        assertEquals(4, truck.seatOf(GAME.player));
    }
}
