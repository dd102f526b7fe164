/*
 * Wraps a PickupTruckEntity and forwards reads and writes to it, translating the API's enums and
 * numbers into the entity's damage, access and key systems. Every setter first calls server, which
 * throws on a client-side level. Some setters post a VehicleEvent, and only when the value
 * actually changes. Ownership, grants, locking and key generation all live in one access tag on
 * the entity: each change reads that tag, builds a new one through VehicleAccess and writes it
 * back. The handle holds no state of its own, so every read reflects the entity at that moment.
 */
package com.ixrebex.vettura.api;

import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleAccess;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

/**
 * One Vettura vehicle, a handle on its entity. Reads work on either side;
 * setters are server only.
 */
public final class VetturaVehicle {

    /** The body cut into eight zones around the vehicle. */
    public enum Zone {FRONT, FRONT_RIGHT, RIGHT, REAR_RIGHT, REAR, REAR_LEFT, LEFT, FRONT_LEFT}

    /** A window of the vehicle. */
    public enum Glass {FRONT, REAR, LEFT, RIGHT}

    /** A part that can be knocked off. */
    public enum Part {WHEEL_FL, WHEEL_FR, WHEEL_RL, WHEEL_RR, HOOD, TAILGATE, DOOR_L, DOOR_R}

    /**
     * The only state. equals and hashCode go by this entity's identity.
     */
    private final PickupTruckEntity truck;

    VetturaVehicle(PickupTruckEntity truck) {
        this.truck = truck;
    }

    /** The entity underneath. */
    public Entity entity() {
        return truck;
    }

    /** The entity's UUID; garages hold on to it. */
    public UUID id() {
        return truck.getUUID();
    }

    /** Which model, as its id. */
    public ResourceLocation model() {
        return truck.vehicleType().id;
    }

    public Component name() {
        return truck.getName();
    }

    /** Not removed from the world. */
    public boolean valid() {
        return !truck.isRemoved();
    }

    /** The main paint colour. */
    public int paint() {
        return truck.paint();
    }

    /** The second paint colour. */
    public int secondPaint() {
        return truck.secondPaint();
    }

    public double speed() {
        return truck.speed();
    }

    public boolean engineRunning() {
        return truck.engineRunning();
    }

    public boolean electricsOn() {
        return truck.electricsOn();
    }

    public int gear() {
        return truck.gear();
    }

    public boolean headlights() {
        return truck.headlights();
    }

    public boolean highBeam() {
        return truck.highBeam();
    }

    public int turnSignal() {
        return truck.turnSignal();
    }

    public boolean hazard() {
        return truck.hazard();
    }

    public boolean keyInIgnition() {
        return truck.keyInIgnition();
    }

    public int seatCount() {
        // The seat count comes from the vehicle's layout.
        return truck.layout().seats.length;
    }

    /** A rider's seat index. */
    public int seatOf(Entity rider) {
        return truck.seatOf(rider);
    }

    /** The rider in seat 0. */
    public Optional<Entity> driver() {
        // Scans the riders for the one in seat 0; empty when nobody sits there.
        for (Entity e : truck.getPassengers()) {
            if (truck.seatOf(e) == 0) {
                return Optional.of(e);
            }
        }
        return Optional.empty();
    }

    public List<Entity> riders() {
        // A copy, so changing the returned list does not move any rider.
        return new ArrayList<>(truck.getPassengers());
    }

    // Fuel: a tank, or for an electric vehicle its battery in Wh.

    public boolean electric() {
        return truck.electric();
    }

    public int fuel() {
        return truck.fuel();
    }

    public int fuelCapacity() {
        // For an electric vehicle the capacity is the battery Wh cut to an int; 7500.9 reads as
        // 7500.
        return truck.electric() ? (int) truck.batteryWh() : truck.tank();
    }

    /** Clamped between empty and the capacity. */
    public void setFuel(int amount) {
        server();
        // Clamped before it reaches the entity: with a capacity of 60, 75 sets 60 and -5 sets 0.
        truck.setFuel(Math.max(0, Math.min(amount, fuelCapacity())));
    }

    /** The fuel flow right now. */
    public double fuelFlow() {
        return truck.fuelFlowNow();
    }

    public float bodyHealth() {
        return truck.damage().body();
    }

    public float engineHealth() {
        return truck.damage().engine();
    }

    public float zoneHealth(Zone zone) {
        // Maps by constant name, so each API zone needs a VehicleDamage.Zone of the same name, or
        // valueOf throws IllegalArgumentException.
        return truck.damage().zone(VehicleDamage.Zone.valueOf(zone.name()));
    }

    public int tyreCount() {
        return truck.damage().wheelCount();
    }

    public float tyreHealth(int wheel) {
        return truck.damage().tyre(wheel);
    }

    public float glassHealth(Glass glass) {
        return truck.damage().glass(VehicleDamage.Pane.valueOf(glass.name()));
    }

    public boolean hasPart(Part part) {
        return truck.damage().has(VehicleDamage.Part.valueOf(part.name()));
    }

    public boolean partLost(Part part) {
        return truck.damage().lost(VehicleDamage.Part.valueOf(part.name()));
    }

