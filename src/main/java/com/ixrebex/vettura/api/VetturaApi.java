/*
 * Turns entities, UUIDs and model ids into API handles. Every entity lookup goes through truck,
 * which accepts either the vehicle entity or one of its body parts and resolves a part to its
 * parent. Hitting any part of a vehicle therefore finds the whole vehicle. Each call wraps the
 * entity in a new VetturaVehicle, and handles compare equal by the entity they wrap.
 */
package com.ixrebex.vettura.api;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Vettura's public surface for other mods: finds vehicles, reads them, acts on
 * them ({@link VetturaVehicle}), stores them whole and spawns them back
 * ({@link VetturaGarage}), and lists their kinds and specs.
 *
 * <p>{@link #isVehicle} is cheap, the rest resolve or return empty. Setters are
 * server only and throw on the client. Some actions and setters post a
 * {@link com.ixrebex.vettura.api.event.VehicleEvent}.
 */
public final class VetturaApi {

    /** The API version. */
    public static final int VERSION = 1;

    private VetturaApi() {
    }

    /** Cheaper than {@link #vehicle}: it allocates nothing. */
    public static boolean isVehicle(Entity entity) {
        return truck(entity) != null;
    }

    /**
     * The vehicle this entity is; a part of its body counts as the vehicle.
     */
    public static Optional<VetturaVehicle> vehicle(Entity entity) {
        // A new handle is made on every call; two handles for the same entity are still equal.
        PickupTruckEntity t = truck(entity);
        return t == null ? Optional.empty() : Optional.of(new VetturaVehicle(t));
    }

    /** What a rider is riding. */
    public static Optional<VetturaVehicle> ridden(Entity rider) {
        return rider.getVehicle() instanceof PickupTruckEntity t ? Optional.of(new VetturaVehicle(t)) : Optional.empty();
    }

    /** By id, in whichever loaded level it is. */
    public static Optional<VetturaVehicle> find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            // Levels are searched in the order the server lists them and the first live match
            // wins. A removed entity still known to a level is skipped.
            if (level.getEntity(id) instanceof PickupTruckEntity t && !t.isRemoved()) {
                return Optional.of(new VetturaVehicle(t));
            }
        }
        return Optional.empty();
    }

    /** Every vehicle in one level; a snapshot, so entities entering after are absent. */
    public static List<VetturaVehicle> vehicles(ServerLevel level) {
        List<VetturaVehicle> out = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof PickupTruckEntity t && !t.isRemoved()) {
                out.add(new VetturaVehicle(t));
            }
        }
        return out;
    }

    /** Every model id. */
    public static List<ResourceLocation> models() {
        List<ResourceLocation> ids = new ArrayList<>();
        // Ids come out in the order VehicleType.all yields them.
        for (VehicleType t : VehicleType.all()) {
            ids.add(t.id);
        }
        return ids;
    }

    /** The specs of a model, without a live vehicle to read. */
    public static Optional<VehicleSpecs> specs(ResourceLocation model) {
        VehicleType t = VehicleType.byId(model);
        // An unknown model id gives empty rather than throwing.
        return t == null ? Optional.empty() : Optional.of(VehicleSpecs.of(t));
    }

    private static PickupTruckEntity truck(Entity entity) {
        if (entity instanceof PickupTruckEntity t) {
            return t;
        }
        // A body part answers with its parent; any other entity gives null.
        if (entity instanceof PickupTruckEntity.Part p) {
            return p.getParent();
        }
        return null;
    }
}
