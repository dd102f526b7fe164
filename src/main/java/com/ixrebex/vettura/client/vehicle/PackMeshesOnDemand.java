/*
 * Registers a predicate with Vextris, built from the vehicle pack ids present at call time, that
 * tells Vextris which meshes to load only when asked. meshId turns a geometry location into the
 * mesh id Vextris uses, and status looks up that mesh's load state. Packs added after register
 * runs are not covered.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.vehicle.pack.VehiclePacks;
import com.ixrebex.vextris.client.VextrisMeshes;

import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Lets Vextris load the meshes of vehicle packs on demand instead of up front. Meshes whose
 * namespace is a pack id are deferred, except paths ending in {@code _key}.
 *
 * The pack set is taken when {@link #register()} runs.
 */
public final class PackMeshesOnDemand {
    private PackMeshesOnDemand() {}

    public static void register() {
        Set<String> owners = VehiclePacks.all().stream()
                .map(VehiclePacks.VehiclePack::id)
                .collect(Collectors.toUnmodifiableSet());
        // With no packs, no predicate is registered at all.
        if (owners.isEmpty()) return;
        // A mesh in a pack namespace with path "body" is deferred, while one with path "door_key"
        // is not.
        VextrisMeshes.loadOnDemand(id ->
                owners.contains(id.getNamespace()) && !id.getPath().endsWith("_key"));
    }

    /** The mesh id for a geometry location: {@code geo/x.geo.json} becomes {@code x}, other paths stay as they are. */
    static ResourceLocation meshId(ResourceLocation geometry) {
        String path = geometry.getPath();
        // Example: "geo/cab/body.geo.json" becomes "cab/body"; a path missing either the prefix or
        // the suffix is kept whole.
        if (path.startsWith("geo/") && path.endsWith(".geo.json")) {
            path = path.substring("geo/".length(), path.length() - ".geo.json".length());
        }
        return ResourceLocation.fromNamespaceAndPath(geometry.getNamespace(), path);
    }

    /** The load status of the mesh for a geometry location. */
    static VextrisMeshes.Status status(ResourceLocation geometry) {
        return VextrisMeshes.status(meshId(geometry));
    }
}
