/*
 * Simulates and draws rain splash particles in a disc around the camera. tick advances every live
 * particle, drops expired ones, then fires random landing attempts that land() turns into crowns,
 * water ripples, truck-borne crowns and droplets, each stamped with the light sampled above its
 * column. sprayDrop and sprayMist let outside code add streaking drops and mist puffs to the same
 * list under the shared MAX cap. render interpolates each particle between its previous and
 * current tick positions, fades it near the disc edge, and writes quads straight into the static
 * FAST buffer, which is reset and turned into one mesh per frame. Particles riding a truck keep
 * truck-local coordinates and are removed together with the truck.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.client.render.FastVertices;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Rain splash particles around the camera: impact crowns where drops land,
 * ripples on water, droplets thrown off a crown, and the spray drops and mist
 * puffs that callers emit. Everything is drawn in one batched quad mesh.
 */
final class RainSplashes {

    /** Landing attempts per block of area per tick at full rain. */
    private static final double DENSITY = 0.26;
    /** Splashes spawn within this horizontal distance of the camera. */
    private static final double RADIUS = 40;
    /** Splashes fade out between this distance and {@link #RADIUS}. */
    private static final double FADE = RADIUS - 10;
    /** Within this distance a landing resolves the exact ground and throws droplets. */
    private static final double NEAR = 12;
    /** Column tops farther than this above or below the camera get no splash. */
    private static final double REACH = 10;
    /** Hard cap on live particles. */
    private static final int MAX = 9000;
    /** A crown spawns this far above the surface it landed on. */
    private static final double LIFT = 0.015;
    /** Width of one frame in the splash atlas. */
    private static final float CELL = 1.0f / 5.0f;
    /** Per-tick gravity on spray drops. */
    private static final double SPRAY_GRAVITY = 0.0245;
    /** Seconds of travel one spray streak represents. */
    private static final double STREAK_TIME = 0.03;
    /** Longest spray streak drawn. */
    private static final double STREAK_MAX = 0.15;

    /**
     * Kinds:
     * 0 - impact crown.
     * 1 - ripple on a water surface.
     * 2 - droplet thrown off a landing, falling under gravity.
     * 3 - spray drop, drawn as a streak along its motion.
     * 4 - mist puff, a rolling camera-facing quad that grows as it fades.
     */
    private static final class Splash {
        /**
         * World position, or truck-local when on is set.
         */
        double x, y, z;
        /**
         * Velocity in blocks per tick; only kinds 2 to 4 move, so crowns and ripples keep zero.
         */
        double vx, vy, vz;
        double ox, oy, oz; // previous tick, lerped at render
        /**
         * age counts ticks from zero; the particle is removed on the tick age reaches life, and
         * render uses age over life as its 0-to-1 progress t.
         */
        int age, life;
        /** The truck this particle rides, or null; its position is then truck-local. */
        PickupTruckEntity on;
        /**
         * add() copies spawnLight here; spray callers overwrite it with their own value.
         */
        int light; // packed light
        byte kind;
        /**
         * Only crowns set it, to 0 or 1.
         */
        byte cell; // splash frame in the atlas
        /**
         * Base half-size in blocks; each kind scales it differently in render.
         */
        float size;
        /**
         * drag multiplies velocity each tick for spray and mist; alpha is the peak opacity of a
         * mist puff.
         */
        float drag, alpha;
        /** Mist only: roll angle. */
        float roll;
        /** Lowest y for spray and mist. */
        double floor;
    }

    /**
     * All live particles of every kind; add() appends and tick() removes, so list order is spawn
     * order and also draw order.
     */
    private final List<Splash> live = new ArrayList<>();
    /** The trucks near the camera this tick. */
    private List<RainTrucks.Frame> trucks = List.of();
    /** Reused cursor for block lookups. */
    private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

    void clear() {
        live.clear();
    }

    boolean isEmpty() {
        return live.isEmpty();
    }

