/*
 * Each render-level stage event walks the client level's entities and picks pickup trucks within
 * range whose headlights or brake lamps are lit. It scales each truck's effect by a darkness
 * factor and emits either beam cones or tail-lamp ground pools into one shared HEADLIGHT_GLOW
 * buffer, which is flushed once at the end. Cones are rebuilt every frame as ring-by-side meshes
 * in the truck frame with per-vertex alpha. Ground pools come from a grid of ground samples cached
 * per truck id in POOLS; the samples are refreshed when the truck moves or the cache ages. All
 * vertices are camera-relative and drawn full bright.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.light.DynamicLights;
import com.ixrebex.vettura.client.render.ShaderCompat;
import com.ixrebex.vettura.client.render.VehicleRenderTypes;
import com.ixrebex.vettura.client.render.VertexNormals;
import com.ixrebex.vettura.vehicle.HeadlightBeam;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.physics.LevelVehicleWorld;
import com.ixrebex.vettura.vehicle.physics.VehicleWorld;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws translucent headlight beam cones and a red ground glow behind the tail lamps of nearby
 * trucks. Cones are drawn at {@code AFTER_BLOCK_ENTITIES}, the ground glow at
 * {@code AFTER_TRANSLUCENT_BLOCKS}; both fade in with darkness.
 */
