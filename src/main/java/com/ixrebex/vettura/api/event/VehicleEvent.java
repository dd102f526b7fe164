/*
 * Defines the events Vettura posts around a vehicle's life: taking and leaving seats, being stored
 * and respawned, interactions, lock and owner changes, refuelling and damage. Every subclass
 * carries the VetturaVehicle facade through the shared base constructor. The subclasses that
 * implement ICancellableEvent (Enter, Interact, Refuel and Damage) let a listener veto the action,
 * while the rest only report it. Damage is the one event with mutable state: its amount is the
 * only field a listener can change.
 */
package com.ixrebex.vettura.api.event;

import com.ixrebex.vettura.api.VetturaVehicle;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/**
 * Lifecycle + interaction moments of Vettura vehicles. The cancellable ones
 * can veto the action; the informational ones announce that it happened.
 */
public abstract class VehicleEvent extends Event {

    /**
     * The field is final and set once in the constructor, so every subclass exposes the same
     * facade through getVehicle.
     */
    private final VetturaVehicle vehicle;

    protected VehicleEvent(VetturaVehicle vehicle) {
        this.vehicle = vehicle;
    }

    /**
     * The vehicle facade.
     */
    public VetturaVehicle getVehicle() {
        return vehicle;
    }

    /**
     * Posted when someone tries to take a seat. Cancellable.
     */
    public static final class Enter extends VehicleEvent implements ICancellableEvent {
        /**
         * Typed as Entity rather than Player, so a listener must not assume the rider is a player.
         */
        private final Entity rider;

        public Enter(VetturaVehicle vehicle, Entity rider) {
            super(vehicle);
            this.rider = rider;
        }

        /** Whoever is asking. */
        public Entity getRider() {
            return rider;
        }
    }

    /**
     * Posted once a rider holds a seat.
     */
    public static final class Entered extends VehicleEvent {
        private final Entity rider;
        /**
         * Enter carries no seat, so this is the first event that tells a listener which seat index
         * the rider ended up in.
         */
        private final int seat;

        public Entered(VetturaVehicle vehicle, Entity rider, int seat) {
            super(vehicle);
            this.rider = rider;
            this.seat = seat;
        }

        public Entity getRider() {
            return rider;
        }

        public int getSeat() {
            return seat;
        }
    }

    /**
     * Posted when someone leaves a seat.
     */
    public static final class Exited extends VehicleEvent {
        private final Entity rider;
        /**
         * The index of the seat that was just vacated, matching the numbering Entered uses.
         */
        private final int seat;

        public Exited(VetturaVehicle vehicle, Entity rider, int seat) {
            super(vehicle);
            this.rider = rider;
            this.seat = seat;
        }

        public Entity getRider() {
            return rider;
        }

        public int getSeat() {
            return seat;
        }
    }

    /**
     * Posted when a vehicle is stored as an item.
     */
    public static final class Stored extends VehicleEvent {
        public Stored(VetturaVehicle vehicle) {
            super(vehicle);
        }
    }

    /**
     * Posted when an item becomes a vehicle again. {@link #getVehicle()} is the
     * one just spawned.
     */
    public static final class Spawned extends VehicleEvent {
        public Spawned(VetturaVehicle vehicle) {
            super(vehicle);
        }
    }

    /**
     * Cancellable player interaction, described by an action string and an int index that are
     * stored unchanged from whoever posts the event; nothing here checks or limits either value.
     */
    public static final class Interact extends VehicleEvent implements ICancellableEvent {
        private final Player player;
        private final String action;
        private final int index;

        public Interact(VetturaVehicle vehicle, Player player, String action, int index) {
            super(vehicle);
            this.player = player;
            this.action = action;
            this.index = index;
        }

        public Player getPlayer() {
            return player;
        }

        public String getAction() {
            return action;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * Posted when the lock changes. A notification, not a veto.
     */
    public static final class LockChanged extends VehicleEvent {
        private final boolean locked;

        public LockChanged(VetturaVehicle vehicle, boolean locked) {
            super(vehicle);
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /**
     * Posted when the owner of a vehicle changes.
     */
    public static final class OwnerChanged extends VehicleEvent {
        /**
         * Both ids are nullable, so a listener must null-check previous and owner alike before
         * comparing them.
         */
        private final @Nullable UUID previous;
        private final @Nullable UUID owner;

        public OwnerChanged(VetturaVehicle vehicle, @Nullable UUID previous, @Nullable UUID owner) {
            super(vehicle);
            this.previous = previous;
            this.owner = owner;
        }

        public @Nullable UUID getPrevious() {
            return previous;
        }

        public @Nullable UUID getOwner() {
            return owner;
        }
    }

    /**
     * Posted when a vehicle is refuelled or recharged. Cancellable.
     */
    public static final class Refuel extends VehicleEvent implements ICancellableEvent {
        /**
         * The amount being added; electric marks it as charge rather than fuel, and simulated is a
         * flag passed through as given.
         */
        private final int amount;
        private final boolean electric;
        private final boolean simulated;

        public Refuel(VetturaVehicle vehicle, int amount, boolean electric, boolean simulated) {
            super(vehicle);
            this.amount = amount;
            this.electric = electric;
            this.simulated = simulated;
        }

        public int getAmount() {
            return amount;
        }

        public boolean isElectric() {
            return electric;
        }

        public boolean isSimulated() {
            return simulated;
        }
    }

    /**
     * Posted when a vehicle takes damage. Cancel to ignore it; change the
     * amount to take more or less.
     */
    public static final class Damage extends VehicleEvent implements ICancellableEvent {
        /**
         * The category of the hit. It is set independently of source, which may be null for any
         * cause.
         */
        public enum Cause {
            CRASH,
            ATTACK,
            PROJECTILE,
            EXPLOSION,
            FIRE
        }

        private final Cause cause;
        private final @Nullable DamageSource source;
        /**
         * Unlike every other field in these events this one is not final, because listeners may
         * rewrite it through setAmount.
         */
        private double amount;

        /**
         * The constructor stores amount unclamped, so only values set later through setAmount are
         * held at zero or above.
         */
        public Damage(VetturaVehicle vehicle, Cause cause, double amount, @Nullable DamageSource source) {
            super(vehicle);
            this.cause = cause;
            this.amount = amount;
            this.source = source;
        }

        public Cause getCause() {
            return cause;
        }

        /** The damage source, when there is one. */
        public @Nullable DamageSource getSource() {
            return source;
        }

        /** The amount of damage to apply. */
        public double getAmount() {
            return amount;
        }

        /** Overrides the damage. Clamped at zero. */
        public void setAmount(double amount) {
            // Negative values become 0.0; for example setAmount(-5) stores 0.0, letting a listener
            // zero the hit while leaving the event uncancelled.
            this.amount = Math.max(0.0, amount);
        }
    }
}
