/*
 * Stand-in for the Vextris mesh library's com.ixrebex.vextris.client.MeshGpuCache: the per-bone
 * cache of baked GPU buffers. There is no GPU here, so the cache is off: nothing is baked,
 * drawBone answers false so callers draw on the CPU, and the statistics stay at zero.
 */
package com.ixrebex.vextris.client;

import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.resources.ResourceLocation;

public final class MeshGpuCache {
    private static final Stats EMPTY = new Stats();

    private MeshGpuCache() {}

    /** Picks the parts of a bone that one cached buffer holds. */
    @FunctionalInterface
    public interface PartSelector {
        boolean accepts(MeshPart part);
    }

    /** Running totals of the cache; all zero while it is off. */
    public static final class Stats {
        public final int entries = 0;
        public final int buffers = 0;
        public final long bytes = 0L;
        public final long bakes = 0L;
        public final long bakeNanos = 0L;
        public final long bakedVertices = 0L;
        public final long evicted = 0L;
        public final long invalidations = 0L;
        public final long releasedIdle = 0L;

        private Stats() {}
    }

    public static boolean enabled() {
        return false;
    }

    /** Bumps when cached buffers are dropped; constant while the cache is off. */
    public static long generation() {
        return 0L;
    }

    /** Frees a model's buffers; there are none. */
    public static void release(MeshModel model) {
    }

    /** Bakes a bone's buffers ahead of drawing; never done here. */
    public static boolean bakeAhead(MeshModel model, String bone, MeshLayer layer, PartSelector[] selectors) {
        return false;
    }

    /** Draws a bone from its cached buffer; false means not cached, so the caller draws it itself. */
    public static boolean drawBone(MeshModel model, String bone, MeshLayer layer, PartSelector selector,
                                   ResourceLocation texture, PoseStack pose, int light, int overlay,
                                   float r, float g, float b, float a) {
        return false;
    }

    public static Stats stats() {
        return EMPTY;
    }
}
