/*
 * For each VehicleDamage and base MeshModel, keeps a chain of crumpled meshes: one build in flight
 * on a low-priority pool, a finished mesh held as ready until the drawing side reports it baked,
 * at most one newer next mesh queued behind it, and the shown mesh that of returns. of is polled
 * by the drawing code. It collects finished builds, stops waiting after WARM_GIVE_UP, starts a new
 * build when the crush version differs from the newest one built, and frees the GPU buffers of
 * every deformed mesh it drops. build pushes each corner of every part through the CrushFrame,
 * adds noise scaled by the push, and replaces only parts that moved at least LEAST.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.crush.CrushFrame;
import com.ixrebex.vextris.client.MeshGpuCache;
import com.ixrebex.vextris.mesh.MeshBone;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;

import org.jetbrains.annotations.Nullable;

/**
 * Turns a vehicle's crush field into crumpled copies of its meshes.
 *
 * <p>Each corner is moved by {@link CrushFrame} and given a small wrinkle; parts that hardly
 * moved keep their own mesh. The bent mesh is built in the background and held back until its
 * parts are baked (or {@link #WARM_GIVE_UP} has passed); until then the mesh shown before stays
 * in place.</p>
 */
final class VehicleDents {

    /**
     * version is the crush version of shown, and is -1 until something has been shown; at most one
     * future is pending, and a finished build fills ready if it is empty, or else replaces next.
     */
    private static final class Entry {
        int version = -1;
        int pendingVersion;
        /** Crush version of {@link #ready}. */
        int readyVersion;
        int nextVersion;
        MeshModel shown;
        CompletableFuture<MeshModel> pending;
        /** Built, held back until its parts are baked. */
        MeshModel ready;
        /** A newer build that arrived while {@link #ready} still waits; replaced rather than queued. */
        MeshModel next;
        /**
         * nanoTime when the current ready mesh took that place; the WARM_GIVE_UP timeout is
         * measured from here.
         */
        long readySince;
        /** When the pending build was asked for, for logging. */
        long asked;
        /** The bones of {@link #ready} known to have been baked. */
        final Set<String> warmed = new HashSet<>();
    }

    /**
     * Only gates the timing logs; it is set with -Dvettura.dev.flatout=true.
     */
    private static final boolean LOG = Boolean.getBoolean("vettura.dev.flatout");

    /** Meshes per damage state and base model; weak keys, so they go with the damage. */
    private static final Map<VehicleDamage, Map<MeshModel, Entry>> BUILT = new java.util.WeakHashMap<>();

