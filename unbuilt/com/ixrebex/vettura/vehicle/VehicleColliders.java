/*
 * Keeps, for each loaded level, the vehicle bodies that entity movement must treat as solid, and
 * answers collision queries against them. Vehicles register a Collider with add() and withdraw it
 * with remove(), and a level's whole list is dropped when that level unloads. Each query first
 * tests a collider's coarse collisionBounds, then its individual boxes, and skips bodies that
 * passesThrough the entity. strips() builds axis-aligned boxes from a rotated rectangle for
 * implementations to return.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.vehicle.physics.VehicleWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Per-level registry of vehicle collision bodies that entities collide with,
 * stand on and are pushed out of.
 */
@EventBusSubscriber(modid = "vettura")
public final class VehicleColliders {
    /** Strips tile a slanted box no wider than this along X. */
    public static final double STRIP = 0.125;

    private VehicleColliders() {
    }

    /**
     * collisionBounds must enclose every box from collisionBoxes, because every query here skips a
     * collider whose bounds miss, without looking at its boxes.
     */
    public interface Collider {
        /** World-space boxes making up the body. */
        List<AABB> collisionBoxes();

        /** Cheap reject before testing the individual boxes. */
        AABB collisionBounds();

        /** Whether the entity ignores this body. */
        boolean passesThrough(Entity entity);

        /**
         * Called by the static pushOut only when the point lies inside collisionBounds; returning
         * true ends the search there, and the default never claims the point.
         */
        default boolean pushOut(double x, double y, double z, VehicleWorld.Push out) {
            return false;
        }
    }

    /**
     * A ConcurrentHashMap with CopyOnWriteArrayList values lets colliders be added or removed
     * while a query loop is iterating, because each iteration works on a snapshot of the list.
     */
    private static final Map<LevelAccessor, List<Collider>> LEVELS = new ConcurrentHashMap<>();

    public static void add(Level level, Collider collider) {
        // The list is created on the first add for a level; adding the same collider twice stores
        // it twice, and remove() then drops one occurrence per call.
        LEVELS.computeIfAbsent(level, l -> new CopyOnWriteArrayList<>()).add(collider);
    }

