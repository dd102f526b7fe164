/*
 * Checks whether the collision boxes reported for each position match the boxes the client
 * computes from its own block state there, and summarises the mismatches. compare posts the work
 * to the Minecraft client executor so the level is read on the client thread, then blocks its
 * caller on a future for the result. same does the box comparison, ignoring box order.
 */
package com.ixrebex.vettura.client.road;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

/** Compares collision boxes the server sent for some positions against the client's own block states there. */
public final class RoadWalkClient {

    private RoadWalkClient() {}

    /** Runs the comparison on the client thread and waits for it up to ten seconds. Returns an empty string when
     *  everything matches, a summary of the differences otherwise, and {@code null} when the client has no level. */
    public static String compare(Map<BlockPos, List<AABB>> server) {
        Minecraft mc = Minecraft.getInstance();
        CompletableFuture<String> out = new CompletableFuture<>();
        // The level is read inside the task rather than here, so it is accessed on the client
        // thread.
        mc.execute(() -> {
            ClientLevel level = mc.level;
            if (level == null) {
                out.complete(null);
                return;
            }
            int differ = 0;
            int unloaded = 0;
            String first = "";
            for (var e : server.entrySet()) {
                BlockPos p = e.getKey();
                // Unloaded positions are counted apart from real mismatches and never compared.
                if (!level.isLoaded(p)) {
                    unloaded++;
                    continue;
                }
                List<AABB> own = level.getBlockState(p).getCollisionShape(level, p).toAabbs();
                if (same(own, e.getValue())) {
                    continue;
                }
                // The post-increment test is true only for the first mismatch, so first records
                // only the earliest one in the map's iteration order.
                if (differ++ == 0) {
                    first = " (first at " + p.toShortString() + ": client " + own + ", server " + e.getValue() + ")";
                }
            }
            // The result is empty only with no mismatch and nothing unloaded, e.g. 0 mismatches
            // and 2 unloaded give "0 differ, 2 not loaded on the client" with no "first at" part.
            out.complete(differ == 0 && unloaded == 0
                    ? ""
                    : differ + " differ, " + unloaded + " not loaded on the client" + first);
        });
        try {
            // A timeout or interruption becomes a "not compared" string; the task may still run
            // later and complete the future with nobody waiting.
            return out.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return "not compared: " + e;
        }
    }

    /** Same number of boxes, and every box of {@code a} matches one of {@code b} within a small tolerance. */
    private static boolean same(List<AABB> a, List<AABB> b) {
        // Each box of a only needs some box of b within 1e-6 on all six coordinates, so [X, X]
        // against [X, Y] also passes.
        if (a.size() != b.size()) return false;
        outer:
        for (AABB x : a) {
            for (AABB y : b) {
                if (Math.abs(x.minX - y.minX) < 1e-6 && Math.abs(x.minY - y.minY) < 1e-6
                        && Math.abs(x.minZ - y.minZ) < 1e-6 && Math.abs(x.maxX - y.maxX) < 1e-6
                        && Math.abs(x.maxY - y.maxY) < 1e-6 && Math.abs(x.maxZ - y.maxZ) < 1e-6) continue outer;
            }
            return false;
        }
        return true;
    }
}