    /**
     * The mesh to draw for this damage: the base one while nothing is crushed, otherwise the
     * latest bent one shown. Starts a new build whenever the crush version has changed.
     */
    static MeshModel of(MeshModel model, VehicleDamage damage) {
        float[] field = damage.crushField();
        Map<MeshModel, Entry> mine = BUILT.get(damage);
        if (field == null) {
            // Nothing crushed: every bent mesh gives back its buffers and the damage is forgotten.
            if (mine != null) {
                for (Entry e : mine.values()) {
                    // Only deformed meshes are released, so the base model passed in is never
                    // released here.
                    if (e.shown != null && e.shown.isDeformed()) {
                        MeshGpuCache.release(e.shown);
                    }
                    if (e.ready != null && e.ready.isDeformed()) {
                        MeshGpuCache.release(e.ready);
                    }
                    if (e.next != null && e.next.isDeformed()) {
                        MeshGpuCache.release(e.next);
                    }
                }
                // Dropping the damage means a later crush starts from a fresh Entry.
                BUILT.remove(damage);
            }
            return model;
        }
        if (mine == null) {
            BUILT.put(damage, mine = new HashMap<>());
        }
        // One Entry per base model, since a single damage can be applied to several models.
        Entry e = mine.computeIfAbsent(model, k -> new Entry());
        int version = damage.crushVersion();
        // Finished builds are picked up only here, on a later call; whenComplete below only logs.
        if (e.pending != null && e.pending.isDone()) {
            // A failed build yields null, so only pending is cleared: the shown mesh stays, and a
            // new build for the same version is requested further down in this same call.
            MeshModel made = e.pending.isCompletedExceptionally() ? null : e.pending.join();
            if (made != null) {
                if (LOG) {
                    Vettura.LOGGER.info("dents: mesh {} v{} built at t={} ms ({} ms after asked),"
                            + " {}", System.identityHashCode(model), e.pendingVersion,
                        System.nanoTime() / 1_000_000,
                        (System.nanoTime() - e.asked) / 1_000_000,
                        e.ready == null ? "baking" : ("waits for v" + e.readyVersion));
                }
                if (e.ready == null) {
                    e.ready = made;
                    e.readyVersion = e.pendingVersion;
                    e.readySince = System.nanoTime();
                    e.warmed.clear();
                } else {
                    // One already waits: the newer build takes the place of any earlier next,
                    // whose buffers go back. The undeformed base is never released.
                    if (e.next != null && e.next.isDeformed() && e.next != made) {
                        MeshGpuCache.release(e.next);
                    }
                    e.next = made;
                    e.nextVersion = e.pendingVersion;
                }
                // Without a cache there is nothing to bake: show it at once.
                if (!MeshGpuCache.enabled()) {
                    show(e);
                }
            }
            e.pending = null;
        }
        // A mesh whose bake takes too long is shown anyway.
        if (e.ready != null && System.nanoTime() - e.readySince > WARM_GIVE_UP) {
            if (LOG) {
                Vettura.LOGGER.info("dents: mesh {} v{} not baked in time, shown all the same",
                    System.identityHashCode(model), e.readyVersion);
            }
            show(e);
        }
        // This is the newest version that exists: next if present, else ready, else shown. For
        // example, with v3 shown, v4 ready and crushVersion 5 and nothing pending, a v5 build
        // starts; with v3 shown and version 3, nothing starts.
        int current = e.next != null ? e.nextVersion : (e.ready != null ? e.readyVersion : e.version);
        if (e.pending == null && current != version) {
            // The build uses the frame and field obtained during this call, not whatever the
            // damage holds when the build runs.
            CrushFrame frame = damage.frame();
            e.pendingVersion = version;
            e.asked = System.nanoTime();
            e.pending = CompletableFuture.supplyAsync(() -> build(model, frame, field), POOL);
            e.pending.whenComplete((result, error) -> {
                if (error != null) {
                    // The mesh shown so far stays in place.
                    Vettura.LOGGER.error("Vehicle dents: the bent mesh could not be made,"
                        + " drawn as it was", error);
                }
            });
            // Until anything has been shown, no version counts as shown.
            e.version = e.shown == null ? -1 : e.version;
        }
        // Until the first bent mesh is shown, the base model is drawn.
        return e.shown != null ? e.shown : model;
    }

    /** Puts the ready mesh on show and moves a waiting next one up. */
    private static void show(Entry e) {
        if (LOG) {
            Vettura.LOGGER.info("dents: v{} shown at t={} ms ({} ms after built)",
                e.readyVersion, System.nanoTime() / 1_000_000,
                (System.nanoTime() - e.readySince) / 1_000_000);
        }
        // The replaced bent mesh gives back its buffers.
        if (e.shown != null && e.shown.isDeformed() && e.shown != e.ready) {
            MeshGpuCache.release(e.shown);
        }
        e.shown = e.ready;
        e.version = e.readyVersion;
        e.ready = null;
        e.warmed.clear();
        if (e.next != null) {
            e.ready = e.next;
            e.readyVersion = e.nextVersion;
            // The promoted mesh gets its full WARM_GIVE_UP wait, counted from now.
            e.readySince = System.nanoTime();
            e.next = null;
            // Without a cache there is nothing to bake: show it at once.
            if (!MeshGpuCache.enabled()) {
                show(e);
            }
        }
    }

    /** The built mesh held back until its parts are baked, or {@code null} if there is none. */
    @Nullable
    static MeshModel warming(MeshModel model, VehicleDamage damage) {
        Map<MeshModel, Entry> mine = BUILT.get(damage);
        Entry e = mine == null ? null : mine.get(model);
        // Lets the drawing side bake this mesh while it still draws shown.
        return e == null ? null : e.ready;
    }

    /** Whether {@code bone} of the held-back mesh has been baked; true when there is no entry. */
    static boolean warmed(MeshModel model, VehicleDamage damage, String bone) {
        Entry e = entry(model, damage);
        // True when there is no entry, so callers never wait on bones of a mesh nobody holds.
        return e == null || e.warmed.contains(bone);
    }

