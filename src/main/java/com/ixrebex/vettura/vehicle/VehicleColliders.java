/*
 * Keeps a list of moving colliders for each level and answers the collision queries made against
 * them. Colliders join and leave through add and remove, and a level's whole list is dropped when
 * that level unloads. Each query walks the list in registration order. It rejects a collider by
 * its collisionBounds first, tests its collisionBoxes only after that, and honours passesThrough
 * and ghost. The strips helper turns a rotated rectangle into axis-aligned boxes that a collider
 * can return.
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
 * The moving colliders of each level, such as vehicle hulls, that entities collide with,
 * stand on and are pushed out of.
 */
@EventBusSubscriber(modid = "vettura")
public final class VehicleColliders {
    /** The widest a strip cut from a slanted outline may be. */
    public static final double STRIP = 0.125;

    private VehicleColliders() {}

    /** Something whose boxes entities collide with. */
    public interface Collider {
        List<AABB> collisionBoxes();

        AABB collisionBounds();

        /** Whether the entity goes through rather than colliding. */
        boolean passesThrough(Entity entity);

        /** Resolves a point inside this collider into out; true if it did. */
        default boolean pushOut(double x, double y, double z, VehicleWorld.Push out) {
            return false;
        }

        /** Whether this collider holds the entity still. */
        default boolean holdsStill(Entity entity) {
            return false;
        }

        /** Run once a tick from {@link VehicleColliders#afterTick}, in registration order. */
        default void afterTick() {}

        /** A ghost takes no part in pushing points out, neither pushing nor being pushed against. */
        default boolean ghost() {
            return false;
        }
    }

    /** The colliders of each level, in registration order. */
    private static final Map<LevelAccessor, List<Collider>> LEVELS = new ConcurrentHashMap<>();

    public static void add(Level level, Collider collider) {
        // The lists are copy-on-write, so a collider can add or remove colliders while a query or
        // afterTick is walking the list; that walk carries on over the list as it was. Adding the
        // same collider twice registers it twice.
        LEVELS.computeIfAbsent(level, l -> new CopyOnWriteArrayList<>()).add(collider);
    }

    public static void remove(Level level, Collider collider) {
        var list = LEVELS.get(level);
        // Only the first match is removed, and an emptied list stays in the map until the level
        // unloads.
        if (list != null) list.remove(collider);
    }

    public static boolean holdsStill(Entity entity) {
        var list = LEVELS.get(entity.level());
        if (list == null) return false;
        for (Collider c : list) if (c.holdsStill(entity)) return true;
        return false;
    }

    public static void afterTick(Level level) {
        var list = LEVELS.get(level);
        if (list == null) return;
        for (Collider c : list) c.afterTick();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        LEVELS.remove(event.getLevel());
    }

    /**
     * Adds the collider boxes near the query that the entity does not pass through to the
     * given shapes. The query reaches up by the entity's step height. The list comes back
     * unchanged if there are none.
     */
    public static List<VoxelShape> withVehicles(Entity entity, AABB query, List<VoxelShape> list) {
        List<Collider> colliders = LEVELS.get(entity.level());
        if (colliders == null || colliders.isEmpty()) return list;
        // The query grows by 0.05 on every side and then reaches upward by the step height (at
        // least 0.6) plus 0.05. With a step height of 1.0 it reaches 1.05 above the query's top,
        // so boxes the entity could step onto are included.
        AABB q = query.inflate(0.05).expandTowards(0.0, Math.max(0.6, entity.maxUpStep()) + 0.05, 0.0);
        List<VoxelShape> out = null;
        for (Collider c : colliders) {
            if (!c.collisionBounds().intersects(q)) continue;
            if (c.passesThrough(entity)) continue;
            for (AABB box : c.collisionBoxes()) {
                if (!box.intersects(q)) continue;
                // The caller's list is copied only when the first box is found, so it is never
                // changed and comes back as it was when nothing is near.
                if (out == null) out = new ArrayList<>(list);
                out.add(Shapes.create(box));
            }
        }
        return out == null ? list : out;
    }

