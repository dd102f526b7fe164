/*
 * Moves vehicles out of the world into snapshots and back. A server-wide set of stored UUIDs
 * decides whether a snapshot may still spawn. store saves the entity, removes it and adds its UUID
 * to the set. spawn checks the set and that no live entity holds the UUID, loads a copy of the
 * saved entity at a new place, and takes the UUID off the set. release drops the UUID so the
 * snapshot spawns nothing. The set lives in saved data on the overworld, so every dimension shares
 * it and it is written with the world.
 */
package com.ixrebex.vettura.api;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.api.event.VehicleEvent;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Putting a vehicle away whole and spawning it back, for the garages of other
 * mods. Storing ejects the riders, removes the vehicle from the world and
 * returns a snapshot: one compound tag, data only. The vehicle is recorded as
 * stored, and a snapshot spawns only while its vehicle is stored and not in
 * the world.
 */
public final class VetturaGarage {

    /** The snapshot format written into each snapshot. */
    public static final int FORMAT = 1;

    /**
     * The key under which the stored set is kept in the overworld's data storage. Changing it
     * loses track of vehicles already stored.
     */
    private static final String DATA = "vettura_garage";

    private VetturaGarage() {
    }

    /**
     * Removes a vehicle from the world and returns its snapshot.
     *
     * @throws IllegalStateException off the server, or when the vehicle is not
     *                               in the world or could not be saved
     */
    public static CompoundTag store(VetturaVehicle vehicle) {
        PickupTruckEntity truck = vehicle.truck();
        if (!(truck.level() instanceof ServerLevel level)) {
            throw new IllegalStateException("Vettura API: garages are server only");
        }
        if (truck.isRemoved()) {
            throw new IllegalStateException("Vettura API: " + vehicle + " is not in the world");
        }
        // Riders out first.
        truck.ejectPassengers();
        CompoundTag entity = new CompoundTag();
        // Ejecting before the save keeps riders out of the saved tag, so they stay in the world
        // instead of being stored with the vehicle.
        if (!truck.save(entity)) {
            throw new IllegalStateException("Vettura API: " + vehicle + " could not be saved");
        }
        CompoundTag snapshot = new CompoundTag();
        // Snapshot layout: Format, Id, the Model string, and the full entity tag under Entity. id
        // reads Id and Entity, and model reads Model.
        snapshot.putInt("Format", FORMAT);
        snapshot.putUUID("Id", truck.getUUID());
        snapshot.putString("Model", vehicle.model().toString());
        snapshot.put("Entity", entity);
        // Removal comes only after a successful save, so a failed save throws with the vehicle
        // still in the world. The id is listed as stored only once the vehicle is gone.
        truck.removeStored();
        parked(level.getServer()).add(truck.getUUID());
        NeoForge.EVENT_BUS.post(new VehicleEvent.Stored(vehicle));
        return snapshot;
    }

