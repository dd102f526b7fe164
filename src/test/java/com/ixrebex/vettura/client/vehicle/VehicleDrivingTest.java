package com.ixrebex.vettura.client.vehicle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.client.ScreenInput;
import com.ixrebex.vettura.vehicle.CabStowage;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.joml.Quaterniond;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/**
 * Driving, getting in and out, cab controls and recovery through the singleplayer client: in by
 * the door, the key turned, the throttle held, the cab keys, out by the enter/exit key, a tipped truck righted; the server and the client
 * agree.
 */
class VehicleDrivingTest {
    private static final Launcher.Game GAME = TestGame.start(Dist.CLIENT, dir -> {});

    @AfterEach
    void out() {
        KeyMapping.releaseAll();
        for (KeyMapping k : new KeyMapping[] {VehicleDriving.LIGHTS, VehicleDriving.HORN, VehicleDriving.SIGNAL_LEFT,
                VehicleDriving.HAZARD, VehicleDriving.WIPERS}) k.setKey(InputConstants.UNKNOWN);
        GAME.player.stopRiding();
        GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-100, -70, -100, 100, 0, 100))
                .forEach(Entity::discard);
        GAME.player.getInventory().clearContent();
        GAME.client.minecraft.gui.setOverlayMessage(Component.empty(), false);
        // past the clips, the boarding cooldown and the enter/exit key's release wait
        GAME.tick(60);
    }

    /** A key pressed as the keyboard handler presses it: held down, and one click queued. */
    static void press(KeyMapping key) {
        key.setDown(true);
        key.click();
    }

    static void bind(KeyMapping key, int glfw) {
        key.setKey(InputConstants.Type.KEYSYM.getOrCreate(glfw));
    }

    /** A T15 on the server at (x, standing height, 10.5), facing +z, with the given fuel. */
    static PickupTruckEntity truck(double x, int fuel) {
        PickupTruckEntity truck = PickupTruckEntity.create(GAME.level, new Vec3(x, -60, 10.5), 0f);
        GAME.level.addFreshEntity(truck);
        truck.setFuel(fuel);
        GAME.tick();
        return truck;
    }

    static PickupTruckEntity copy(PickupTruckEntity truck) {
        return (PickupTruckEntity) GAME.client.copyOf(truck);
    }

    static void look(LocalPlayer player, Vec3 at) {
        Vec3 eye = player.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        player.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** The client's player walks to the driver's door, looks at it and uses it until seated. */
    static void getIn(PickupTruckEntity truck) {
        LocalPlayer me = GAME.client.player();
        VehicleLayout.Box door = truck.layout().doorBox();
        double f = (door.f0() + door.f1()) / 2, r = (door.r0() + door.r1()) / 2;
        Vec3 at = truck.point(f, r - 1.2, 0);
        me.moveTo(at.x, -60, at.z, 0, 0);
        look(me, truck.point(f, r, (door.y0() + door.y1()) / 2));
        GAME.tick();
        assertEquals(PickupTruckEntity.Action.OPEN_DOOR, copy(truck).actionFor(me).action());
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick(10);
        assertTrue(truck.doorOpen(false));
        assertEquals(PickupTruckEntity.Action.GET_IN, copy(truck).actionFor(me).action());
        GAME.client.minecraft.options.keyUse.click();
        GAME.tick(30);
        assertSame(truck, GAME.player.getVehicle());
        assertSame(copy(truck), me.getVehicle());
        assertSame(me, copy(truck).getControllingPassenger());
    }

    /** Holds the ignition key until the engine runs, at most 100 ticks; returns the ticks it took. */
    static int start(PickupTruckEntity truck) {
        return turnKey(truck, true);
    }

    /** Holds the ignition key until the engine is {@code running}, at most 100 ticks. */
    static int turnKey(PickupTruckEntity truck, boolean running) {
        press(VehicleDriving.IGNITION);
        int t = 0;
        while (t < 100 && copy(truck).engineRunning() != running) {
            GAME.tick();
            t++;
        }
        VehicleDriving.IGNITION.setDown(false);
        GAME.tick();
        return t;
    }

    @Test
    void theKeyTurnedAndTheThrottleHeldDriveTheTruckOnBothSides() {
        PickupTruckEntity truck = truck(0.5, 40);
        // the key is in the driver's pocket, not in the ignition
        truck.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(truck));
        getIn(truck);

        assertTrue(start(truck) < 100);
        // the hand put the key in on the way
        assertTrue(truck.keyInIgnition() && copy(truck).keyInIgnition());
        assertFalse(VehicleKeyItem.carries(GAME.player, truck));
        assertTrue(truck.engineRunning());

        Vec3 from = truck.position();
        GAME.client.minecraft.options.keyUp.setDown(true);
        GAME.tick(60);
        GAME.client.minecraft.options.keyUp.setDown(false);
        Vec3 moved = truck.position().subtract(from);
        assertTrue(moved.z > 3 && Math.abs(moved.x) < 0.5, "moved " + moved);
        assertTrue(truck.position().distanceTo(copy(truck).position()) < 1e-6);

        // brake to a stop, then a fresh turn of the key stops the engine
        GAME.client.minecraft.options.keyDown.setDown(true);
        for (int i = 0; i < 100 && copy(truck).speed() > 0.05; i++) GAME.tick();
        GAME.client.minecraft.options.keyDown.setDown(false);
        assertTrue(turnKey(truck, false) < 100);
        GAME.tick(2);
        assertFalse(truck.engineRunning());
    }

    @Test
    void withoutTheKeyNothingTurnsAndAnEmptyTankCranksButNeverFires() {
        PickupTruckEntity truck = truck(20.5, 0);
        truck.setKeySpot(CabStowage.KeySpot.ELSEWHERE);
        getIn(truck);
        press(VehicleDriving.IGNITION);
        GAME.tick(5);
        assertEquals("No key", GAME.client.minecraft.gui.getOverlayMessage().getString());
        assertEquals(0, copy(truck).keyHandMode());
        VehicleDriving.IGNITION.setDown(false);
        GAME.tick();

        // with the key, and no fuel: the starter turns the engine and it does not catch
        GAME.player.getInventory().add(VehicleKeyItem.forVehicle(truck));
        GAME.tick();
        assertEquals(100, start(truck));
        assertTrue(truck.keyInIgnition());
        assertFalse(truck.engineRunning());
    }

    @Test
    void inByTheDoorOfferOutByTheKeyWhichPullsTheKeyFirst() {
        PickupTruckEntity truck = truck(40.5, 0);
        getIn(truck);
        assertTrue(truck.keyInIgnition());
        press(VehicleEnterExit.KEY);
        GAME.tick();
        VehicleEnterExit.KEY.setDown(false);
        GAME.tick(60);

        assertNull(GAME.player.getVehicle());
        assertNull(GAME.client.player().getVehicle());
        // the key left with the driver
        assertFalse(truck.keyInIgnition());
        assertTrue(VehicleKeyItem.carries(GAME.player, truck));
        // both sides have the player on the ground beside the truck's left side
        assertEquals(GAME.player.position(), GAME.client.player().position());
        assertTrue(truck.local(GAME.player.position())[1] < -truck.layout().halfWidth);
        assertFalse(truck.insideBody(GAME.player));
    }

    @Test
    void atSpeedTheExitKeyHasToBeHeldAndSneakingIsRefused() {
        PickupTruckEntity truck = truck(60.5, 40);
        getIn(truck);
        start(truck);
        GAME.client.minecraft.options.keyUp.setDown(true);
        for (int i = 0; i < 100 && copy(truck).speed() < 2; i++) GAME.tick();
        GAME.client.minecraft.options.keyUp.setDown(false);

        GAME.client.minecraft.options.keyShift.setDown(true);
        GAME.tick();
        GAME.client.minecraft.options.keyShift.setDown(false);
        assertEquals("Stop the vehicle first", GAME.client.minecraft.gui.getOverlayMessage().getString());
        press(VehicleEnterExit.KEY);
        GAME.tick(3);
        VehicleEnterExit.KEY.setDown(false);
        GAME.tick();
        assertEquals("Hold " + VehicleEnterExit.KEY.getTranslatedKeyMessage().getString() + " to bail out",
                GAME.client.minecraft.gui.getOverlayMessage().getString());
        assertSame(truck, GAME.player.getVehicle());

        press(VehicleEnterExit.KEY);
        GAME.tick(VehicleEnterExit.BAIL_TICKS + 30);
        assertNull(GAME.player.getVehicle());
        assertNull(GAME.client.player().getVehicle());
    }

    @Test
    void theCabKeysWorkTheLampsHornAndWipersOnBothSides() {
        PickupTruckEntity truck = truck(80.5, 0);
        getIn(truck);
        bind(VehicleDriving.LIGHTS, 72);        // H
        bind(VehicleDriving.HORN, 66);          // B
        bind(VehicleDriving.SIGNAL_LEFT, 90);   // Z
        bind(VehicleDriving.HAZARD, 88);        // X
        bind(VehicleDriving.WIPERS, 89);        // Y

        // a tap of the lights key: dipped headlights
        press(VehicleDriving.LIGHTS);
        GAME.tick();
        VehicleDriving.LIGHTS.setDown(false);
        GAME.tick(2);
        assertTrue(truck.headlights() && copy(truck).headlights());
        assertFalse(truck.highBeam());
        // held: the high beam
        press(VehicleDriving.LIGHTS);
        GAME.tick(10);
        VehicleDriving.LIGHTS.setDown(false);
        GAME.tick(2);
        assertTrue(truck.highBeam() && copy(truck).highBeam());

        // the horn sounds while held
        press(VehicleDriving.HORN);
        GAME.tick(2);
        assertTrue(truck.horn() && copy(truck).horn());
        VehicleDriving.HORN.setDown(false);
        GAME.tick(2);
        assertFalse(truck.horn());

        for (KeyMapping k : new KeyMapping[] {VehicleDriving.SIGNAL_LEFT, VehicleDriving.HAZARD, VehicleDriving.WIPERS}) {
            press(k);
            GAME.tick();
            k.setDown(false);
            GAME.tick();
        }
        GAME.tick();
        assertEquals(-1, copy(truck).turnSignal());
        assertTrue(truck.hazard() && copy(truck).hazard());
        assertEquals(1, truck.wiperMode());
        assertEquals(1, copy(truck).wiperMode());
    }

    @Test
    void aPassengersCabKeysDoNothingAndAWreckRefusesTheLamps() {
        PickupTruckEntity truck = truck(100.5, 0);
        bind(VehicleDriving.LIGHTS, 72);
        assertTrue(truck.sit(GAME.player, 1));
        GAME.tick();
        press(VehicleDriving.LIGHTS);
        GAME.tick();
        VehicleDriving.LIGHTS.setDown(false);
        GAME.tick(2);
        assertFalse(truck.headlights());

        GAME.player.stopRiding();
        GAME.tick(30);
        assertTrue(truck.sit(GAME.player, 0));
        GAME.command("/vettura dev vehicle damage body 0");
        GAME.tick();
        press(VehicleDriving.LIGHTS);
        GAME.tick();
        VehicleDriving.LIGHTS.setDown(false);
        GAME.tick(2);
        assertFalse(truck.headlights());
        assertEquals("This vehicle is wrecked", GAME.client.minecraft.gui.getOverlayMessage().getString());
        // nor does the key start a wreck
        assertEquals(100, start(truck));
        assertEquals(0, copy(truck).keyHandMode());
    }

    /** The server's truck dropped on its side (as a crash leaves it), settled. */
    static void tip(PickupTruckEntity truck) {
        truck.devPhysics().reset(truck.getX(), truck.getY() + 1.5, truck.getZ(),
                new Quaterniond().rotationY(Math.toRadians(180 - truck.getYRot())).rotateZ(Math.PI / 2));
        GAME.tick(60);
        assertTrue(truck.tipped() && copy(truck).tipped());
    }

    /** The client's player on the ground, {@code away} blocks to the truck's right. */
    static void beside(PickupTruckEntity truck, double away) {
        GAME.client.player().moveTo(truck.getX() - away, -60, truck.getZ(), -90, 0);
        GAME.tick();
    }

    @Test
    void aTippedTruckIsRightedByHoldingTheRecoverKey() {
        PickupTruckEntity truck = truck(120.5, 0);
        tip(truck);
        beside(truck, 3);
        VehicleRecover.KEY.setDown(true);
        GAME.tick(40);
        assertFalse(truck.tipped());
        GAME.tick(5);
        assertFalse(copy(truck).tipped());
        assertEquals(-60, truck.getY(), 0.2);
    }

    @Test
    void theRecoverKeyNeedsReachAndAFullHold() {
        PickupTruckEntity truck = truck(140.5, 0);
        tip(truck);
        // out of reach: no hint, and holding does nothing
        beside(truck, 7);
        VehicleRecover.KEY.setDown(true);
        GAME.tick(40);
        assertTrue(truck.tipped());
        assertFalse(ScreenInput.texts(GAME).contains("Recover vehicle"));
        VehicleRecover.KEY.setDown(false);

        // in reach the hint offers the key; let go before the hold is full, the truck stays over
        beside(truck, 3);
        GAME.tick(20);
        settle();
        assertTrue(ScreenInput.texts(GAME).contains("Recover vehicle"), ScreenInput.texts(GAME)::toString);
        VehicleRecover.KEY.setDown(true);
        GAME.tick(10);
        VehicleRecover.KEY.setDown(false);
        GAME.tick(40);
        assertTrue(truck.tipped());
    }

    /** Real time for the HUD panel to fade in, then a frame. */
    static void settle() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        GAME.tick();
    }
}