    /** Whether the entity stands on, or just above, a collider box it does not pass through. */
    public static boolean standsOn(Entity entity) {
        List<Collider> colliders = LEVELS.get(entity.level());
        if (colliders == null || colliders.isEmpty()) return false;
        // The entity's box grows by 1/16 on all sides and then reaches 0.55 further down. A box up
        // to 0.6125 below the feet therefore counts, and so does one within 1/16 of the entity's
        // sides.
        AABB q = entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0);
        for (Collider c : colliders) {
            if (!c.collisionBounds().intersects(q)) continue;
            if (c.passesThrough(entity)) continue;
            for (AABB box : c.collisionBoxes()) if (box.intersects(q)) return true;
        }
        return false;
    }

    /** Whether a collider box that ignore does not pass through intersects the box. */
    public static boolean blocked(Level level, AABB box, Entity ignore) {
        var list = LEVELS.get(level);
        if (list == null) return false;
        for (Collider c : list) {
            if (!c.collisionBounds().intersects(box)) continue;
            if (c.passesThrough(ignore)) continue;
            for (AABB b : c.collisionBoxes()) if (b.intersects(box)) return true;
        }
        return false;
    }

    /** Whether any registered hull intersects the given box. */
    public static boolean over(Level level, AABB box) {
        var list = LEVELS.get(level);
        if (list == null) return false;
        // Only the bounds are tested, so a box inside a collider's bounds but clear of all its
        // boxes still counts.
        for (Collider c : list) if (c.collisionBounds().intersects(box)) return true;
        return false;
    }

    /** Whether this collider's boxes come within 0.1 of another collider's boxes in the level. */
    public static boolean overlaps(Level level, Collider self) {
        List<Collider> colliders = LEVELS.get(level);
        if (colliders == null) return false;
        // The 0.1 margin is tested from coarse to fine. First the other collider's bounds are
        // checked against self's widened bounds, then each widened box of self against the other's
        // bounds, and only then against the other's boxes.
        AABB bounds = self.collisionBounds().inflate(0.1);
        for (Collider c : colliders) {
            if (c == self) continue;
            if (!c.collisionBounds().intersects(bounds)) continue;
            for (AABB a : self.collisionBoxes()) {
                AABB wide = a.inflate(0.1);
                if (!wide.intersects(c.collisionBounds())) continue;
                for (AABB b : c.collisionBoxes()) if (b.intersects(wide)) return true;
            }
        }
        return false;
    }

    /**
     * Pushes a point out of the first collider that takes it, skipping self and ghosts, and
     * skipping all of them if self is a ghost.
     */
    public static boolean pushOut(Level level, double x, double y, double z, Collider self, VehicleWorld.Push out) {
        // With a null self, c == self never matches and the null check keeps self.ghost() from
        // running, so only ghosts are skipped.
        return pushOut(level, x, y, z, c -> c == self || c.ghost() || self != null && self.ghost(), out);
    }

    /**
     * As {@link #pushOut(Level, double, double, double, Collider, VehicleWorld.Push)}, skipping
     * the colliders that skip accepts.
     */
    public static boolean pushOut(Level level, double x, double y, double z, Predicate<Collider> skip, VehicleWorld.Push out) {
        var list = LEVELS.get(level);
        if (list == null) return false;
        for (Collider c : list) {
            if (skip.test(c)) continue;
            AABB b = c.collisionBounds();
            // The point must lie inside the bounds, edges included, before the collider's own
            // pushOut is asked. The first collider that resolves the point wins, so registration
            // order decides between overlapping colliders.
            if (x < b.minX || x > b.maxX || y < b.minY || y > b.maxY || z < b.minZ || z > b.maxZ) {
                continue;
            }
            if (c.pushOut(x, y, z, out)) return true;
        }
        return false;
    }

    /**
     * Cuts a rectangle, fore-aft f0 to f1 and left-right r0 to r1 about x, z and turned by yaw,
     * into boxes from y0 to y1. A rectangle square to the axes is one box; a slanted one is cut
     * into strips along x no wider than {@link #STRIP}, each as deep in z as the outline there.
     */
    public static void strips(double x, double z, float yaw, double f0, double f1, double r0, double r1, double y0, double y1, List<AABB> out) {
        // Each corner lies f along forward plus r along right. At yaw 0, sin is 0 and cos is 1, so
        // a corner lands at x minus r and z plus f.
        double a = Math.toRadians(yaw);
        double s = Math.sin(a);
        double c = Math.cos(a);
        // forward = (-sin a, 0, cos a), right = (-cos a, 0, -sin a).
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
            px[i] = x - s * f - c * r;
            pz[i] = z + c * f - s * r;
            minX = Math.min(minX, px[i]);
            maxX = Math.max(maxX, px[i]);
            minZ = Math.min(minZ, pz[i]);
            maxZ = Math.max(maxZ, pz[i]);
        }
        // The product s times c equals sin(2a)/2, which is near zero only when yaw is near a
        // multiple of 90 degrees. In that case the corners' bounding box is the rectangle itself.
        if (Math.abs(s * c) < 1e-3) {
            out.add(new AABB(minX, y0, minZ, maxX, y1, maxZ));
            return;
        }
        // The tiny subtraction stops a width that is an exact multiple of STRIP from gaining an
        // extra strip. A width of 0.5 gives 4 strips of 0.125, and a width of 0.3 gives 3 strips
        // of 0.1.
        int n = Math.max(1, (int) Math.ceil((maxX - minX) / STRIP - 1e-6));
        double w = (maxX - minX) / n;
        for (int k = 0; k < n; k++) {
            double xa = minX + k * w;
            // The last strip ends exactly at maxX, so rounding in k times w cannot leave a gap at
            // the far edge.
            double xb = k == n - 1 ? maxX : xa + w;
            double lo = Double.MAX_VALUE;
            double hi = -Double.MAX_VALUE;
            // The rectangle is convex, so its z range over a strip is reached either at a corner
            // inside the strip or where an edge crosses xa or xb. Both kinds of point therefore
            // widen lo and hi.
            for (int i = 0; i < 4; i++) {
                if (px[i] >= xa && px[i] <= xb) {
                    lo = Math.min(lo, pz[i]);
                    hi = Math.max(hi, pz[i]);
                }
                int j = (i + 1) % 4;
                double dx = px[j] - px[i];
                // An edge that runs straight along z has no crossing to find; its ends are
                // corners, and the test above already counts them.
                if (Math.abs(dx) < 1e-9) continue;
                for (double xe : new double[]{xa, xb}) {
                    double t = (xe - px[i]) / dx;
                    if (t < 0 || t > 1) continue;
                    double ze = pz[i] + t * (pz[j] - pz[i]);
                    lo = Math.min(lo, ze);
                    hi = Math.max(hi, ze);
                }
            }
            // A strip that met no point, or only one z value, adds no box.
            if (hi > lo) out.add(new AABB(xa, y0, lo, xb, y1, hi));
        }
    }
}