@EventBusSubscriber(modid = "vettura", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public final class HeadlightFx {
    /**
     * Compared against squared distance, so the cut-off is 160 × 160 = 25600 squared blocks.
     */
    private static final double RANGE = 160.0;
    /** UV at the texture centre, used for the cone vertices. */
    private static final float MID_U = 0.5F;
    private static final float MID_V = 0.5F;
    /** Per-vertex alpha floor on the pool quads; weaker glow darkens the colour instead. */
    private static final float ALPHA_MIN = 0.11F;
    /**
     * RGB components in 0..255, passed straight to setColor; RED is scaled down per frame by
     * tailGlow when the glow is weak.
     */
    private static final int[] WHITE = {255, 238, 210};
    private static final int[] RED = {255, 36, 22};
    // Beam length and end radius for the low and high patterns.
    private static final double LOW_LENGTH = 9.0;
    private static final double LOW_RADIUS = 2.0;
    private static final double HIGH_LENGTH = 14.0;
    private static final double HIGH_RADIUS = 1.6;
    // Cone radius at the lamp face.
    private static final double LENS = 0.09;
    /**
     * Segments around the cone; the vertex arrays hold SIDES + 1 columns, so the last column
     * repeats angle 2π and closes the seam.
     */
    private static final int SIDES = 16;
    /**
     * Bands along the beam; RINGS + 1 vertex rings are built.
     */
    private static final int RINGS = 6;
    /**
     * Multiplied by dark squared, so a darkness of 0.5 gives 0.07 × 0.25 = 0.0175 before the rain
     * boost.
     */
    private static final float CONE_ALPHA = 0.07F;
    /** Extra cone strength at full rain. */
    private static final float RAIN_BOOST = 1.6F;
    /** Ground glow strength behind the tail lamps, stronger while braking; scaled by darkness. */
    private static final float TAIL_GROUND = 0.42F;
    private static final float BRAKE_GROUND = 0.75F;
    // Ground pool extent behind each tail lamp, in truck frame units.
    private static final double POOL_BACK = 0.9;
    /** Lateral half-extent. */
    private static final double POOL_ACROSS = 1.25;
    private static final double POOL_ALONG = 2.1;
    /** Lift above the ground against z-fighting. */
    private static final double GROUND_LIFT = 0.03;
    /** Lamp origin shift back from the layout position. */
    private static final double BEAM_BACK = 0.02;
    // Forward shift of the pool from the tail lamp position.
    private static final double POOL_IN = 0.04;
    /**
     * Samples per axis on each side, giving 8 × 8 cells per tail lamp.
     */
    private static final int POOL_GRID = 9;

    /** Per lamp: forward offset, lateral offset, height, in the truck frame. */
    private record Lamp(double f, double r, double y) {}
    /**
     * Mirrors one layout entry {forward, lateral, height} to both sides by negating the lateral
     * value, and shifts both lamps BEAM_BACK backward.
     */
    private static Lamp[] pair(double[] lamp) {
        return new Lamp[] {
                new Lamp(lamp[0] - BEAM_BACK, -lamp[1], lamp[2]),
                new Lamp(lamp[0] - BEAM_BACK, +lamp[1], lamp[2]),
        };
    }

    /**
     * Shared output holder that world.ground fills; its found and height fields are read right
     * after each call, before the next sample reuses it.
     */
    private static final VehicleWorld.Ground GROUND = new VehicleWorld.Ground();

    private HeadlightFx() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The two stages are exclusive, so one event draws only cones or only ground glow, never
        // both.
        boolean cones = event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES;
        boolean tails = event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
        // Returns early during a shader shadow pass as reported by ShaderCompat, and at every
        // other stage.
        if ((!cones && !tails) || ShaderCompat.activeShadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        Camera camera = event.getCamera();
        if (level == null) return;
        Vec3 cam = camera.getPosition();
        // Partial tick used to interpolate the truck pose between ticks.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // The buffer and the ground-query world are created lazily, so a frame with no lit truck
        // in reach touches neither, and endBatch runs only if the buffer was obtained.
        VertexConsumer out = null;
        LevelVehicleWorld world = null;
        PoseStack pose = event.getPoseStack();
        boolean perPixel = DynamicLights.perPixel();
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof PickupTruckEntity truck)) continue;
            if (truck.distanceToSqr(cam) > RANGE * RANGE) continue;
            boolean on = truck.headlights();
            boolean brake = truck.brakeLit();
            // A truck with only the brake lit passes this check but gets no cone below, because
            // `on` is false.
            if (!on && !brake) continue;
            float dark = dark(level, truck, pt);
            // Rain strengthens the cones.
            float cone = cones ? CONE_ALPHA * dark * dark * (1.0F + RAIN_BOOST * level.getRainLevel(pt)) : 0.0F;
            // No ground glow when dynamic lights run per pixel.
            float ground = tails && !perPixel ? (brake ? BRAKE_GROUND : TAIL_GROUND) * dark : 0.0F;
            // 0.004 of 255 is about one alpha step, so weaker effects would be invisible.
            if (cone <= 0.004F && ground <= 0.004F) continue;
            if (out == null) out = buffers.getBuffer(VehicleRenderTypes.HEADLIGHT_GLOW);
            // Taken from the event pose stack; positions sent with it are already relative to the
            // camera.
            Matrix4f matrix = pose.last().pose();
            Matrix3f normals = pose.last().normal();
            if (on && cone > 0.004F) {
                VehicleLayout.Lamps lamps = truck.layout().lamps;
                for (Lamp l : pair(lamps.low())) {
                    cone(out, matrix, normals, cam, truck, pt, l, HeadlightBeam.LOW, LOW_LENGTH, LOW_RADIUS, cone);
                }
                // High-beam cones are drawn in addition to the low ones, not instead of them.
                if (truck.highBeam()) {
                    for (Lamp l : pair(lamps.high())) {
                        cone(out, matrix, normals, cam, truck, pt, l, HeadlightBeam.HIGH, HIGH_LENGTH, HIGH_RADIUS, cone);
                    }
                }
            }
            if (ground > 0.004F) {
                // Built once per event on first need and shared by every truck's ground sampling.
                if (world == null) world = new LevelVehicleWorld(level, null);
                tailGlow(out, matrix, normals, cam, level, truck, pt, world, ground);
            }
        }
        // One flush per event covers every truck drawn above.
        if (out != null) buffers.endBatch(VehicleRenderTypes.HEADLIGHT_GLOW);
    }

    /** Darkness factor: near 0 in open daylight, 1 at night or without sky light. */
    private static float dark(ClientLevel level, PickupTruckEntity truck, float pt) {
        // Maps 0.2..1.0 onto 0..1; for example 0.6 gives day 0.5. With full sky light (15 → 1.0)
        // the result is 1 − 0.5 = 0.5, while under a roof with sky light 0 it is 1 whatever the
        // time.
        float day = Mth.clamp((level.getSkyDarken(pt) - 0.2F) / 0.8F, 0.0F, 1.0F);
        // Sky light at the truck lets covered places count as dark during the day.
        float sky = level.getBrightness(LightLayer.SKY,
                BlockPos.containing(truck.getX(), truck.getY() + 1.5, truck.getZ())) / 15.0F;
        return 1.0F - day * sky;
    }

    /** Cached ground samples per truck, reused while the truck's pose is unchanged. */
    private static final class Pool {
        final double[][][] x = new double[2][POOL_GRID][POOL_GRID];
        final double[][][] y = new double[2][POOL_GRID][POOL_GRID];
        final double[][][] z = new double[2][POOL_GRID][POOL_GRID];
        final boolean[][][] ground = new boolean[2][POOL_GRID][POOL_GRID];
        final double[] pose = new double[9]; // origin plus forward and up frame points: enough to detect motion
        long time = Long.MIN_VALUE;
    }
    /**
     * Keyed by entity id; emptied when the level changes or when it holds more than 32 entries.
     */
    private static final Map<Integer, Pool> POOLS = new HashMap<>();
    private static ClientLevel poolLevel;

    /** Shared scratch pose that pool fills and compares element by element against the cached copy. */
    private static final double[] POSE = new double[9];
    /** Fills {@code out} with the frame origin and the points one unit forward and one unit up. */
    private static void pose(PickupTruckEntity truck, float pt, double[] out) {
        Vec3 o = truck.framePoint(0, 0, 0, pt);
        Vec3 f = truck.framePoint(1, 0, 0, pt);
        Vec3 u = truck.framePoint(0, 0, 1, pt);
        out[0] = o.x; out[1] = o.y; out[2] = o.z;
        out[3] = f.x; out[4] = f.y; out[5] = f.z;
        out[6] = u.x; out[7] = u.y; out[8] = u.z;
    }

    private static Pool pool(ClientLevel level, PickupTruckEntity truck, float pt, LevelVehicleWorld world) {
        if (level != poolLevel || POOLS.size() > 32) {
            POOLS.clear();
            poolLevel = level;
        }
        Pool p = POOLS.computeIfAbsent(truck.getId(), id -> new Pool());
        pose(truck, pt, POSE);
        long now = level.getGameTime();
        // Reuse the samples for up to 20 ticks while the pose is unchanged.
        boolean same = now - p.time < 20;
        // Stays the same only while every one of the nine coordinates is within 1e-4 of the cache;
        // the loop stops at the first mismatch.
        int k = 0; while (k < 9 && same) { same = Math.abs(POSE[k] - p.pose[k]) < 1e-4; k++; }
        if (same) return p;
        // Stores the new pose and time before resampling, so the next frame compares against them.
        System.arraycopy(POSE, 0, p.pose, 0, 9);
        p.time = now;
        int n = POOL_GRID;
        // Ground is searched from one block above to two blocks below the truck.
        double base = truck.getY();
        for (int s = 0; s < 2; s++) {
            int side = s == 0 ? -1 : 1;
            for (int i = 0; i < n; i++) {
                // b runs from −1 to 1 across the rows (i = 0 → −1, i = 4 → 0, i = 8 → 1). With f =
                // tail + 0.04 − 0.9 − 2.1b, row 0 sits at tail + 1.24 and row 8 at tail − 2.96.
                double b = -1.0 + 2.0 * i / (n - 1);
                double f = truck.layout().lamps.tail()[0] + POOL_IN - POOL_BACK - b * POOL_ALONG;
                for (int j = 0; j < n; j++) {
                    double sa = -1.0 + 2.0 * j / (n - 1);
                    // Centres the row on the lamp's lateral position and spans ±1.25 across it.
                    double r = side * truck.layout().lamps.tail()[1] + sa * POOL_ACROSS;
                    Vec3 at = truck.framePoint(f, r, 0, pt);
                    // A sample counts as grounded only when the query returns true and also
                    // reports found.
                    boolean hit = world.ground(at.x, at.z, at.y, base + 1.0, base - 2.0, GROUND) && GROUND.found;
                    p.x[s][i][j] = at.x;
                    // Ungrounded samples keep the frame height, but poolVertex later gives them
                    // zero alpha.
                    p.y[s][i][j] = (hit ? GROUND.height : at.y) + GROUND_LIFT;
                    p.z[s][i][j] = at.z;
                    p.ground[s][i][j] = hit;
                }
            }
        }
        return p;
    }

    private static void tailGlow(VertexConsumer out, Matrix4f matrix, Matrix3f normals, Vec3 cam,
                                 ClientLevel level, PickupTruckEntity truck, float pt, LevelVehicleWorld world, float strength) {
        int n = POOL_GRID;
        Pool p = pool(level, truck, pt, world);
        // Alpha keeps a floor; below it the colour is darkened instead.
        int alpha = Mth.clamp(Math.round(255F * Math.max(strength, ALPHA_MIN)), 0, 255);
        float shade = Math.min(1.0F, strength / ALPHA_MIN);
        // A new array is made when dimming, so the shared RED constant is never changed.
        int[] red = shade >= 1.0F ? RED : new int[] {Math.round(RED[0] * shade), Math.round(RED[1] * shade), Math.round(RED[2] * shade)};
        for (int s = 0; s < 2; s++) {
            boolean[][] g = p.ground[s];
            for (int i = 0; i < n - 1; i++) {
                for (int j = 0; j < n - 1; j++) {
                    // Only quads with at least one grounded corner are drawn.
                    if (!g[i][j] && !g[i][j + 1] && !g[i + 1][j] && !g[i + 1][j + 1]) continue;
                    // Corners are emitted in order around the cell: (i,j), (i,j+1), (i+1,j+1),
                    // (i+1,j).
                    poolVertex(out, matrix, normals, cam, p, s, i, j, red, alpha);
                    poolVertex(out, matrix, normals, cam, p, s, i, j + 1, red, alpha);
                    poolVertex(out, matrix, normals, cam, p, s, i + 1, j + 1, red, alpha);
                    poolVertex(out, matrix, normals, cam, p, s, i + 1, j, red, alpha);
                }
            }
        }
    }

    /** One pool vertex; u,v run 0..1 across the grid, ungrounded samples are transparent. */
    private static void poolVertex(VertexConsumer out, Matrix4f matrix, Matrix3f normals, Vec3 cam,
                                   Pool p, int s, int i, int j, int[] red, int alpha) {
        // u comes from the column and v from the row, so j = 4 gives u = 0.5. Zero alpha on
        // ungrounded corners makes edge cells fade out toward off-ground samples.
        vertex(out, matrix, normals, p.x[s][i][j] - cam.x, p.y[s][i][j] - cam.y, p.z[s][i][j] - cam.z,
                red, p.ground[s][i][j] ? alpha : 0, (float) (j / (double) (POOL_GRID - 1)), (float) (i / (double) (POOL_GRID - 1)));
    }

    private static void cone(VertexConsumer out, Matrix4f matrix, Matrix3f normals, Vec3 cam,
                             PickupTruckEntity truck, float pt, Lamp lamp, HeadlightBeam.Pattern p,
                             double length, double radius, float strength) {
        // The +0.04 outweighs the BEAM_BACK shift in pair, so the cone starts 0.02 ahead of the
        // layout position.
        Vec3 o = truck.framePoint(lamp.f() + 0.04, lamp.r(), lamp.y(), pt);
        // The beam tilts down by the pattern's aim plus 1.5 degrees; the negative third component
        // points below the truck's horizontal.
        double down = Math.toRadians(p.aimDown() + 1.5);
        // Splays 2 degrees toward the lamp's own side; a lamp with zero lateral offset gets no
        // splay.
        double splay = Math.signum(lamp.r()) * Math.toRadians(2.0);
        Vec3 axis = truck.frameDirection(
                Math.cos(down) * Math.cos(splay),
                Math.cos(down) * Math.sin(splay),
                -Math.sin(down),
                pt).normalize();
        // side and up form a basis perpendicular to the axis; when the axis is nearly vertical the
        // cross product vanishes, and world x stands in for it.
        Vec3 side = axis.cross(new Vec3(0, 1, 0));
        if (side.lengthSqr() < 1.0E-6) {
            side = new Vec3(1, 0, 0);
        }
        side = side.normalize();
        Vec3 up = side.cross(axis).normalize();
        // The cone widens linearly from LENS at the lamp to radius at its full length.
        double slope = (radius - LENS) / length;
        double[][] px = new double[RINGS + 1][SIDES + 1];
        double[][] py = new double[RINGS + 1][SIDES + 1];
        double[][] pz = new double[RINGS + 1][SIDES + 1];
        int[][] a = new int[RINGS + 1][SIDES + 1];
        // Rings are spaced more tightly near the lamp.
        double expandPower = 0.7;
        double hotspotWeight = 0.3;
        double expandAt = 0.6; // distance over which the beam fades in from the lamp
        for (int i = 0; i <= RINGS; i++) {
            double t = i / (double) RINGS;
            // At t = 1 this reaches the full length; at t = 0.5 it gives 0.325 × length, which is
            // 2.925 for the low beam.
            double along = length * t * t * expandPower + length * t * hotspotWeight;
            double rad = LENS + slope * along;
            // Zero at the lamp (along = 0) and at the tip (along = length), so the first and last
            // rings are transparent. At low-beam t = 0.5 the fade is 0.675² × 1 ≈ 0.456.
            double fade = Math.pow(1.0 - along / length, 2.0) * Math.min(1.0, along / expandAt);
            for (int j = 0; j <= SIDES; j++) {
                double ang = Math.PI * 2.0 * j / (double) SIDES;
                double cs = Math.cos(ang);
                double sn = Math.sin(ang);
                double nx = side.x() * cs + up.x() * sn;
                double ny = side.y() * cs + up.y() * sn;
                double nz = side.z() * cs + up.z() * sn;
                double x = o.x + axis.x() * along + nx * rad;
                double y = o.y + axis.y() * along + ny * rad;
                double z = o.z + axis.z() * along + nz * rad;
                // Alpha follows how squarely the cone wall faces the camera; the wall normal is
                // (n - slope * axis).
                double sx = nx - axis.x() * slope;
                double sy = ny - axis.y() * slope;
                double sz = nz - axis.z() * slope;
                double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
                double vx = cam.x - x;
                double vy = cam.y - y;
                double vz = cam.z - z;
                // The tiny addend keeps the division finite when the camera sits on a vertex.
                double vl = Math.sqrt(vx * vx + vy * vy + vz * vz) + 1.0E-6;
                // The absolute cosine between the wall normal and the view direction: 1 when the
                // wall is seen face-on, near 0 along the silhouette.
                double face = Math.abs((sx * vx + sy * vy + sz * vz) / (sl * vl));
                px[i][j] = x - cam.x;
                py[i][j] = y - cam.y;
                pz[i][j] = z - cam.z;
                // Example: strength 0.07, fade 0.456 and face 1 give round(255 × 0.0319) = 8.
                a[i][j] = Mth.clamp((int) Math.round(255F * strength * fade * Math.pow(face, 1.5)), 0, 255);
            }
        }
        for (int i = 0; i < RINGS; i++) {
            for (int j = 0; j < SIDES; j++) {
                // Fully transparent cells are skipped; cells with any visible corner are drawn
                // whole.
                if (a[i][j] + a[i][j + 1] + a[i + 1][j] + a[i + 1][j + 1] == 0) continue;
                vertex(out, matrix, normals, px[i][j], py[i][j], pz[i][j], WHITE, a[i][j]);
                vertex(out, matrix, normals, px[i + 1][j], py[i + 1][j], pz[i + 1][j], WHITE, a[i + 1][j]);
                vertex(out, matrix, normals, px[i + 1][j + 1], py[i + 1][j + 1], pz[i + 1][j + 1], WHITE, a[i + 1][j + 1]);
                vertex(out, matrix, normals, px[i][j + 1], py[i][j + 1], pz[i][j + 1], WHITE, a[i][j + 1]);
            }
        }
    }

    /**
     * Cone vertices all sample the texture centre.
     */
    private static void vertex(VertexConsumer out, Matrix4f matrix, Matrix3f normals, double x, double y,
                               double z, int[] c, int alpha) {
        vertex(out, matrix, normals, x, y, z, c, alpha, MID_U, MID_V);
    }

    private static void vertex(VertexConsumer out, Matrix4f matrix, Matrix3f normals, double x, double y,
                               double z, int[] c, int alpha, float u, float v) {
        // A fixed up normal, no overlay and full-bright light keep world lighting from shading the
        // glow.
        VertexNormals.put(
                out.addVertex(matrix, (float) x, (float) y, (float) z)
                        .setColor(c[0], c[1], c[2], alpha).setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LightTexture.FULL_BRIGHT),
                normals, 0, 1, 0);
    }
}