    public static void remove(Level level, Collider collider) {
        var list = LEVELS.get(level);
        if (list != null) {
            list.remove(collider);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Removing the level's key drops all of its colliders at once, so the map holds no list
        // for an unloaded level.
        LEVELS.remove(event.getLevel());
    }

    /** Adds the vehicle boxes near the query to the entity's collision shapes. */
    public static List<VoxelShape> withVehicles(Entity entity, AABB query, List<VoxelShape> list) {
        var colliders = LEVELS.get(entity.level());
        if (colliders == null || colliders.isEmpty()) {
            return list;
        }
        // Reach up by the entity's step height so step-up can see vehicle tops.
        AABB q = query.inflate(0.05).expandTowards(0.0, Math.max(0.6, entity.maxUpStep()) + 0.05, 0.0);
        // The list is copied only when needed: if no vehicle box is near, the caller's own list is
        // returned and nothing is allocated. With a step height of 1.0, q's top sits 1.1 above the
        // query's top (0.05 inflate plus 1.05).
        List<VoxelShape> out = null;
        for (var c : colliders) {
            if (!c.collisionBounds().intersects(q) || c.passesThrough(entity)) {
                continue;
            }
            for (AABB box : c.collisionBoxes()) {
                if (!box.intersects(q)) {
                    continue;
                }
                if (out == null) {
                    out = new ArrayList<>(list);
                }
                out.add(Shapes.create(box));
            }
        }
        return out == null ? list : out;
    }

    /** Whether the entity's feet rest on a vehicle box just below it. */
    public static boolean standsOn(Entity entity) {
        var colliders = LEVELS.get(entity.level());
        if (colliders == null || colliders.isEmpty()) {
            return false;
        }
        // The probe grows the entity box by 0.0625 on each side and extends it 0.55 down, so a
        // vehicle top up to about 0.61 below the feet still counts as standing.
        AABB q = entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0);
        for (var c : colliders) {
            if (!c.collisionBounds().intersects(q) || c.passesThrough(entity)) {
                continue;
            }
            for (AABB box : c.collisionBoxes()) {
                if (box.intersects(q)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports whether box overlaps any vehicle box, skipping bodies that ignore passes through; a
     * level with no list, or an empty one, yields false.
     */
    public static boolean blocked(Level level, AABB box, Entity ignore) {
        var colliders = LEVELS.get(level);
        if (colliders == null) {
            return false;
        }
        for (var c : colliders) {
            if (!c.collisionBounds().intersects(box) || c.passesThrough(ignore)) {
                continue;
            }
            for (AABB b : c.collisionBoxes()) {
                if (b.intersects(box)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Coarser than blocked(): it tests only collisionBounds and makes no passesThrough check, so a
     * box lying in a gap between a body's boxes still counts.
     */
    public static boolean over(Level level, AABB box) {
        var colliders = LEVELS.get(level);
        if (colliders == null) {
            return false;
        }
        for (var c : colliders) {
            if (c.collisionBounds().intersects(box)) {
                return true;
            }
        }
        return false;
    }

    public static boolean pushOut(Level level, double x, double y, double z, Collider self, VehicleWorld.Push out) {
        // Skips only the caller's own body, compared by identity.
        return pushOut(level, x, y, z, c -> c == self, out);
    }

    /**
     * Offers the point to each collider whose bounds contain it, inclusive on every face; the
     * first collider that returns true wins, so when bodies overlap, list order decides which one
     * handles the point.
     */
    public static boolean pushOut(Level level, double x, double y, double z, Predicate<Collider> skip,
            VehicleWorld.Push out) {
        var colliders = LEVELS.get(level);
        if (colliders == null) {
            return false;
        }
        for (var c : colliders) {
            if (skip.test(c)) {
                continue;
            }
            AABB b = c.collisionBounds();
            if (!(x < b.minX) && !(x > b.maxX) && !(y < b.minY) && !(y > b.maxY) && !(z < b.minZ) && !(z > b.maxZ)
                    && c.pushOut(x, y, z, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Covers a footprint rotated by `yaw` (forward extent f0..f1, right extent
     * r0..r1, height y0..y1) with axis-aligned boxes: one box when the rotation
     * is axis-aligned, otherwise strips along X no wider than {@link #STRIP}.
     */
    public static void strips(double x, double z, float yaw, double f0, double f1, double r0, double r1, double y0,
            double y1, List<AABB> out) {
        double a = Math.toRadians(yaw);
        double s = Math.sin(a);
        double c = Math.cos(a);
        double[] px = new double[4];
        double[] pz = new double[4];
        double[][] corner = {{f0, r0}, {f1, r0}, {f1, r1}, {f0, r1}};
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double f = corner[i][0];
            double r = corner[i][1];
            // Forward f maps to (-sin, cos) in X and Z, and right r maps to (-cos, -sin); at yaw
            // 0, forward is +Z and right is -X.
            px[i] = x - s * f - c * r;
            pz[i] = z + c * f - s * r;
            minX = Math.min(minX, px[i]);
            maxX = Math.max(maxX, px[i]);
            minZ = Math.min(minZ, pz[i]);
            maxZ = Math.max(maxZ, pz[i]);
        }
        // sin times cos is near zero only near multiples of 90 degrees, where the rotated
        // rectangle is itself axis-aligned, so its bounding box is exact.
        if (Math.abs(s * c) < 0.001) {
            out.add(new AABB(minX, y0, minZ, maxX, y1, maxZ));
            return;
        }
        // The strip count rounds up so no strip is wider than STRIP, and max(1, ...) covers zero
        // width. The 1e-6 keeps an exact multiple from gaining a strip through rounding: a width
        // of 0.3 gives ceil(2.4) = 3 strips of 0.1.
        int n = Math.max(1, (int) Math.ceil((maxX - minX) / STRIP - 1e-06));
        double w = (maxX - minX) / n;
        for (int k = 0; k < n; k++) {
            double xa = minX + k * w;
            // The last strip ends exactly at maxX, so accumulated rounding in k * w leaves no gap
            // at the far edge.
            double xb = k == n - 1 ? maxX : xa + w;
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            // Over a convex quad, a strip's Z range is reached either at a corner inside the strip
            // or where an edge crosses one of its X borders, so these two candidate sets give the
            // exact range.
            for (int i = 0; i < 4; i++) {
                // Corners inside the strip
                if (px[i] >= xa && px[i] <= xb) {
                    lo = Math.min(lo, pz[i]);
                    hi = Math.max(hi, pz[i]);
                }
                // Edge crossings at the strip's two X borders
                int j = (i + 1) % 4;
                double dx = px[j] - px[i];
                // Edges nearly parallel to the strip borders are skipped to avoid dividing by
                // almost zero; their endpoints are already counted as corners.
                if (!(Math.abs(dx) < 1e-09)) {
                    for (double xe : new double[]{xa, xb}) {
                        double t = (xe - px[i]) / dx;
                        if (!(t < 0.0) && !(t > 1.0)) {
                            double ze = pz[i] + t * (pz[j] - pz[i]);
                            lo = Math.min(lo, ze);
                            hi = Math.max(hi, ze);
                        }
                    }
                }
            }
            // A strip with no candidates keeps lo above hi, and one whose candidates coincide has
            // zero depth; both are dropped.
            if (hi > lo) {
                out.add(new AABB(xa, y0, lo, xb, y1, hi));
            }
        }
    }
}