    /**
     * Runs once per client tick: it first steps motion and expiry, then, only while rain is
     * positive, refreshes the truck list and spawns landings. Motion must come first so ox, oy and
     * oz hold last tick's position for render to lerp from.
     */
    void tick(ClientLevel level, RainColumns columns, Vec3 cam, float rain) {
        for (Splash s : live) {
            s.ox = s.x;
            s.oy = s.y;
            s.oz = s.z;
            s.age++;
            if (s.kind == 2) {
                // Droplets get gravity of 0.035 per tick and lose 6% of horizontal speed each
                // tick; vertical speed is not damped.
                s.vy -= 0.035;
                s.x += s.vx;
                s.y += s.vy;
                s.z += s.vz;
                s.vx *= 0.94;
                s.vz *= 0.94;
            } else if (s.kind == 3) {
                s.vy -= SPRAY_GRAVITY;
                s.x += s.vx;
                s.y += s.vy;
                s.z += s.vz;
                s.vx *= s.drag;
                s.vy *= s.drag;
                s.vz *= s.drag;
                // a drop that falls below its floor dies
                if (s.y < s.floor) {
                    s.age = s.life;
                }
            } else if (s.kind == 4) {
                s.x += s.vx;
                s.y += s.vy;
                s.z += s.vz;
                s.vx *= s.drag;
                // After drag, mist takes a small 0.0004 downward pull, so a still puff settles
                // onto its floor.
                s.vy = s.vy * s.drag - 0.0004;
                s.vz *= s.drag;
                // mist rests on its floor instead of sinking through it
                if (s.y < s.floor) {
                    s.y = s.floor;
                    s.vy = 0;
                }
            }
        }
        // && binds tighter than ||, so a particle goes when it has expired or when it rides a
        // truck that has been removed.
        live.removeIf(s -> s.age >= s.life || s.on != null && s.on.isRemoved());

        // With no rain, nothing spawns and landed keeps the previous counts, since the reset below
        // is skipped.
        if (rain <= 0) return;
        // Truck frames at partial tick 1, cached in trucks for landOnTruck during this tick's
        // landings.
        trucks = RainTrucks.near(level, cam, 46.0, 8, 1f);
        var settings = Minecraft.getInstance().options.particles().get();
        // MINIMAL gives 0.2, DECREASED 0.5, otherwise 1, and it is halved again without fancy
        // graphics, so the lowest share is 0.1.
        float share = settings == ParticleStatus.MINIMAL ? 0.2f
            : settings == ParticleStatus.DECREASED ? 0.5f : 1f;
        if (!Minecraft.useFancyGraphics()) share *= 0.5f;
        // attempts over the whole disc around the camera
        int n = (int) Math.round(DENSITY * Math.PI * RADIUS * RADIUS * rain * rain * share);
        var r = level.random;
        landed[4] = landed[3] = landed[2] = landed[1] = landed[0] = 0;
        int camY = Mth.floor(cam.y);
        // The loop also stops as soon as MAX particles are live.
        for (int i = 0; i < n && live.size() < MAX; i++) {
            // uniform over the disc
            double d = RADIUS * Math.sqrt(r.nextDouble());
            double a = r.nextDouble() * Math.PI * 2;
            double x = cam.x + Math.cos(a) * d, z = cam.z + Math.sin(a) * d;
            int bx = Mth.floor(x), bz = Mth.floor(z);
            double top = columns.top(bx, bz);
            // Columns with no known top, or whose top is more than REACH from the camera's block
            // y, are skipped; with the camera at y 70 only tops from 60 to 80 qualify.
            if (Double.isNaN(top) || top > camY + REACH || top < camY - REACH) continue;
            // Columns that columns.crown reports true for get no landing either.
            if (columns.crown(bx, bz)) continue;
            // Landings closer than NEAR pass NaN so land() resolves the exact ground; farther ones
            // reuse the column top.
            land(level, r, x, z, d < NEAR ? Double.NaN : top);
        }
    }

    /** Per-tick landing counts: road, smooth, other ground, water, truck. */
    final int[] landed = new int[5];

    /**
     * 3.6 squared is the 12.96 horizontal gate used by landOnTruck and insideTruck.
     */
    private static final double REACH_TRUCK = 3.6;

