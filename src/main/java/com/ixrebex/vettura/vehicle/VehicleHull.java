/*
 * Gives projectiles a triangle-mesh view of each vehicle type, read from a little-endian binary
 * file per type whenever resources reload. The reload listener parses every type's file in prepare
 * and then swaps the whole map in apply, so readers see either the old set or the new one. cast
 * takes a ray, moves it into each bone's own space by subtracting the pivot and undoing the bone's
 * current hinge pose from the truck, rejects bones whose bounding box it misses, then tests every
 * triangle and keeps the nearest hit.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.Vettura;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The truck as a projectile sees it: triangle meshes per bone, loaded from
 * vehicle_hulls/*.bin, instead of the picking boxes.
 */
@EventBusSubscriber(modid = "vettura")
public final class VehicleHull {
    /** Group kind of the body itself; any other kind is a window pane's index plus one. */
    public static final int BODY = 0;

    /** One bone's surface, in the bone's own space about its own point. */
    record Group(String bone, int kind, float px, float py, float pz, float[] corners, float[] box) {}

    /** What a ray struck: ray parameter, point and unit normal in the bone's space,
     *  the bone and its pivot. */
    public record Hit(double t, int kind, String bone, Vector3d local, Vector3d normal, Vector3d pivot) {}

    /**
     * Empty until the first reload, so until then cast finds nothing and loaded is false.
     */
    private static volatile Map<net.minecraft.resources.ResourceLocation, List<Group>> hulls = Map.of();