    /**
     * Spawns a stored vehicle from its snapshot. A vehicle that is not stored,
     * is already in the world or cannot be added gets a warning and empty.
     *
     * @param pos foot position, as any spawned entity takes it
     * @param yaw facing, in degrees
     * @throws IllegalArgumentException when the tag is not a vehicle snapshot
     */
    public static Optional<VetturaVehicle> spawn(ServerLevel level, CompoundTag snapshot, Vec3 pos, float yaw) {
        // A malformed tag throws before any check. A vehicle that is not stored, or one already
        // present, ends with a warning and empty, so one snapshot spawns at most once while its
        // vehicle is out.
        UUID id = id(snapshot);
        MinecraftServer server = level.getServer();
        if (!isStored(server, id)) {
            Vettura.LOGGER.warn("Vettura API: vehicle {} is not stored (spawned already, released or never stored)", id);
            return Optional.empty();
        }
        if (VetturaApi.find(server, id).isPresent()) {
            Vettura.LOGGER.warn("Vettura API: vehicle {} is already in the world", id);
            return Optional.empty();
        }
        // Copied so the changes below leave the caller's snapshot untouched and reusable if this
        // spawn fails.
        CompoundTag tag = snapshot.getCompound("Entity").copy();
        // Placed fresh: new position and facing, at rest, without riders.
        ListTag at = new ListTag();
        at.add(DoubleTag.valueOf(pos.x));
        at.add(DoubleTag.valueOf(pos.y));
        at.add(DoubleTag.valueOf(pos.z));
        tag.put("Pos", at);
        // Yaw comes from the caller and pitch is set to 0.
        ListTag turn = new ListTag();
        turn.add(FloatTag.valueOf(yaw));
        turn.add(FloatTag.valueOf(0f));
        tag.put("Rotation", turn);
        ListTag still = new ListTag();
        for (int i = 0; i < 3; i++) {
            still.add(DoubleTag.valueOf(0));
        }
        tag.put("Motion", still);
        // Dropping Passengers keeps loadEntityRecursive from creating riders. The saved UUID
        // stays, so the spawned vehicle keeps the id that the snapshot and the stored list use.
        tag.remove("Orientation");
        tag.remove("Passengers");
        tag.putFloat("FallDistance", 0f);
        // The identity function returns each loaded entity unchanged; adding it to the level
        // happens below.
        Entity entity = EntityType.loadEntityRecursive(tag, level, e -> e);
        if (entity instanceof PickupTruckEntity truck) {
            // Off the stored list before the add; put back if the add fails.
            Parked parked = parked(server);
            parked.remove(id);
            if (!level.tryAddFreshEntityWithPassengers(truck)) {
                parked.add(id);
                Vettura.LOGGER.warn("Vettura API: vehicle {} could not be added to the world", id);
                return Optional.empty();
            }
            VetturaVehicle vehicle = new VetturaVehicle(truck);
            NeoForge.EVENT_BUS.post(new VehicleEvent.Spawned(vehicle));
            return Optional.of(vehicle);
        }
        // A tag that loads as another kind of entity, or as nothing, leaves the id on the stored
        // list.
        Vettura.LOGGER.warn("Vettura API: snapshot of {} is not a Vettura vehicle", id);
        return Optional.empty();
    }

    /** Whether the vehicle is recorded as stored. */
    public static boolean isStored(MinecraftServer server, UUID id) {
        return parked(server).ids.contains(id);
    }

    /**
     * Letting a stored one go for good: off the list, so the snapshot spawns
     * nothing. True if it was stored.
     */
    public static boolean release(MinecraftServer server, UUID id) {
        // Returns whether the id was there, so a second release of the same id returns false.
        return parked(server).remove(id);
    }

    /**
     * The id of the vehicle in a snapshot.
     *
     * @throws IllegalArgumentException when the tag is not a vehicle snapshot
     */
    public static UUID id(CompoundTag snapshot) {
        // Only the presence of Id and a compound Entity is checked; Format and Model are not read
        // here.
        if (!snapshot.hasUUID("Id") || !snapshot.contains("Entity", Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Vettura API: not a vehicle snapshot");
        }
        return snapshot.getUUID("Id");
    }

    /** The model a snapshot brings, without resolving anything. */
    public static ResourceLocation model(CompoundTag snapshot) {
        return ResourceLocation.parse(snapshot.getString("Model"));
    }

    /** The one list of stored vehicles for the whole server, kept in the overworld's data. */
    private static Parked parked(MinecraftServer server) {
        // Loads the set from disk on first use or creates an empty one. After that the storage
        // returns the same instance, so every call sees one shared set.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Parked::new, Parked::load, null), DATA);
    }

    /** The ids of the stored vehicles. */
    private static final class Parked extends SavedData {
        /**
         * The order of ids has no meaning; save writes them in whatever order the set iterates.
         */
        final Set<UUID> ids = new HashSet<>();

        static Parked load(CompoundTag tag, HolderLookup.Provider registries) {
            Parked p = new Parked();
            // Each UUID is an int-array tag, the form that NbtUtils.createUUID writes in save.
            for (Tag t : tag.getList("Stored", Tag.TAG_INT_ARRAY)) {
                p.ids.add(NbtUtils.loadUUID(t));
            }
            return p;
        }

        void add(UUID id) {
            // The data is marked dirty only when the set really changed, so a repeated add or
            // remove causes no write.
            if (ids.add(id)) {
                setDirty();
            }
        }

        boolean remove(UUID id) {
            boolean was = ids.remove(id);
            if (was) {
                setDirty();
            }
            return was;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            // Written under Stored, the key that load reads back.
            ListTag list = new ListTag();
            for (UUID id : ids) {
                list.add(NbtUtils.createUUID(id));
            }
            tag.put("Stored", list);
            return tag;
        }
    }
}
