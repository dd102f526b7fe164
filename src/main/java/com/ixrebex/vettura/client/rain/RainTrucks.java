/*
 * Finds the pickup trucks near the camera and models each one's bodywork as boxes in the truck's
 * own frame, each box clipped by one plane, so rain can be tested against it. near() captures up
 * to cap trucks as Frame objects at one partial tick. fall() then traces a world-down ray from a
 * rain start point against every part of a Frame, and hit() does the slab-and-plane test for each
 * part. Each Frame holds its own copy of the part list, so adding the tailgate never changes the
 * layout's shared shell.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Pickup truck bodywork as a set of boxes, each cut by a plane, for deciding where
 * rain is blocked.
 */
final class RainTrucks {

    /** One truck's bodywork, from its pose. */
    static final class Frame {
        final PickupTruckEntity truck;
        /** The model origin in world space, and its basis (forward, right, up). */
        final Vec3 o, f, r, u;
        final List<VehicleLayout.RainPart> parts;

        /**
         * The pose is sampled once at partial tick pt, and every later query uses this fixed
         * origin and basis, so a Frame reflects the truck only at that tick.
         */
        Frame(PickupTruckEntity t, float pt) {
            truck = t;
            o = t.framePoint(0, 0, 0, pt);
            f = t.frameDirection(1, 0, 0, pt);
            r = t.frameDirection(0, 1, 0, pt);
            u = t.frameDirection(0, 0, 1, pt);
            // The tailgate is added to the shared shell in whichever pose it is in.
            parts = new ArrayList<>(t.layout().rainShell);
            VehicleLayout.Box tail = t.tailgateOpen() ? t.layout().tailgateDown : t.layout().tailgateShut;
            if (tail != null) {
                // Plane (0, 0, 1) gives 0*f + 0*u <= 1 for every point, so the tailgate box is
                // never cut.
                parts.add(new VehicleLayout.RainPart(tail, 0, 0, 1));
            }
        }

        /** { f, r, u } coordinates of a world point, measured from the model origin. */
        double[] local(double x, double y, double z) {
            double dx = x - o.x, dy = y - o.y, dz = z - o.z;
            // Each coordinate is the offset's dot product with one basis vector; localDir below is
            // the same product without subtracting the origin, as suits a direction.
            return new double[]{ dx * f.x + dy * f.y + dz * f.z, dx * r.x + dy * r.y + dz * r.z,
                    dx * u.x + dy * u.y + dz * u.z };
        }

        /** A WORLD direction expressed in the same basis. */
        double[] localDir(double x, double y, double z) {
            return new double[]{ x * f.x + y * f.y + z * f.z, x * r.x + y * r.y + z * r.z,
                    x * u.x + y * u.y + z * u.z };
        }

        /** Whether a world point is inside the bodywork. */
        boolean inside(double x, double y, double z) {
            double[] p = local(x, y, z);
            for (VehicleLayout.RainPart q : parts) {
                VehicleLayout.Box b = q.box();
                // Inside the part's box and on the inner side of its cut plane.
                if (p[0] >= b.f0() && p[0] <= b.f1() && p[1] >= b.r0() && p[1] <= b.r1()
                        && p[2] >= b.y0() && p[2] <= b.y1() && q.nf() * p[0] + q.ny() * p[2] <= q.d()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Every truck the renderer will draw within range, nearest first, at most cap of them. */
    static List<Frame> near(ClientLevel level, Vec3 camera, double range, int cap, float pt) {
        List<PickupTruckEntity> hits = new ArrayList<>();
        for (Entity raw : level.entitiesForRendering()) {
            // Squared distances are compared with range squared, which avoids a square root per
            // entity.
            if (raw instanceof PickupTruckEntity t && !t.isRemoved() && t.distanceToSqr(camera) < range * range) {
                hits.add(t);
            }
        }
        if (hits.isEmpty()) {
            return List.of();
        }
        hits.sort(Comparator.comparingDouble(t -> t.distanceToSqr(camera)));
        // cap must not be negative, because ArrayList throws on a negative initial capacity; cap 0
        // gives an empty list.
        List<Frame> out = new ArrayList<>(Math.min(cap, hits.size()));
        for (PickupTruckEntity t : hits) {
            if (out.size() >= cap) break;
            out.add(new Frame(t, pt));
        }
        return out;
    }

    /**
     * Distance straight down from (sx, syTop, sz) to the first part under it, traced in
     * the truck's own frame, or NaN when nothing within range stands under it.
     */
    static double fall(Frame fr, double sx, double syTop, double sz, double range) {
        double[] a = fr.local(sx, syTop, sz);
        double[] d = fr.localDir(0, -1, 0);
        // NaN marks that nothing has been hit yet: !(t >= NaN) is true, so the first hit is taken,
        // and later hits only when they are nearer.
        double best = Double.NaN;
        for (VehicleLayout.RainPart q : fr.parts) {
            double t = hit(q, a, d, range);
            // hit returns -1 on a miss, so t >= 0 skips those.
            if (t >= 0 && !(t >= best)) {
                best = t;
            }
        }
        return best;
    }

    /**
     * Entry parameter of a ray into one part -- its box cut by its plane -- or -1 when
     * it misses, starts inside, or enters beyond range.
     */
    static double hit(VehicleLayout.RainPart q, double[] a, double[] d, double range) {
        VehicleLayout.Box b = q.box();
        // Slab method: [t0, t1] is narrowed to the ray parameters where the point lies within each
        // axis range of the box, and then within the plane's half-space.
        double t0 = -Double.MAX_VALUE, t1 = Double.MAX_VALUE;
        double[] low = { b.f0(), b.r0(), b.y0() };
        double[] high = { b.f1(), b.r1(), b.y1() };
        for (int k = 0; k < 3; k++) {
            // A ray parallel to a slab misses unless it already lies within it.
            if (Math.abs(d[k]) < 1.0e-9) {
                if (a[k] < low[k] || a[k] > high[k]) {
                    return -1;
                }
                continue;
            }
            // Example: a start at height 3, direction (0, 0, -1) and slab [0, 1] give ta 3 and tb
            // 2, which are swapped to the interval [2, 3].
            double ta = (low[k] - a[k]) / d[k];
            double tb = (high[k] - a[k]) / d[k];
            if (tb < ta) {
                double x = ta;
                ta = tb;
                tb = x;
            }
            t0 = Math.max(t0, ta);
            t1 = Math.min(t1, tb);
        }
        // the PLANE: n.x <= d with x = a + t*d.
        double nd = q.nf() * a[0] + q.ny() * a[2] - q.d();
        double dn = q.nf() * d[0] + q.ny() * d[2];
        // With n.(a + t*d) - d written as nd + t*dn, the ray is in the half-space for t >= -nd/dn
        // when dn < 0 and for t <= -nd/dn when dn > 0; a parallel ray is either wholly in or
        // wholly out.
        if (Math.abs(dn) < 1.0e-9) {
            if (nd > 0) {
                return -1;
            }
        } else if (dn < 0) {
            t0 = Math.max(t0, -nd / dn);
        } else {
            t1 = Math.min(t1, -nd / dn);
        }
        // A miss is an empty interval, an interval wholly behind the start, or an entry beyond
        // range.
        if (t1 < t0 || t1 < 0 || t0 > range) {
            return -1;
        }
        // t0 <= 0 means the start already lies inside the part, which also counts as no hit.
        return t0 <= 0 ? -1 : t0;
    }

    private RainTrucks() {}
}
