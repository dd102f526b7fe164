/*
 * Draws glass mesh parts with an atlas sprite through cached GPU geometry, so each part is built
 * once and then reused across frames. queue gathers each frame's draws into a main list and a
 * mirror list, skipping any part whose geometry is not ready yet. Vertex data is written on one
 * low-priority background thread, and the result is uploaded on the render thread within a time
 * budget per frame. onStage draws the main list after translucent blocks, and drawMirror draws the
 * mirror list. onRenderTick resets the per-frame state and, every five seconds, evicts cached
 * entries that are idle or no longer current.
 */
package com.ixrebex.vettura.client.render;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.camera.SpeedCamera;
import com.ixrebex.vettura.client.vehicle.VehicleMirrors;
import com.ixrebex.vextris.client.GpuGeometry;
import com.ixrebex.vextris.mesh.MeshPart;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class MovingGlass {
    /**
     * Tolerance for corner UVs outside 0..1, so a u of 1.0005 still fits but 1.002 does not.
     */
    private static final float UV_SLACK = 1.0e-3f;

    /**
     * Sixty seconds: an entry not queued for this long is evicted at the next sweep.
     */
    private static final long IDLE_NANOS = 60_000_000_000L;

    private static final GpuGeometry.Options OPTIONS = new GpuGeometry.Options().perDrawLight();

    private MovingGlass() {}

    /**
     * Checks, once per part, that every corner's UVs (values 3 and 4) lie within 0..1 plus the
     * slack, and caches the answer in FITS. The map has weak keys, so entries do not hold parts in
     * memory. A single corner out of range makes queue refuse the whole list.
     */
    private static boolean fits(MeshPart part) {
        Boolean known = FITS.get(part);
        if (known != null) {
            return known;
        }
        boolean fits = true;
        for (int i = 0; i < part.cornerCount() && fits; i++) {
            float u = part.value(i, 3);
            float v = part.value(i, 4);
            fits = u >= -UV_SLACK && u <= 1.0f + UV_SLACK
                    && v >= -UV_SLACK && v <= 1.0f + UV_SLACK;
        }
        FITS.put(part, fits);
        return fits;
    }

    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(run -> {
        Thread thread = new Thread(run, "Vettura glass writing");
        thread.setDaemon(true);

        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Two milliseconds of upload time per frame. The budget is checked before each upload, so the
     * last upload of a frame can run past it.
     */
    private static final long UPLOAD_NANOS = 2_000_000L;

    /**
     * Nanoseconds spent uploading in the current frame; onRenderTick resets it to zero.
     */
    private static long uploaded;

    /**
     * The mirrored flag is part of the key because mirrored geometry has the opposite winding, so
     * it needs its own vertex data.
     */
    private record Key(MeshPart part, TextureAtlasSprite sprite, boolean mirrored) {}

    /**
     * Per-key cache state. At most one of geometry and writing is normally set. empty marks a part
     * whose write failed, and such a part is never retried.
     */
    private static final class Baked {
        GpuGeometry geometry;

        CompletableFuture<GpuGeometry.Written> writing;

        boolean empty;

        /**
         * Centre of the part's bounds in part space, used to sort draws by depth.
         */
        float x;
        float y;
        float z;

        /**
         * nanoTime of the last queue call that used this entry, which the idle sweep compares
         * against.
         */
        long used;
    }

    private static final Map<Key, Baked> BAKED = new HashMap<>();

    private record Draw(Baked baked, Matrix4f pose, int light, float depth) {}

    private static final List<Draw> QUEUED = new ArrayList<>();

    private static final List<Draw> MIRROR = new ArrayList<>();

    private static final Map<MeshPart, Boolean> FITS = new WeakHashMap<>();

    /**
     * Scratch vector shared by all calls, so queue assumes a single render thread.
     */
    private static final Vector3f P = new Vector3f();
    private static long swept;

    /**
     * Returns the entry for the key and moves it one step along the path stale, then written, then
     * uploaded. A stale geometry is closed, a write is started if none is pending, and a finished
     * write is uploaded only if budget remains. The caller treats a null geometry as not drawable
     * this frame.
     */
    private static Baked baked(MeshPart part, TextureAtlasSprite sprite, boolean mirrored) {
        Key key = new Key(part, sprite, mirrored);
        Baked baked = BAKED.get(key);
        if (baked == null) {
            baked = new Baked();
            MeshPart.Bounds bounds = part.bounds();
            baked.x = (bounds.minX() + bounds.maxX()) / 2.0f;
            baked.y = (bounds.minY() + bounds.maxY()) / 2.0f;
            baked.z = (bounds.minZ() + bounds.maxZ()) / 2.0f;
            BAKED.put(key, baked);
        }
        if (baked.empty || (baked.geometry != null && baked.geometry.isCurrent())) {

            return baked;
        }
        if (baked.geometry != null) {
            baked.geometry.close();
            baked.geometry = null;
        }
        if (baked.writing == null) {
            write(baked, part, sprite, mirrored);
            return baked;
        }
        // Uploads wait for the background writer and are capped per frame.
        if (!baked.writing.isDone() || uploaded > UPLOAD_NANOS) {

            return baked;
        }
        GpuGeometry.Written written;
        try {
            // join rethrows a failure of the write task, wrapped in a RuntimeException. That
            // failure, like a null result, marks the part empty for good.
            written = baked.writing.join();
        } catch (RuntimeException wrong) {
            Vettura.LOGGER.warn("Vettura glass: writing a part's glass failed, not drawn", wrong);
            written = null;
        }
        baked.writing = null;
        if (written == null) {
            baked.empty = true;
            return baked;
        }
        long start = System.nanoTime();
        try {
            baked.geometry = GpuGeometry.upload(written, OPTIONS);
        } finally {
            // The written data is closed whether or not the upload succeeds, and the time spent is
            // still counted against the frame budget.
            written.close();
            uploaded += System.nanoTime() - start;
        }
        if (baked.geometry == null) {

            // A null upload result starts a fresh write, so the part is tried again on later
            // frames.
            write(baked, part, sprite, mirrored);
        }
        return baked;
    }

    /**
     * Starts the background write of a part's triangles into the sprite's UV range. The epoch is
     * read on the calling thread before the task is queued. Parts that are not closed also get a
     * reversed back side with negated normals.
     */
    private static void write(Baked baked, MeshPart part, TextureAtlasSprite sprite, boolean mirrored) {
        float u0 = sprite.getU0();
        float du = sprite.getU1() - u0;
        float v0 = sprite.getV0();
        float dv = sprite.getV1() - v0;
        boolean back = !part.closed();

        long epoch = GpuGeometry.epoch();
        baked.writing = CompletableFuture.supplyAsync(() -> GpuGeometry.write(VertexFormat.Mode.TRIANGLES,
                DefaultVertexFormat.BLOCK, epoch, out -> {
                    for (int face = 0; face < part.faceCount(); face++) {
                        int start = part.faceStart(face);
                        int size = part.faceSize(face);
                        // Splits each face into a fan of triangles around its first corner. A quad
                        // at start s gives (s, s+1, s+2) and (s, s+2, s+3). When mirrored, b and c
                        // are swapped, giving (s, s+2, s+1) and (s, s+3, s+2), which keeps the
                        // winding correct under a negative determinant.
                        for (int k = 0; k + 2 < size; k++) {
                            int a = start;
                            int b = start + k + (mirrored ? 2 : 1);
                            int c = start + k + (mirrored ? 1 : 2);
                            put(out, part, a, 1.0f, u0, du, v0, dv);
                            put(out, part, b, 1.0f, u0, du, v0, dv);
                            put(out, part, c, 1.0f, u0, du, v0, dv);
                            if (back) {
                                put(out, part, a, -1.0f, u0, du, v0, dv);
                                put(out, part, c, -1.0f, u0, du, v0, dv);
                                put(out, part, b, -1.0f, u0, du, v0, dv);
                            }
                        }
                    }
                }), WRITER);
    }

    /**
     * Writes one corner: values 0 to 2 are the position and 5 to 7 the normal, which side flips.
     * The colour is -1 and the light is 0. UVs are clamped to 0..1 and then mapped into the
     * sprite, so u = 0.5 lands at u0 + du / 2.
     */
    private static void put(VertexConsumer out, MeshPart part, int corner, float side,
                            float u0, float du, float v0, float dv) {
        out.addVertex(part.value(corner, 0), part.value(corner, 1), part.value(corner, 2), -1,
                u0 + du * Math.max(0.0f, Math.min(1.0f, part.value(corner, 3))),
                v0 + dv * Math.max(0.0f, Math.min(1.0f, part.value(corner, 4))),
                OverlayTexture.NO_OVERLAY, 0,
                side * part.value(corner, 5),
                side * part.value(corner, 6), side * part.value(corner, 7));
    }

    /**
     * Returns false only when some part's UVs do not fit, and then queues nothing. Every other
     * case returns true, including the cases where nothing is drawn.
     */
    public static boolean queue(java.util.List<MeshPart> parts, Matrix4f pose,
                                TextureAtlasSprite sprite, int light) {
        if (parts.isEmpty()) {
            return true;
        }
        for (MeshPart part : parts) {
            if (!fits(part)) {
                return false;
            }
        }
        if (ShaderCompat.activeShadowPass()) {
            return true;
        }
        // A determinant that is zero or not finite means the pose collapses the part, so it is
        // dropped. A negative determinant means the pose mirrors the part, which selects the
        // mirrored bake.
        float determinant = pose.determinant3x3();
        if (!Float.isFinite(determinant) || Math.abs(determinant) < 1.0e-12f) {
            return true;
        }

        // The pose is copied once and shared by every draw from this call, so the queued draws
        // keep this pose even if the matrix passed in changes later.
        Matrix4f at = new Matrix4f(pose);
        long now = System.nanoTime();
        boolean mirror = VehicleMirrors.rendering();
        if (mirror && VehicleMirrors.albedoPass()) {
            light = 0x00f000f0;
        }

        for (MeshPart part : parts) {
            Baked baked = baked(part, sprite, determinant < 0.0f);
            baked.used = now;
            if (baked.geometry == null) {

                continue;
            }
            // transformPosition writes into P and returns it, so middle must be read before the
            // next iteration.
            Vector3f middle = at.transformPosition(P.set(baked.x, baked.y, baked.z));
            if (mirror) {

                // Mirror draws sort by the negated squared distance, so the farthest part is drawn
                // first.
                MIRROR.add(new Draw(baked, at, light, -middle.lengthSquared()));
            } else {
                QUEUED.add(new Draw(baked, at, light, middle.z));
            }
        }
        return true;
    }

    public static void drawMirror() {
        if (MIRROR.isEmpty()) {
            return;
        }
        // Sorts the mirror draws farthest first, then draws them in one batch. The list is cleared
        // in finally, even if a draw throws.
        MIRROR.sort((a, b) -> Float.compare(a.depth(), b.depth()));
        RenderType type = RenderType.translucent();
        try (GpuGeometry.Batch batch = GpuGeometry.Batch.begin()) {
            for (Draw draw : MIRROR) {
                draw.baked().geometry.draw(type, draw.pose(), 1.0f, 1.0f, 1.0f, 1.0f,
                        OverlayTexture.NO_OVERLAY, draw.light());
            }
        } finally {
            MIRROR.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderTick(RenderFrameEvent.Pre event) {
        // The per-frame lists and the upload budget reset on every frame; the cache sweep below
        // runs at most every five seconds.
        QUEUED.clear();
        MIRROR.clear();
        uploaded = 0;
        long now = System.nanoTime();
        if (now - swept < 5_000_000_000L) {
            return;
        }
        swept = now;
        // Evicts entries that are idle past IDLE_NANOS or whose geometry is no longer current. A
        // pending write is closed only when it completes, because it cannot be cancelled
        // mid-write.
        BAKED.values().removeIf(baked -> {
            if (now - baked.used < IDLE_NANOS && (baked.geometry == null || baked.geometry.isCurrent())) {
                return false;
            }
            if (baked.geometry != null) {
                baked.geometry.close();
            }
            if (baked.writing != null) {
                baked.writing.thenAccept(written -> {
                    if (written != null) {
                        written.close();
                    }
                });
            }
            return true;
        });
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || QUEUED.isEmpty()) {
            return;
        }

        SpeedCamera.beforeGlass();
        // Sorted by transformed z, most negative first.
        QUEUED.sort((a, b) -> Float.compare(a.depth(), b.depth()));
        RenderType type = RenderType.translucent();
        try (GpuGeometry.Batch batch = GpuGeometry.Batch.begin()) {
            for (Draw draw : QUEUED) {
                draw.baked().geometry.draw(type, draw.pose(), 1.0f, 1.0f, 1.0f, 1.0f,
                        OverlayTexture.NO_OVERLAY, draw.light());
            }
        } finally {
            QUEUED.clear();
        }
    }
}