    /** Notes that {@code bone} of the held-back mesh was baked; {@code done} puts it on show. */
    static void baked(MeshModel model, VehicleDamage damage, String bone, boolean done) {
        Entry e = entry(model, damage);
        // Reports that arrive after the mesh was already shown, for example by the timeout, are
        // ignored.
        if (e == null || e.ready == null) {
            return;
        }
        // A null bone records nothing but still lets done put the mesh on show.
        if (bone != null) {
            e.warmed.add(bone);
        }
        if (done) {
            show(e);
        }
    }

    /** The entry for this model and damage, if any. */
    @Nullable
    private static Entry entry(MeshModel model, VehicleDamage damage) {
        Map<MeshModel, Entry> mine = BUILT.get(damage);
        return mine == null ? null : mine.get(model);
    }

    /**
     * Smooth value noise in [-1, 1] on a grid of {@link #WRINKLE}-sized cells; {@code axis}
     * picks an independent channel.
     */
    private static float noise(float x, float y, float z, int axis) {
        float u = x / WRINKLE;
        float v = y / WRINKLE;
        float w = z / WRINKLE;
        // floor keeps the fraction in [0, 1) for negative coordinates too: x = -0.085 gives u =
        // -0.5, i = -1 and fu = 0.5.
        int i = (int) Math.floor(u);
        int j = (int) Math.floor(v);
        int k = (int) Math.floor(w);
        float fu = u - i;
        float fv = v - j;
        float fw = w - k;
        // smoothstep fade per axis
        fu = fu * fu * (3 - 2 * fu);
        fv = fv * fv * (3 - 2 * fv);
        fw = fw * fw * (3 - 2 * fw);
        float sum = 0;
        for (int di = 0; di < 2; di++) {
            for (int dj = 0; dj < 2; dj++) {
                for (int dk = 0; dk < 2; dk++) {
                    // Each of the eight cell corners gets a value from its integer coordinates and
                    // axis alone, so a corner shared by neighbouring cells gives the same value in
                    // each of them.
                    int h = ((i + di) * 73856093) ^ ((j + dj) * 19349663) ^ ((k + dk) * 83492791)
                        ^ ((axis + 1) * 0x9E37);
                    h ^= h >>> 13;
                    h *= 0x5BD1E995;
                    h ^= h >>> 15;
                    // The low 16 bits, 0 to 65535, map onto -1 to 1.
                    float c = ((h & 0xFFFF) / 32767.5F) - 1.0F;
                    // The eight weights are products of (1 - f) or f per axis and sum to 1, so the
                    // sum stays within [-1, 1].
                    sum += c * (di == 0 ? 1 - fu : fu) * (dj == 0 ? 1 - fv : fv)
                        * (dk == 0 ? 1 - fw : fw);
                }
            }
        }
        return sum;
    }

    /** Half the cores, daemon threads below normal priority, so building stays out of the game's way. */
    private static final ForkJoinPool POOL = new ForkJoinPool(
        Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
        pool -> {
            var t = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            t.setName("Vettura dents " + t.getPoolIndex());
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            // Code on these workers that looks up classes through the context loader gets this
            // class's loader.
            t.setContextClassLoader(VehicleDents.class.getClassLoader());
            return t;
        },
        null, false);

    /** Corners per unit of work, so one large part does not set the finishing time. */
    private static final int SLICE = 16384;