    public boolean wrecked() {
        return truck.damage().wrecked();
    }

    public void setBodyHealth(float share) {
        server();
        // set takes a kind name, an index and the share; the body uses index 0.
        truck.damage().set("body", 0, share);
    }

    public void setZoneHealth(Zone zone, float share) {
        server();
        // Writes by ordinal while zoneHealth reads by name, so the Zone order must match the
        // damage index order.
        truck.damage().set("zone", zone.ordinal(), share);
    }

    public void setTyreHealth(int wheel, float share) {
        server();
        // Checked here so that a bad wheel index fails with the wheel count in its message.
        if (wheel < 0 || wheel >= tyreCount()) {
            throw new IndexOutOfBoundsException("wheel " + wheel + " of " + tyreCount());
        }
        truck.damage().set("tyre", wheel, share);
    }

    public void setGlassHealth(Glass glass, float share) {
        server();
        truck.damage().set("glass", glass.ordinal(), share);
    }

    /** Repairs all damage. */
    public void repairAll() {
        server();
        truck.damage().repair();
    }

    /** Empty when the vehicle has no owner. */
    public Optional<UUID> owner() {
        return Optional.ofNullable(VehicleAccess.owner(truck.accessTag()));
    }

    public void setOwner(@Nullable UUID owner) {
        server();
        UUID was = VehicleAccess.owner(truck.accessTag());
        // Setting the same owner again rewrites nothing and posts no event.
        if (Objects.equals(was, owner)) {
            return;
        }
        truck.setAccessTag(VehicleAccess.withOwner(truck.accessTag(), owner));
        // The event carries the old and the new owner; either may be null.
        NeoForge.EVENT_BUS.post(new VehicleEvent.OwnerChanged(this, was, owner));
    }

    /** Grants access for the given ticks; 0 or less grants it without end. */
    public void grantAccess(UUID player, long ticks) {
        server();
        long now = truck.level().getGameTime();
        // Expiry is an absolute game time: at game time 1000, a grant of 200 ticks expires at
        // 1200, while ticks of 0 or less store -1.
        truck.setAccessTag(VehicleAccess.withGrant(truck.accessTag(), player, ticks <= 0 ? -1 : now + ticks, now));
    }

    public void revokeAccess(UUID player) {
        server();
        // A null expiry takes the player's grant away.
        truck.setAccessTag(VehicleAccess.withGrant(truck.accessTag(), player, null, truck.level().getGameTime()));
    }

    public boolean hasAccess(UUID player) {
        // Checked against the current game time, so a timed grant lapses without any write.
        return VehicleAccess.allowed(truck.accessTag(), player, truck.level().getGameTime());
    }

    /** The current grants. */
    public Map<UUID, Long> accessList() {
        return VehicleAccess.grants(truck.accessTag());
    }

    public boolean locked() {
        return VehicleAccess.locked(truck.accessTag());
    }

    public void setLocked(boolean locked) {
        server();
        // An unchanged lock state rewrites nothing and posts no event.
        if (locked == locked()) {
            return;
        }
        truck.setAccessTag(VehicleAccess.withLocked(truck.accessTag(), locked));
        NeoForge.EVENT_BUS.post(new VehicleEvent.LockChanged(this, locked));
    }

    /** Gives the player a key for this vehicle; false when the inventory cannot take it. */
    public boolean giveKey(ServerPlayer player) {
        server();
        // The key is built from the vehicle's current data; add returns false when no slot can
        // hold it.
        return player.getInventory().add(VehicleKeyItem.forVehicle(truck));
    }

    /** Whether the player carries a key for this vehicle. */
    public boolean hasKey(Player player) {
        return VehicleKeyItem.carries(player, truck);
    }

    /** Bumps the key generation to revoke the keys given out. */
    public void revokeKeys() {
        server();
        // The new generation is one above the entity's current one.
        truck.setAccessTag(VehicleAccess.withKeyGen(truck.accessTag(), truck.keyGen() + 1));
    }

    public int storageCount() {
        // A vehicle without stores reports 0.
        return truck.storages() == null ? 0 : truck.storages().length;
    }

    /** One of the vehicle's own stores. */
    public Container storage(int index) {
        server();
        // The index must be from 0 up to, but not including, storageCount.
        return truck.storages()[index];
    }

    /** Throws unless on the server side. */
    private void server() {
        if (truck.level().isClientSide) {
            throw new IllegalStateException("Vettura API: setters are server only");
        }
    }

    /**
     * The fixed facts of this model: the sheet. Live numbers are the methods above.
     */
    public VehicleSpecs specs() {
        return VehicleSpecs.of(truck.vehicleType());
    }

    /**
     * The entity behind the handle, for the garage.
     */
    PickupTruckEntity truck() {
        return truck;
    }

    @Override
    public boolean equals(Object o) {
        // Two handles are equal when they wrap the very same entity object, however each was
        // obtained.
        return o instanceof VetturaVehicle v && v.truck == truck;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the wrapped entity's identity.
        return System.identityHashCode(truck);
    }

    @Override
    public String toString() {
        // The model and UUID together name the vehicle in log and exception text.
        return "VetturaVehicle[" + model() + " " + id() + "]";
    }
}
