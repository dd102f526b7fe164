/*
 * Drives the public vehicle API against trucks spawned by the dev command on one dedicated server.
 * It covers finding a vehicle from its parts, riders and id, reading the model's spec sheet, and
 * the setters with their clamping and events. Lock and owner events land in a static list that the
 * listeners fill for the whole class, so a test clears it before counting.
 */
package com.ixrebex.vettura.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrebex.vettura.TestGame;
import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Finding vehicles, reading and setting them, and the spec sheet. */
class VetturaApiTest {
    private static final Launcher.Game GAME = TestGame.server();
    private static final List<VehicleEvent> EVENTS = new ArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener((VehicleEvent.LockChanged e) -> EVENTS.add(e));
        NeoForge.EVENT_BUS.addListener((VehicleEvent.OwnerChanged e) -> EVENTS.add(e));
    }

    /**
     * Every vehicle in the level is discarded first, so the one spawned here is the only one and
     * get(0) is it, whichever test ran before.
     */
    private static VetturaVehicle spawn() {
        VetturaApi.vehicles(GAME.level).forEach(v -> v.entity().discard());
        GAME.command("/vettura dev vehicle spawn");
        return VetturaApi.vehicles(GAME.level).get(0);
    }

    @Test
    void aTruckIsFoundFromItselfItsPartsItsRidersAndItsIdAndItsModelHasASheet() {
        VetturaVehicle vehicle = spawn();
        PickupTruckEntity truck = (PickupTruckEntity) vehicle.entity();
        for (var part : truck.getParts()) assertEquals(Optional.of(vehicle), VetturaApi.vehicle(part));
        assertFalse(VetturaApi.isVehicle(GAME.player));
        assertEquals(Optional.of(vehicle), VetturaApi.find(GAME.server, vehicle.id()));
        assertEquals(Optional.empty(), VetturaApi.find(GAME.server, UUID.randomUUID()));
        // Seat 0 is the one that makes the player the driver, as driver() shows next.
        assertTrue(truck.sit(GAME.player, 0));
        assertEquals(Optional.of(vehicle), VetturaApi.ridden(GAME.player));
        assertEquals(Optional.of(GAME.player), vehicle.driver());
        GAME.player.stopRiding();

        ResourceLocation t15 = Vettura.id("pickup_t15");
        assertTrue(VetturaApi.models().contains(t15));
        VehicleSpecs sheet = VetturaApi.specs(t15).orElseThrow();
        assertEquals(sheet, vehicle.specs());
        // the T15's torque peaks in power at 225 Nm and 3000 rpm; 27.8 m/s at the top
        assertEquals(225 * 3000 * 2 * Math.PI / 60 / 1000, sheet.powerKw(), 1e-9);
        // 100 km/h is about 27.78 m/s.
        assertEquals(100, sheet.topSpeedKmh(), 1e-9);
        assertEquals(60, sheet.tankLitres());
        assertEquals(0, sheet.batteryWh());
        assertEquals(truck.layout().seats.length, sheet.seats());
        assertFalse(sheet.electric());
        assertEquals(Optional.empty(), VetturaApi.specs(Vettura.id("nothing")));
    }

    @Test
    void settersChangeTheTruckAndTellOnlyOfRealChanges() {
        VetturaVehicle vehicle = spawn();
        EVENTS.clear();
        UUID owner = GAME.player.getUUID();
        vehicle.setOwner(owner);
        vehicle.setOwner(owner);
        vehicle.setLocked(true);
        vehicle.setLocked(true);
        // Each setter is called twice with the same value and only the first call is a change, so
        // exactly two events arrive, owner before lock.
        assertEquals(2, EVENTS.size());
        var changed = (VehicleEvent.OwnerChanged) EVENTS.get(0);
        // The fresh truck had no owner, so the event's previous owner is null.
        assertEquals(null, changed.getPrevious());
        assertEquals(owner, changed.getOwner());
        assertTrue(((VehicleEvent.LockChanged) EVENTS.get(1)).isLocked());
        assertTrue(vehicle.locked());
        assertEquals(Optional.of(owner), vehicle.owner());

        // Fuel is held between empty and the 60-litre tank: -5 gives 0 and 75 gives 60.
        vehicle.setFuel(-5);
        assertEquals(0, vehicle.fuel());
        vehicle.setFuel(75);
        assertEquals(60, vehicle.fuel());
        for (VetturaVehicle.Zone zone : VetturaVehicle.Zone.values()) {
            // Each zone gets its own value, 0.25 plus 0.05 per ordinal (0.25, 0.30, 0.35 and on),
            // so a mix-up between zones shows as a wrong value for that zone.
            vehicle.setZoneHealth(zone, 0.25f + zone.ordinal() * 0.05f);
        }
        for (VetturaVehicle.Zone zone : VetturaVehicle.Zone.values()) {
            assertEquals(0.25f + zone.ordinal() * 0.05f, vehicle.zoneHealth(zone), 1e-6, zone.name());
        }
        vehicle.setGlassHealth(VetturaVehicle.Glass.LEFT, 0.5f);
        assertEquals(0.5f, vehicle.glassHealth(VetturaVehicle.Glass.LEFT), 1e-6);
        // Only the left glass was set, so the right one keeps full health.
        assertEquals(1f, vehicle.glassHealth(VetturaVehicle.Glass.RIGHT), 1e-6);
        // Index 4 lies past the truck's tyres and is refused with an exception.
        assertThrows(IndexOutOfBoundsException.class, () -> vehicle.setTyreHealth(4, 0.5f));
        vehicle.repairAll();
        assertEquals(1f, vehicle.zoneHealth(VetturaVehicle.Zone.REAR), 1e-6);

        // a key given through the API is this truck's, and revoking the keys makes it useless
        assertTrue(vehicle.giveKey(GAME.player));
        assertTrue(vehicle.hasKey(GAME.player));
        vehicle.revokeKeys();
        assertFalse(vehicle.hasKey(GAME.player));
    }
}