    /**
     * Lands one drop at x/z. A NaN {@code columnTop} marks a near drop, which
     * resolves the exact ground; a far drop lands on the column top.
     */
    private void land(ClientLevel level, RandomSource r, double x, double z,
                      double columnTop) {
        boolean near = Double.isNaN(columnTop);
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // Heightmap top of the column; the block at h - 1 is the one whose state and fluid are
        // checked below.
        int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // light above the landing column, stamped onto every particle spawned from here
        spawnLight = LevelRenderer.getLightColor(level, at.set(bx, h, bz));
        BlockPos.MutableBlockPos p = at.set(bx, h - 1, bz);
        BlockState state = level.getBlockState(p);
        FluidState fluid = level.getFluidState(p);
        double ground = near ? RainGround.surface(level, x, z, h) : columnTop;
        // Far drops always count and splash as kind 2, other ground; RainGround.source is
        // consulted only for near drops, after RainGround.surface has run for this column.
        int kind = !near ? 2 : switch (RainGround.source()) {
            case ROAD -> 0;
            case SMOOTH -> 1;
            default -> 2;
        };
        // Trucks are tried first, so a drop taken by a truck never reaches the block checks below;
        // landOnTruck itself declines when the ground is higher.
        if (landOnTruck(r, x, z, h, ground, near)) return;
        // Leaves, fire and lava swallow the drop: nothing spawns and no count rises.
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.FIRE)
            || fluid.is(FluidTags.LAVA)) {
            return;
        }
        // Water wins when its surface is at or above the ground, or when no ground was resolved; a
        // water block at y 62 with fluid height 0.9 gives surface 62.9.
        if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
            double surface = p.getY() + fluid.getHeight(level, p);
            if (Double.isNaN(ground) || surface >= ground) {
                landed[3]++;
                // Ripples sit 0.012 above the surface and last 14 to 19 ticks; near ones throw a
                // half-strength droplet half the time.
                Splash s = add(1, x, surface + 0.012, z, 14 + r.nextInt(6));
                s.size = 0.16f + r.nextFloat() * 0.10f;
                if (near && r.nextFloat() < 0.5f) {
                    droplet(r, x, surface, z, 0.5);
                }
                return;
            }
        }
        double water = Double.NaN;
        if (!Double.isNaN(water)
            && (Double.isNaN(ground) || water >= ground - 0.01)) {
            landed[3]++;
            Splash s = add(1, x, water + 0.012, z, 14 + r.nextInt(6));
            s.size = 0.16f + r.nextFloat() * 0.10f;
            if (near && r.nextFloat() < 0.5f) {
                droplet(r, x, water, z, 0.5);
            }
            return;
        }
        if (Double.isNaN(ground)) return; // no surface it can hold
        // kind doubles as the landed index: 0 road, 1 smooth, 2 other ground.
        landed[kind]++;
        crown(r, x, ground, z, near);
    }

    /** Spawn a spray drop with fixed kinematics (emission lives with the caller). */
    void sprayDrop(double x, double y, double z, double vx, double vy, double vz, float size,
                   float drag, double floor, int life, int light) {
        // Skips silently at the cap; the caller's light replaces spawnLight.
        if (live.size() >= MAX) return;
        Splash s = add(3, x, y, z, life);
        s.vx = vx;
        s.vy = vy;
        s.vz = vz;
        s.size = size;
        s.drag = drag;
        s.floor = floor;
        s.light = light;
    }

    /** Spawn a mist puff (kind 4) that drifts with fixed drag and rests on {@code floor}. */
    void sprayMist(double x, double y, double z, double vx, double vy, double vz,
                   float size, float alpha, float roll, double floor, int life, int light) {
        // Same cap as sprayDrop.
        if (live.size() >= MAX) return;
        Splash s = add(4, x, y, z, life);
        s.vx = vx;
        s.vy = vy;
        s.vz = vz;
        s.size = size;
        s.alpha = alpha;
        s.roll = roll;
        // Fixed drag keeps 90% of the velocity each tick.
        s.drag = 0.9f;
        s.floor = floor;
        s.light = light;
    }

    /** Live particle counts by kind. */
    int[] counts() {
        // Indexed by kind, which add() only ever receives as 0 to 4.
        int[] c = new int[5];
        for (Splash s : live) c[s.kind]++;
        return c;
    }

    /**
     * Lands the drop on the closest hit among nearby trucks, unless the
     * ground answers higher. Returns whether a truck took it.
     */
    private boolean landOnTruck(RandomSource r, double x, double z, int h,
                                      double ground, boolean near) {
        if (trucks.isEmpty()) return false;
        // Rays start 3 blocks above the column's heightmap top and may fall up to 8.0, as passed
        // to RainTrucks.fall.
        double from = h + 3;
        double best = Double.NaN;
        RainTrucks.Frame on = null;
        for (var t : trucks) {
            double dx = x - t.o.x, dz = z - t.o.z;
            // Trucks whose origin is more than 3.6 blocks away horizontally are not tested.
            if (dx * dx + dz * dz > 12.96) continue;
            double fall = RainTrucks.fall(t, x, from, z, 8.0);
            // !(fall >= best) is true while best is still NaN and afterwards only for a shorter
            // fall, so the highest hit wins.
            if (!Double.isNaN(fall) && !(fall >= best)) {
                best = fall;
                on = t;
            }
        }
        if (on == null) return false;
        double y = from - best;
        // The hit must be no lower than half a block under h and strictly above any resolved
        // ground: h 64, from 67 and fall 1.8 give y 65.2, which beats ground at 64.0.
        if (y < h - 0.5 || !Double.isNaN(ground) && y <= ground) return false;
        landed[4]++;
        double[] p = on.local(x, y, z);
        // The local triple goes in as x = p[0], y = p[2], z = p[1]; render hands s.x, s.z, s.y
        // back to framePoint in that same order, so both places must change together.
        crown(r, on.truck, p[0], p[2], p[1], near);
        return true;
    }

    private void crown(RandomSource r, double x, double y, double z, boolean near) {
        crown(r, null, x, y, z, near);
    }

    private void crown(RandomSource r, PickupTruckEntity on, double x, double y, double z,
                       boolean near) {
        // Crowns live 3 or 4 ticks and sit LIFT above the hit point.
        Splash s = add(0, x, y + LIFT, z, 3 + r.nextInt(2));
        s.on = on;
        s.cell = (byte) r.nextInt(2);
        s.size = 0.055f + r.nextFloat() * 0.04f;
        // only near landings throw droplets
        int drops = near ? r.nextInt(3) + (r.nextFloat() < 0.5f ? 1 : 0) : 0;
        for (int k = 0; k < drops; k++) {
            Splash d = droplet(r, x, y, z, 1.0);
            // droplet returns null at the cap; the ones created take the truck so they are removed
            // along with it.
            if (d != null) d.on = on;
        }
    }

    /** Launch one drop off a surface, fanned outward, falling under gravity. */
    private Splash droplet(RandomSource r, double x, double y, double z, double strength) {
        if (live.size() >= MAX) return null;
        Splash s = add(2, x, y + 0.01, z, 6 + r.nextInt(5));
        double a = r.nextDouble() * Math.PI * 2;
        // Horizontal speed is 0.008 to 0.028 per tick at full strength, fanned over a random
        // angle, with an upward kick of 0.03 to 0.08; strength 0.5 halves both.
        double out = (0.008 + r.nextDouble() * 0.020) * strength;
        s.vx = Math.cos(a) * out;
        s.vz = Math.sin(a) * out;
        s.vy = (0.03 + r.nextDouble() * 0.05) * strength; // kick up, then gravity
        s.size = 0.008f + r.nextFloat() * 0.006f;
        return s;
    }

    /** Packed light given to newly added particles, sampled in land(). */
    private int spawnLight = 0xF000F0;
    /** Particles skipped this frame for being inside a truck. */
    int culled;
    /**
     * Written at the start of each render; only the packed normal built from them reaches the
     * vertices.
     */
    private static float nx, ny = 1.0f, nz; // view-space up for this frame
    /**
     * Static buffer shared by every instance; render resets it at the start and builds the mesh
     * from it at the end, so only one render may fill it at a time.
     */
    private static final FastVertices FAST = new FastVertices(262144);

    /**
     * Previous position starts equal to the current one so the first frame has nothing to lerp
     * across, and the light is spawnLight as it stands at this moment.
     */
    private Splash add(int kind, double x, double y, double z, int life) {
        Splash s = new Splash();
        s.kind = (byte) kind;
        s.ox = s.x = x;
        s.oy = s.y = y;
        s.oz = s.z = z;
        s.life = life;
        s.light = spawnLight;
        live.add(s);
        return s;
    }

    /**
     * Fills FAST with one quad per visible particle in camera-relative coordinates, then draws
     * them as a single QUADS mesh.
     */
    void render(ClientLevel level, Camera camera, float pt, Matrix3f view) {
        if (live.isEmpty()) return;
        var cam = camera.getPosition();
        VertexConsumer out = null;
        int drawn = 0;
        var m = new PoseStack().last().pose();
        var left = camera.getLeftVector();
        var up = camera.getUpVector();
        // World up carried into view space by view, then packed once into normal for every vertex
        // of this frame.
        var n = view.transform(new Vector3f(0, 1, 0));
        nx = n.x();
        ny = n.y();
        nz = n.z();
        normal = FastVertices.normal(nx, ny, nz);
        FAST.reset();
        // Truck poses at this frame's partial tick, used only to hide ground splashes inside a
        // body.
        var frames = RainTrucks.near(level, cam, 46.0, 8, pt);
        culled = 0;
        for (var s : live) {
            double px, py, pz;
            // Truck riders are mapped from lerped local coordinates to the world through
            // framePoint and are never culled by insideTruck.
            if (s.on != null) {
                var w = s.on.framePoint(Mth.lerp(pt, s.ox, s.x),
                    Mth.lerp(pt, s.oz, s.z), Mth.lerp(pt, s.oy, s.y), pt);
                px = w.x - cam.x;
                py = w.y - cam.y;
                pz = w.z - cam.z;
            } else {
                double wx = Mth.lerp(pt, s.ox, s.x);
                double wy = Mth.lerp(pt, s.oy, s.y);
                double wz = Mth.lerp(pt, s.oz, s.z);
                // ground splashes inside a truck body are hidden
                if (s.kind < 3 && insideTruck(frames, wx, wy, wz)) {
                    culled++;
                    continue;
                }
                px = wx - cam.x;
                py = wy - cam.y;
                pz = wz - cam.z;
            }
            // Sphere cull at 42 blocks, two past the horizontal RADIUS.
            if (px * px + py * py + pz * pz > 42.0 * 42) continue;
            // With life 4, age 2 and pt 0.5, t = 0.625.
            float t = Mth.clamp((s.age + pt) / s.life, 0f, 1f);
            // smooth fade over the outer ten blocks
            float k = (float) Mth.clamp((RADIUS - Math.sqrt(px * px + pz * pz)) / 10, 0, 1);
            // Smoothstep of horizontal distance: at 35 blocks k = 0.5 and far = 0.5; at 30 or
            // closer far is 1, at 40 it is 0, matching FADE.
            float far = k * k * (3 - 2 * k);
            int light = s.light;

            switch (s.kind) {
                case 0 -> {
                    // The crown's bottom edge spans the point along the camera's left, extruded
                    // along camera up with its y clamped non-negative so it never hangs downward;
                    // it grows from 0.65 to 1.2 times size while alpha falls as 1 minus t squared.
                    float growth = 0.65f + 0.55f * t;
                    float ca = 0.75f * (1f - t * t) * far;
                    float hw = s.size * growth;
                    float h = 2 * s.size * growth;
                    float rx = left.x() * hw, ry = left.y() * hw, rz = left.z() * hw;
                    // Cell 0 takes u 0 to 0.2 and cell 1 takes 0.2 to 0.4, with full v.
                    float u0 = s.cell * CELL, u1 = u0 + CELL;
                    quad(out, m, (float) px + rx, (float) py + ry, (float) pz + rz,
                        (float) px - rx, (float) py - ry, (float) pz - rz,
                        up.x() * h, Math.max(0f, up.y()) * h, up.z() * h, u0, u1, 0f, 1f, ca, light);
                }
                case 1 -> {
                    // A ripple is a flat horizontal square whose half-width eases out from 0.15 to
                    // 1 times size while alpha falls linearly.
                    float rad = s.size * (0.15f + 0.85f * (1f - (1f - t) * (1f - t)));
                    float ca = 0.55f * (1f - t) * far;
                    float x = (float) px, y = (float) py, z = (float) pz;
                    vertex(out, m, x - rad, y, z - rad, 0.4f, 0f, ca, light);
                    vertex(out, m, x - rad, y, z + rad, 0.4f, 1f, ca, light);
                    vertex(out, m, x + rad, y, z + rad, 0.6f, 1f, ca, light);
                    vertex(out, m, x + rad, y, z - rad, 0.6f, 0f, ca, light);
                }
                case 3 -> {
                    // a streak along the drop's motion, widened across the view direction
                    float ca = 0.7f * (1f - t * t * t) * far;
                    // Direction comes from the last tick's step. Length covers STREAK_TIME seconds
                    // at 20 ticks per second: a step of 0.2 blocks gives 0.12, capped at
                    // STREAK_MAX and never shorter than twice size.
                    double ddx = s.x - s.ox, ddy = s.y - s.oy, ddz = s.z - s.oz;
                    double speed = Math.sqrt(ddx * ddx + ddy * ddy + ddz * ddz);
                    double lm = Math.max(s.size * 2.0, Math.min(STREAK_MAX, speed * 20 * STREAK_TIME));
                    // A nearly still drop is drawn as a vertical streak hanging below its point.
                    if (speed < 1e-5) {
                        ddx = 0;
                        ddy = 1;
                        ddz = 0;
                        speed = 1;
                    }
                    float ux = (float) (ddx / speed), uy = (float) (ddy / speed), uz = (float) (ddz / speed);
                    // Cross product of the motion and the camera-to-drop vector, so the width lies
                    // across both; sk scales it to half-width size. When the drop moves along the
                    // view ray the product vanishes and the camera's left is used.
                    float sx = uy * (float) pz - uz * (float) py;
                    float sy = uz * (float) px - ux * (float) pz;
                    float sz = ux * (float) py - uy * (float) px;
                    float sl = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
                    if (sl < 1e-6f) {
                        sx = left.x();
                        sy = left.y();
                        sz = left.z();
                        sl = 1;
                    }
                    float sk = s.size / sl;
                    float x = (float) px, y = (float) py, z = (float) pz;
                    float len = (float) lm;
                    float lwx = sx * sk, lwy = sy * sk, lwz = sz * sk;
                    float bx = x - ux * len, by = y - uy * len, bz = z - uz * len;
                    vertex(out, m, x + lwx, y + lwy, z + lwz, 0.6f, 0f, ca, light);
                    vertex(out, m, bx + lwx, by + lwy, bz + lwz, 0.6f, 1f, ca, light);
                    vertex(out, m, bx - lwx, by - lwy, bz - lwz, 0.8f, 1f, ca, light);
                    vertex(out, m, x - lwx, y - lwy, z - lwz, 0.8f, 0f, ca, light);
                }
                case 4 -> {
                    // Mist fades in over the first eighth of its life, then out as (1 - t)
                    // squared: at t 0.5 it shows 0.25 of alpha. Its radius grows to 4.5 times size
                    // and it rolls 0.6 radians over its life.
                    float ca = s.alpha * Math.min(1f, t * 8) * (1f - t) * (1f - t) * far;
                    float spread = 1f - (1f - t) * (1f - t);
                    float ra = s.size * (1f + 3.5f * spread), rl = s.roll + t * 0.6f;
                    float rx = left.x() * ra, ry = left.y() * ra, rz = left.z() * ra;
                    float ux = up.x() * ra, uy = up.y() * ra, uz = up.z() * ra;
                    float cs = net.minecraft.util.Mth.cos(rl), sn = net.minecraft.util.Mth.sin(rl);
                    // rotate the right/up basis instead of the quad.
                    float rrx = rx * cs + ux * sn, rry = ry * cs + uy * sn, rrz = rz * cs + uz * sn;
                    float uux = ux * cs - rx * sn, uuy = uy * cs - ry * sn, uuz = uz * cs - rz * sn;
                    rx = rrx;
                    ry = rry;
                    rz = rrz;
                    ux = uux;
                    uy = uuy;
                    uz = uuz;
                    float x = (float) px, y = (float) py, z = (float) pz;
                    vertex(out, m, x + rx - ux, y + ry - uy, z + rz - uz, 0.8f, 1f, ca, light);
                    vertex(out, m, x - rx - ux, y - ry - uy, z - rz - uz, 1.0f, 1f, ca, light);
                    vertex(out, m, x - rx + ux, y - ry + uy, z - rz + uz, 1.0f, 0f, ca, light);
                    vertex(out, m, x + rx + ux, y + ry + uy, z + rz + uz, 0.8f, 0f, ca, light);
                }
                default -> {
                    // Reached by droplets, kind 2: plain camera-facing squares.
                    float rad = s.size;
                    float ca = 0.8f * (1f - t * t * t) * far;
                    float x = (float) px, y = (float) py, z = (float) pz;
                    float lx = left.x() * rad, ly = left.y() * rad, lz = left.z() * rad;
                    float ux = up.x() * rad, uy = up.y() * rad, uz = up.z() * rad;
                    vertex(out, m, x + lx - ux, y + ly - uy, z + lz - uz, 0.6f, 1f, ca, light);
                    vertex(out, m, x - lx - ux, y - ly - uy, z - lz - uz, 0.8f, 1f, ca, light);
                    vertex(out, m, x - lx + ux, y - ly + uy, z - lz + uz, 0.8f, 0f, ca, light);
                    vertex(out, m, x + lx + ux, y + ly + uy, z + lz + uz, 0.6f, 0f, ca, light);
                }
            }
            drawn++;
        }
        // With nothing drawn the buffer is reset and no mesh is built.
        if (drawn == 0) {
            FAST.reset();
            return;
        }
        // Quads are sorted with the render system's current vertex sorting; a null mesh is not
        // drawn.
        MeshData mesh = FAST.mesh(DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS,
            RenderSystem.getVertexSorting());
        if (mesh != null) RainRenderTypes.SPLASH.draw(mesh);
    }

    /** Whether the point lies inside any nearby truck. */
    private static boolean insideTruck(List<RainTrucks.Frame> frames,
                                       double x, double y, double z) {
        for (var t : frames) {
            double dx = x - t.o.x, dz = z - t.o.z;
            // Same 3.6-block horizontal gate as landOnTruck, ahead of the exact Frame.inside test.
            if (dx * dx + dz * dz < 12.96 && t.inside(x, y, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bottom edge runs from (x0,y0,z0) to (x1,y1,z1) and the top edge is offset by (dx,dy,dz); v1
     * is the bottom row, v0 the top.
     */
    private static void quad(VertexConsumer out, Matrix4f m, float x0, float y0, float z0,
                             float x1, float y1, float z1, float dx, float dy, float dz,
                             float u0, float u1, float v0, float v1, float alpha, int light) {
        vertex(out, m, x0, y0, z0, u0, v1, alpha, light);
        vertex(out, m, x1, y1, z1, u1, v1, alpha, light);
        vertex(out, m, x1 + dx, y1 + dy, z1 + dz, u1, v0, alpha, light);
        vertex(out, m, x0 + dx, y0 + dy, z0 + dz, u0, v0, alpha, light);
    }

    /** Writes one NEW_ENTITY vertex (36 bytes) straight into the buffer. */
    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z,
                               float u, float v, float alpha, int light) {
        // Layout: position at 0, packed color at 12, uv at 16, overlay at 24, light at 28, normal
        // at 32.
        long p = FAST.take(36);
        FastVertices.f(p, x);
        FastVertices.f(p + 4, y);
        FastVertices.f(p + 8, z);
        // COLOR is built with zero alpha, so the OR supplies the top byte; alpha 0.5 becomes 127.
        FastVertices.i(p + 12, COLOR | ((int) (alpha * 255) << 24));
        FastVertices.f(p + 16, u);
        FastVertices.f(p + 20, v);
        FastVertices.i(p + 24, OverlayTexture.NO_OVERLAY);
        FastVertices.i(p + 28, light);
        FastVertices.i(p + 32, normal);
    }

    private static final int COLOR = FastVertices.rgba(219, 226, 239, 0);
    /** Packed normal written with every vertex, set once per frame at render start. */
    private static int normal = FastVertices.normal(0, 1, 0);
}