    private static MeshModel build(MeshModel model, CrushFrame frame, float[] field) {
        long t = System.nanoTime();
        List<MeshPart> parts = new ArrayList<>();
        // Model.deformed is called here only to visit and collect the parts in order; the model it
        // returns is discarded.
        model.deformed(p -> {
            parts.add(p);
            return null;
        });
        int count = parts.size();
        float[][] moved = new float[count][];
        float[] pivots = new float[count * 3];
        // Work is split into slices of at most SLICE corners of one part each.
        List<int[]> slices = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            MeshPart part = parts.get(k);
            MeshBone bone = model.bone(part.bone());
            // Parts without a bone keep a zero pivot.
            if (bone != null) {
                pivots[k * 3] = bone.pivotX();
                pivots[k * 3 + 1] = bone.pivotY();
                pivots[k * 3 + 2] = bone.pivotZ();
            }
            int n = part.cornerCount();
            moved[k] = new float[n * 3];
            // For example, a part with 40000 corners yields three slices: [0,16384), [16384,32768)
            // and [32768,40000).
            for (int from = 0; from < n; from += SLICE) {
                slices.add(new int[]{k, from, Math.min(n, from + SLICE)});
            }
        }
        // Each parallel task writes only its own slot here and its own range of moved[k], so no
        // locking is needed.
        float[] sliceMost = new float[slices.size()];
        java.util.stream.IntStream.range(0, slices.size()).parallel().forEach(s -> {
            int[] slice = slices.get(s);
            int k = slice[0];
            MeshPart part = parts.get(k);
            float[] out = moved[k];
            float[] push = new float[3];
            float px = pivots[k * 3];
            float py = pivots[k * 3 + 1];
            float pz = pivots[k * 3 + 2];
            float localMost = 0;
            for (int i = slice[1]; i < slice[2]; i++) {
                // Adding the pivot gives a model-space position for the crush and the noise; the
                // output is written back relative to the part without the pivot.
                float x = part.value(i, 0) + px;
                float y = part.value(i, 1) + py;
                float z = part.value(i, 2) + pz;
                // The crush frame's axes are (-z, x, y) of the model; the push comes back in them.
                frame.move(field, -z, x, y, push);
                float far = (float) Math.sqrt(
                    push[0] * push[0] + push[1] * push[1] + push[2] * push[2]);
                // Wrinkles deepen with how far the corner was pushed, up to MOST_CRUMPLE.
                float fold = Math.min(MOST_CRUMPLE, far * CRUMPLE);
                // The push is mapped back to model axes: push[1] goes to x, push[2] to y, and
                // -push[0] to z.
                out[i * 3] = part.value(i, 0) + push[1] + fold * noise(x, y, z, 0);
                out[i * 3 + 1] = part.value(i, 1) + push[2] + fold * noise(x, y, z, 1);
                out[i * 3 + 2] = part.value(i, 2) - push[0] + fold * noise(x, y, z, 2);
                // This records the largest single push component, not the vector length, and the
                // wrinkle is not counted.
                localMost = Math.max(localMost, Math.max(Math.abs(push[0]),
                    Math.max(Math.abs(push[1]), Math.abs(push[2]))));
            }
            sliceMost[s] = localMost;
        });
        long movedAt = System.nanoTime();

        float[] most = new float[count];
        // The slices of one part are merged into that part's maximum.
        for (int s = 0; s < slices.size(); s++) {
            most[slices.get(s)[0]] = Math.max(most[slices.get(s)[0]], sliceMost[s]);
        }
        List<Integer> bentParts = new ArrayList<>();
        int corners = 0;
        int bentCorners = 0;
        for (int k = 0; k < count; k++) {
            corners += parts.get(k).cornerCount();
            // A part that hardly moved keeps its own mesh.
            if (most[k] < LEAST) {
                continue;
            }
            bentParts.add(k);
            bentCorners += parts.get(k).cornerCount();
        }
        // Orders the bent parts largest first by corner count.
        bentParts.sort((a, b) -> Integer.compare(parts.get(b).cornerCount(), parts.get(a).cornerCount()));
        MeshPart[] bent = new MeshPart[count];
        // Each task writes only bent[k], its own slot.
        bentParts.parallelStream().forEach(k -> bent[k] = parts.get(k).deformed(moved[k]));
        Map<MeshPart, MeshPart> by = new IdentityHashMap<>();
        for (int k : bentParts) {
            by.put(parts.get(k), bent[k]);
        }
        // Parts missing from the map get null from by::get.
        MeshModel made = model.deformed(by::get);
        if (LOG) {
            Vettura.LOGGER.info("dents: {} of {} corners in {} bent parts, built in {} ms"
                + " ({} ms moving them, {} ms the normals)",
                bentCorners, corners, bentParts.size(), (System.nanoTime() - t) / 1_000_000,
                (movedAt - t) / 1_000_000, (System.nanoTime() - movedAt) / 1_000_000);
        }
        return made;
    }

    private VehicleDents() {
    }

    /** Parts whose corners all moved less than this keep their own mesh. */
    private static final float LEAST = 0.001F;
    /** Cell size of the wrinkle noise. */
    private static final float WRINKLE = 0.17F;
    /** Wrinkle depth per unit of push. */
    private static final float CRUMPLE = 0.22F;
    /** The deepest a wrinkle gets. */
    private static final float MOST_CRUMPLE = 0.035F;
    /** How long a built mesh waits for its bake before it is shown anyway, in nanoseconds. */
    private static final long WARM_GIVE_UP = 5_000_000_000L;
}
