/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.VextrisMeshes: the mesh
 * registry keyed by mesh id. A geometry location "ns:geo/x.geo.json" names mesh "ns:x", read through
 * the client's resource manager (the mod's own assets and the resource packs over them) from
 * assets/ns/geo/x.geo.json, in this stand-in's own JSON format:
 *   {"textureSize":[w,h],
 *    "bones":[{"name":"body","pivot":[x,y,z],"parent":"root","neverRender":false}],
 *    "parts":[{"name":"door_paint","bone":"body","layer":"cutout"|"translucent",
 *              "verts":[[x,y,z,u,v]...],"faces":[[0,1,2,3]...],
 *              "normals":[[nx,ny,nz] or null ...] (optional),"crease":35 (optional)}]}
 * Positions and pivots are in model space, UVs in 0..1. A mesh is read on first use, except ids
 * matched by a loadOnDemand predicate, which wait for preload() and load on a background thread.
 */
package com.ixrebex.vextris.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixrebex.vextris.mesh.CreaseSmoothing;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;

import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VextrisMeshes {
    private static final Logger LOGGER = LoggerFactory.getLogger("Vextris");
    private static final String PREFIX = "geo/";
    private static final String SUFFIX = ".geo.json";

    private record Entry(Status status, @Nullable MeshModel model) {}

    private static final Entry NOT_LOADED = new Entry(Status.NOT_LOADED, null);
    private static final Map<ResourceLocation, Entry> MESHES = new ConcurrentHashMap<>();
    /** Geometry locations seen by byGeometry, with the mesh id each names. */
    private static final Map<ResourceLocation, ResourceLocation> SEEN = new ConcurrentHashMap<>();
    private static final List<Predicate<ResourceLocation>> ON_DEMAND = new CopyOnWriteArrayList<>();
    private static final AtomicLong GENERATION = new AtomicLong();
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(run -> {
        Thread t = new Thread(run, "Vextris mesh loading");
        t.setDaemon(true);
        return t;
    });

    private VextrisMeshes() {}

    public enum Status {
        NOT_LOADED,
        LOADING,
        LOADED,
        FAILED,
        ABSENT
    }

    /** The loaded meshes and geometry names at one moment. */
    public static final class Snapshot {
        private final long generation;
        private final Map<ResourceLocation, MeshModel> meshes;
        private final Map<ResourceLocation, ResourceLocation> geometries;

        private Snapshot(long generation, Map<ResourceLocation, MeshModel> meshes,
                         Map<ResourceLocation, ResourceLocation> geometries) {
            this.generation = generation;
            this.meshes = meshes;
            this.geometries = geometries;
        }

        /** 0 while no mesh has loaded yet. */
        public long generation() {
            return generation;
        }

        public @Nullable MeshModel get(ResourceLocation id) {
            return meshes.get(id);
        }

        /** Geometry location to mesh id, for meshes loading, loaded or failed. */
        public Map<ResourceLocation, ResourceLocation> geometries() {
            return geometries;
        }
    }

    /** The mesh a geometry location names, or null while it is not loaded (or absent, or broken). */
    public static @Nullable MeshModel byGeometry(ResourceLocation geometry) {
        ResourceLocation id = meshId(geometry);
        SEEN.putIfAbsent(geometry, id);
        return entry(id).model();
    }

    public static Status status(ResourceLocation id) {
        return entry(id).status();
    }

    /** Starts loading a mesh in the background unless it is loading or done already. */
    public static void preload(ResourceLocation id) {
        Entry now = MESHES.get(id);
        if (now != null && now.status() != Status.NOT_LOADED) return;
        Entry loading = new Entry(Status.LOADING, null);
        boolean mine = now == null ? MESHES.putIfAbsent(id, loading) == null : MESHES.replace(id, now, loading);
        if (mine) LOADER.execute(() -> settle(id, load(id)));
    }

    /** Meshes whose id matches wait for {@link #preload} instead of loading on first use. */
    public static void loadOnDemand(Predicate<ResourceLocation> onDemand) {
        ON_DEMAND.add(onDemand);
    }

    /** Bumps whenever a mesh is loaded. */
    public static long generation() {
        return GENERATION.get();
    }

    public static Snapshot snapshot() {
        long generation = GENERATION.get();
        Map<ResourceLocation, MeshModel> meshes = new HashMap<>();
        Map<ResourceLocation, ResourceLocation> geometries = new HashMap<>();
        MESHES.forEach((id, e) -> {
            if (e.model() != null) meshes.put(id, e.model());
            if (e.status() == Status.LOADING || e.status() == Status.LOADED || e.status() == Status.FAILED)
                geometries.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), PREFIX + id.getPath() + SUFFIX), id);
        });
        SEEN.forEach((geometry, id) -> {
            if (geometries.containsValue(id)) geometries.put(geometry, id);
        });
        return new Snapshot(generation, Map.copyOf(meshes), Map.copyOf(geometries));
    }

    /** {@code ns:geo/x.geo.json} is mesh {@code ns:x}; other locations are mesh ids already. */
    private static ResourceLocation meshId(ResourceLocation geometry) {
        String path = geometry.getPath();
        if (!path.startsWith(PREFIX) || !path.endsWith(SUFFIX) || path.length() < PREFIX.length() + SUFFIX.length())
            return geometry;
        return ResourceLocation.fromNamespaceAndPath(geometry.getNamespace(),
                path.substring(PREFIX.length(), path.length() - SUFFIX.length()));
    }

    private static Entry entry(ResourceLocation id) {
        Entry e = MESHES.get(id);
        if (e != null) return e;
        for (Predicate<ResourceLocation> p : ON_DEMAND)
            if (p.test(id)) return NOT_LOADED;
        Entry made = load(id);
        Entry before = MESHES.putIfAbsent(id, made);
        if (before != null) return before;
        if (made.model() != null) GENERATION.incrementAndGet();
        return made;
    }

    private static void settle(ResourceLocation id, Entry made) {
        MESHES.put(id, made);
        if (made.model() != null) GENERATION.incrementAndGet();
    }

    private static Entry load(ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), PREFIX + id.getPath() + SUFFIX);
        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> resource = mc == null ? Optional.empty() : mc.getResourceManager().getResource(file);
        if (resource.isEmpty()) return new Entry(Status.ABSENT, null);
        try (Reader reader = resource.get().openAsReader()) {
            return new Entry(Status.LOADED, parse(reader));
        } catch (Exception | StackOverflowError e) {
            LOGGER.error("Vextris: mesh {} ({}) could not be read", id, file, e);
            return new Entry(Status.FAILED, null);
        }
    }

    private static MeshModel parse(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        MeshModel.Builder b = MeshModel.builder();
        if (root.has("textureSize")) {
            JsonArray size = root.getAsJsonArray("textureSize");
            b.textureSize(size.get(0).getAsInt(), size.get(1).getAsInt());
        }
        Map<String, float[]> pivots = new HashMap<>();
        if (root.has("bones"))
            for (JsonElement el : root.getAsJsonArray("bones")) {
                JsonObject bone = el.getAsJsonObject();
                String name = bone.get("name").getAsString();
                float[] pivot = bone.has("pivot") ? floats(bone.getAsJsonArray("pivot")) : new float[3];
                pivots.put(name, pivot);
                String parent = bone.has("parent") && !bone.get("parent").isJsonNull()
                        ? bone.get("parent").getAsString() : null;
                boolean never = bone.has("neverRender") && bone.get("neverRender").getAsBoolean();
                b.bone(name, pivot[0], pivot[1], pivot[2], parent, never);
            }
        if (root.has("parts"))
            for (JsonElement el : root.getAsJsonArray("parts")) {
                JsonObject part = el.getAsJsonObject();
                String name = part.get("name").getAsString();
                String bone = part.get("bone").getAsString();
                MeshLayer layer = part.has("layer")
                        ? MeshLayer.valueOf(part.get("layer").getAsString().toUpperCase(Locale.ROOT)) : MeshLayer.CUTOUT;
                float[] pivot = pivots.getOrDefault(bone, new float[3]);
                JsonArray vs = part.getAsJsonArray("verts");
                float[][] verts = new float[vs.size()][];
                for (int i = 0; i < verts.length; i++) {
                    float[] v = floats(vs.get(i).getAsJsonArray());
                    if (v.length < 3) throw new IllegalArgumentException("part " + name + ": vertex " + i + " has no position");
                    for (int k = 0; k < 3; k++) v[k] -= pivot[k];
                    verts[i] = v;
                }
                JsonArray fs = part.getAsJsonArray("faces");
                int[][] faces = new int[fs.size()][];
                for (int i = 0; i < faces.length; i++) {
                    JsonArray f = fs.get(i).getAsJsonArray();
                    faces[i] = new int[f.size()];
                    for (int k = 0; k < faces[i].length; k++) faces[i][k] = f.get(k).getAsInt();
                }
                float[][] normals = null;
                if (part.has("normals") && part.get("normals").isJsonArray()) {
                    JsonArray ns = part.getAsJsonArray("normals");
                    normals = new float[ns.size()][];
                    for (int i = 0; i < normals.length; i++)
                        normals[i] = ns.get(i).isJsonNull() ? null : floats(ns.get(i).getAsJsonArray());
                }
                CreaseSmoothing crease = part.has("crease") ? CreaseSmoothing.of(part.get("crease").getAsFloat()) : null;
                b.part(name, bone, layer, verts, faces, normals, crease);
            }
        return b.build();
    }

    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).getAsFloat();
        return out;
    }
}