    private VehicleHull() {}

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent event) {
        event.addListener(new SimplePreparableReloadListener<Map<net.minecraft.resources.ResourceLocation, List<Group>>>() {
            @Override
            protected Map<net.minecraft.resources.ResourceLocation, List<Group>> prepare(ResourceManager manager, ProfilerFiller profiler) {
                Map<net.minecraft.resources.ResourceLocation, List<Group>> out = new HashMap<>();
                for (VehicleType type : VehicleType.all()) {
                    net.minecraft.resources.ResourceLocation id = type.asset("vehicle_hulls/", ".bin");
                    try (InputStream in = manager.open(id)) {
                        // Keyed by the type's id, while the file is looked up by its asset path.
                        out.put(type.id, read(in.readAllBytes()));
                    } catch (java.io.FileNotFoundException absent) {
                        // A type without a file is simply left out of the map.
                        Vettura.LOGGER.warn("Vehicle hull {}: none, projectiles meet the picking boxes", id);
                    } catch (IOException | RuntimeException malformed) {
                        // Any read failure, including a truncated file running past the buffer,
                        // also leaves that type out; the others still load.
                        Vettura.LOGGER.error("Vehicle hull {}: not loaded, projectiles meet the picking boxes", id, malformed);
                    }
                }
                return out;
            }

            @Override
            protected void apply(Map<net.minecraft.resources.ResourceLocation, List<Group>> loaded, ResourceManager manager, ProfilerFiller profiler) {
                // The whole map is replaced, so a type whose file failed this time loses any hull
                // it had before.
                hulls = loaded;
            }
        });
    }

    /**
     * Layout: header, unsigned 16-bit group count, then per group a length-prefixed UTF-8 bone
     * name, a kind byte, a pivot as three floats, an int triangle count and nine shorts per
     * triangle.
     */
    static List<Group> read(byte[] data) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The checks short-circuit, so reading stops at the first byte that differs; only version
        // 1 is accepted.
        if (b.get() != 'V' || b.get() != 'H' || b.get() != 'U' || b.get() != 'L' || b.get() != 1) {
            throw new IOException("not a version 1 hull");
        }
        // Masked to read unsigned, so up to 65535 groups.
        int count = b.getShort() & 0xFFFF;
        List<Group> out = new ArrayList<>(count);
        for (int g = 0; g < count; g++) {
            byte[] name = new byte[b.get() & 0xFF];
            b.get(name);
            int kind = b.get() & 0xFF;
            float px = b.getFloat(), py = b.getFloat(), pz = b.getFloat();
            int tris = b.getInt();
            // Nine values per triangle: three corners of x, y, z.
            float[] c = new float[tris * 9];
            // Starts inverted so the first corner sets both bounds; min x, y, z come first, then
            // max x, y, z.
            float[] box = {
                Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
            for (int i = 0; i < c.length; i++) {
                /* Corners are stored as signed 16-bit fixed point, 2048 per unit; the
                   box bounds them all. */
                c[i] = b.getShort() / 2048.0f;
                // Values interleave x, y, z, so i % 3 picks the axis; a stored 4096 becomes 2.0
                // units.
                int a = i % 3;
                box[a] = Math.min(box[a], c[i]);
                box[a + 3] = Math.max(box[a + 3], c[i]);
            }
            out.add(new Group(new String(name, java.nio.charset.StandardCharsets.UTF_8), kind, px, py, pz, c, box));
        }
        return out;
    }

    public static boolean loaded(PickupTruckEntity truck) {
        // True only when the type's hull has at least one group.
        return !hulls.getOrDefault(truck.vehicleType().id, List.of()).isEmpty();
    }

    /** Nearest surface struck within `max`, or null. */
    @Nullable
    public static Hit cast(PickupTruckEntity truck, Vector3d o, Vector3d d, double max) {
        // The best hit's t also tightens the box test, so groups wholly behind it are skipped.
        Hit best = null;
        // Reused for every group; set overwrites them each time.
        Vector3d lo = new Vector3d(), ld = new Vector3d();
        for (Group g : hulls.getOrDefault(truck.vehicleType().id, List.of())) {
            /* Wipers never stop a projectile, and broken panes are gone. */
            if (g.bone.startsWith("wiper")) continue;
            // Kind 1 maps to the first pane value.
            if (g.kind != BODY && truck.damage().broken(com.ixrebex.vettura.vehicle.VehicleDamage.Pane.values()[g.kind - 1])) continue;
            Hinge h = hinge(truck, g.bone);
            // Only the origin is moved by the pivot; the direction is only rotated, so its length
            // and thus the scale of t stay the same for every group.
            lo.set(o).sub(g.px, g.py, g.pz);
            ld.set(d);
            /* Into the bone's own space, undoing its current hinge pose. */
            if (h != null) { h.unplace(lo); h.unturn(ld); }

            // Also limited by the best hit so far.
            if (!boxHit(g.box, lo, ld, best != null ? best.t : max)) continue;

            float[] c = g.corners;
            for (int i = 0; i < c.length; i += 9) {
                double t = triangle(c, i, lo, ld);
                // Ties keep the hit found first.
                if (t < 0 || t > max || (best != null && t >= best.t)) continue;
                double ex = c[i + 3] - c[i], ey = c[i + 4] - c[i + 1], ez = c[i + 5] - c[i + 2];
                double fx = c[i + 6] - c[i], fy = c[i + 7] - c[i + 1], fz = c[i + 8] - c[i + 2];
                // Cross product of the two edges from the first corner.
                Vector3d n = new Vector3d(ey * fz - ez * fy, ez * fx - ex * fz, ex * fy - ey * fx).normalize();
                /* Against the ray, whatever the triangle's winding. */
                if (n.dot(ld) > 0) n.negate();
                // The hit point is lo + ld * t, in the bone's space.
                best = new Hit(t, g.kind, g.bone, new Vector3d(ld).mul(t).add(lo), n, new Vector3d(g.px, g.py, g.pz));
            }
        }
        return best;
    }

    /** The current pose of a bone that swings or slides, or null for one that doesn't move. */
    @Nullable
    static Hinge hinge(PickupTruckEntity t, String bone) {
        // A layout opening with this bone takes precedence over the named bones below.
        int part = t.layout().opening(bone);
        if (part >= 0) {
            VehicleLayout.Opening o = t.layout().openings.get(part);
            float deg = t.partAngle(part, 1);
            // Sliding openings only translate: degrees is 0, so the axis is never used.
            if (o.slides()) {
                double[] m = o.offset(deg);
                return new Hinge(0f, 0, 1, 0, m[0], m[1], m[2]);
            }
            double[] a = o.axis();
            return new Hinge(deg, a[0], a[1], a[2]);
        }
        return switch (bone) {
            // Hood and tailgate swing about X.
            case "hood" -> new Hinge(t.hoodAngle(1), true);
            case "tailgate" -> new Hinge(t.tailgateAngle(1), true);
            // The left door's angle is negated; each door uses its own axis from the layout.
            case "door_l" -> door(-t.doorAngle(false, 1), t.layout().doorAxis(false));
            case "door_r" -> door(t.doorAngle(true, 1), t.layout().doorAxis(true));
            // Without a filler axis the angle is negated and the axis is X for a single-track
            // spec, Y otherwise.
            case "fuel_door" -> t.layout().fillerAxis != null
                ? new Hinge(t.fillerAngle(1), t.layout().fillerAxis[0], t.layout().fillerAxis[1], t.layout().fillerAxis[2])
                : new Hinge(-t.fillerAngle(1), t.spec().singleTrack);
            case "charge_door" -> t.layout().chargerAxis != null
                ? new Hinge(t.chargerAngle(1), t.layout().chargerAxis[0], t.layout().chargerAxis[1], t.layout().chargerAxis[2])
                /* The swing direction follows the side the charger sits on. */
                : new Hinge((t.layout().charger != null
                    && t.layout().charger.r0() + t.layout().charger.r1() > 0 ? 1 : -1) * t.chargerAngle(1), false);
            // Bones that don't move are cast against as stored, offset only by their pivot.
            default -> null;
        };
    }

    private static Hinge door(float degrees, float[] axis) {
        return new Hinge(degrees, axis[0], axis[1], axis[2]);
    }

    /**
     * A rotation by `degrees` about an axis, followed by a translation.
     */
    record Hinge(float degrees, double ax, double ay, double az, double tx, double ty, double tz) {
        Hinge(float degrees, double ax, double ay, double az) { this(degrees, ax, ay, az, 0, 0, 0); }
        /**
         * True means the X axis, false the Y axis.
         */
        Hinge(float degrees, boolean aboutX) { this(degrees, aboutX ? 1 : 0, aboutX ? 0 : 1, 0); }

        void turn(Vector3d v) {
            // Zero degrees skips the rotation entirely.
            if (degrees != 0) v.rotateAxis(Math.toRadians(degrees), ax, ay, az);
        }

        void unturn(Vector3d v) {
            if (degrees != 0) v.rotateAxis(Math.toRadians(-degrees), ax, ay, az);
        }

        void place(Vector3d v) { turn(v); v.add(tx, ty, tz); }
        /**
         * The exact inverse of place: steps reversed and each one undone.
         */
        void unplace(Vector3d v) { v.sub(tx, ty, tz); unturn(v); }
    }

    /* Slab test, origin and direction already in the bone's space. */
    private static boolean boxHit(float[] b, Vector3d o, Vector3d d, double max) {
        // The interval starts at [0, max], so boxes only behind the origin or past the limit fail.
        double t0 = 0, t1 = max;
        double[] oo = { o.x, o.y, o.z }, dd = { d.x, d.y, d.z };
        for (int a = 0; a < 3; a++) {
            // A ray parallel to this slab hits only if its origin already lies within it.
            if (Math.abs(dd[a]) < 1e-9) {
                // The 1e-3 margin keeps flat groups, whose box has zero thickness on an axis, from
                // being missed by rounding.
                if (oo[a] < b[a] - 1e-3 || oo[a] > b[a + 3] + 1e-3) return false;
                continue;
            }
            double p = (b[a] - 1e-3 - oo[a]) / dd[a];
            double q = (b[a + 3] + 1e-3 - oo[a]) / dd[a];
            // Swapped when the direction is negative along this axis.
            if (p > q) { double s = p; p = q; q = s; }
            t0 = Math.max(t0, p);
            t1 = Math.min(t1, q);
            // The intervals stopped overlapping, so no point on the ray is inside all three slabs.
            if (t0 > t1) return false;
        }
        return true;
    }

    /**
     * Moller-Trumbore ray/triangle test; the distance along the ray, or -1 for a
     * miss, a hit behind the origin or a triangle edge on to the ray.
     */
    private static double triangle(float[] c, int i, Vector3d o, Vector3d d) {
        double e1x = c[i + 3] - c[i], e1y = c[i + 4] - c[i + 1], e1z = c[i + 5] - c[i + 2];
        double e2x = c[i + 6] - c[i], e2y = c[i + 7] - c[i + 1], e2z = c[i + 8] - c[i + 2];
        double px = d.y * e2z - d.z * e2y, py = d.z * e2x - d.x * e2z, pz = d.x * e2y - d.y * e2x;
        double det = e1x * px + e1y * py + e1z * pz;
        // Near-zero determinant: the ray runs parallel to the triangle's plane.
        if (Math.abs(det) < 1e-12) return -1;
        double inv = 1 / det;
        double tx = o.x - c[i], ty = o.y - c[i + 1], tz = o.z - c[i + 2];
        // u and v are barycentric; inside needs both at least 0 and u + v at most 1.
        double u = (tx * px + ty * py + tz * pz) * inv;
        if (u < 0 || u > 1) return -1;
        double qx = ty * e1z - tz * e1y, qy = tz * e1x - tx * e1z, qz = tx * e1y - ty * e1x;
        double v = (d.x * qx + d.y * qy + d.z * qz) * inv;
        if (v < 0 || u + v > 1) return -1;
        // In multiples of d's length, not necessarily world units.
        double t = (e2x * qx + e2y * qy + e2z * qz) * inv;
        return t >= 0 ? t : -1;
    }
}
