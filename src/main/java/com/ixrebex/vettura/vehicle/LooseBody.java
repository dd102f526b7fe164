/*
 * Simulates a small unit-mass rigid body as a set of contact points rotated by turn about a
 * position and velocity the caller holds. step integrates gravity, drag and spin, then in two
 * passes tests every point with inside, which tries block collision boxes first and vehicle
 * colliders second, and applies normal and friction impulses that change both velocity and spin.
 * After each pass the body moves out along the normal of its deepest contact. Contact data travels
 * in a seven-slot array: normal, depth, then surface velocity. touching probes for nearby support
 * without moving anything.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.vehicle.physics.VehicleWorld;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/// Something small that falls and tumbles.
///
/// The body is a set of contact points around its centre. Each step integrates
/// gravity, drag and spin, then pushes every point that ends up inside a block or a
/// vehicle collider back out with an impulse, including bounce and friction.
public final class LooseBody {

    /// Orientation of the body.
    public final Quaterniond turn = new Quaterniond();
    /// Angular velocity in world axes.
    public final Vector3d spin = new Vector3d();

    /// Gravity per step, and the velocity and spin kept per step against drag.
    public double gravity = 0.04, air = 0.998, turnAir = 0.998;
    /// Impact speed past which a contact bounces.
    public double soft = 0.06;
    /// Share of the impact speed returned on a bounce.
    public double bounce = 0.2;
    /// Contact friction coefficient.
    public double grip = 0.55;
    /// Contact points in the body's own axes.
    public double[][] points = new double[0][];
    /// Inverse inertia about the body's own axes.
    public double[] inv = {1, 1, 1};
    /// Entity whose collider the body passes through, if any.
    @Nullable
    public UUID letThrough;
    /// The hardest impact speed seen so far.
    public double hardest;

    /**
     * Scratch result shared by every inVehicle call, which resets it first; its results are read
     * before the next query.
     */
    private final VehicleWorld.Push push = new VehicleWorld.Push();

    /// The contact points of a box with the given half extents: its eight corners
    /// followed by its six face centres.
    public static double[][] boxPoints(double hx, double hy, double hz) {
        double[] h = {hx, hy, hz};
        double[][] p = new double[14][];
        // The bits of i pick each corner's signs: i = 5 (binary 101) gives (+hx, -hy, +hz).
        for (int i = 0; i < 8; i++) {
            p[i] = new double[]{(i & 1) == 0 ? -h[0] : h[0], (i & 2) == 0 ? -h[1] : h[1],
                    (i & 4) == 0 ? -h[2] : h[2]};
        }
        for (int i = 0; i < 6; i++) {
            p[8 + i] = new double[3];
            // i / 2 picks the axis and even i the negative side: i = 3 gives (0, +hy, 0).
            p[8 + i][i / 2] = (i % 2 == 0 ? -1 : 1) * h[i / 2];
        }
        return p;
    }

    /// Inverse inertia of a unit-mass box with the given half extents, per axis.
    public static double[] boxInverseInertia(double hx, double hy, double hz) {
        // A unit-mass box with sides 2hx, 2hy, 2hz has inertia (hy² + hz²) / 3 about x, and so on;
        // a cube of half extent 0.5 gives 3 / 0.5 = 6 on each axis.
        return new double[]{3 / (hy * hy + hz * hz), 3 / (hx * hx + hz * hz), 3 / (hx * hx + hy * hy)};
    }

    /// One step of the fall, moving `p` and `v` by `h`. Every penetrating point gets
    /// an impulse against its contact normal and the body is pushed out by the deepest
    /// penetration, in two passes. Returns whether any point touched something.
    public boolean step(Level level, Vector3d p, Vector3d v, double h) {
        // Velocity changes before position, so this step's gravity already moves the body; drag is
        // raised to h, so two steps of 0.5 lose as much as one of 1.
        v.y -= gravity * h;
        v.mul(Math.pow(air, h));
        spin.mul(Math.pow(turnAir, h));
        p.fma(h, v);

        // integrate the world-axis spin into the orientation
        var dq = new Quaterniond(spin.x * h / 2, spin.y * h / 2, spin.z * h / 2, 0).mul(turn);
        turn.set(turn.x + dq.x, turn.y + dq.y, turn.z + dq.z, turn.w + dq.w).normalize();

        boolean touched = false;
        // way holds normal (0-2), depth (3) and surface velocity (4-6) from inside; the vectors
        // are scratch reused for every point.
        var way = new double[7];
        var r = new Vector3d();
        var n = new Vector3d();
        var vp = new Vector3d();
        var t = new Vector3d();
        var j = new Vector3d();
        var tmp = new Vector3d();
        // The second pass sees the velocity, spin and position the first left, so contacts not
        // cleared by the first push-out get another impulse.
        for (int pass = 0; pass < 2; pass++) {
            double deepest = 0;
            double ox = 0, oy = 0, oz = 0;
            for (double[] local : points) {
                turn.transform(r.set(local[0], local[1], local[2]));
                if (!inside(level, p.x + r.x, p.y + r.y, p.z + r.z, way)) continue;
                touched = true;
                n.set(way[0], way[1], way[2]);
                // Only the deepest contact drives the push-out; the others get impulses but no
                // positional correction.
                if (way[3] > deepest) { deepest = way[3]; ox = n.x; oy = n.y; oz = n.z; }
                // vp = spin × r + v - surface velocity, the point's motion relative to what it
                // touches; a non-negative normal part means it is already separating.
                spin.cross(r, vp).add(v).sub(way[4], way[5], way[6]);
                double vn = vp.dot(n);
                if (vn >= 0) continue;
                hardest = Math.max(hardest, -vn);
                // The 1 in the denominator is the linear inverse mass and along adds the
                // rotational part. Bounce applies only past soft: at vn = -0.1 the factor is 1.2,
                // at vn = -0.05 it is 1, a plain stop.
                double jn = -(1 + (vn < -soft ? bounce : 0)) * vn
                        / (1 + along(r, n, inv, tmp));
                j.set(n).mul(jn);
                t.set(vp).fma(-vn, n); // relative slide
                double slide = t.length();
                if (slide > 1e-6) {
                    t.div(slide);
                    // The tangential impulse is the smaller of what would stop the slide and grip
                    // × jn, e.g. jn = 0.1 caps it at 0.055.
                    j.fma(-Math.min(grip * jn, slide / (1 + along(r, t, inv, tmp))), t);
                }
                // v and spin change at once, so later points in the same pass see the updated
                // motion.
                v.add(j);
                r.cross(j, tmp);
                spin.add(world(tmp, inv));
            }
            // Moves out by the deepest depth less 0.002, so depths up to 0.002 cause no move.
            if (deepest > 0.002) p.add(ox * (deepest - 0.002), oy * (deepest - 0.002),
                    oz * (deepest - 0.002));
        }
        return touched;
    }

    /**
     * Returns d · ((inverse inertia applied to r × d) × r), the rotational share of inverse
     * effective mass along d; tmp is overwritten.
     */
    private double along(Vector3d r, Vector3d d, double[] inv, Vector3d tmp) {
        r.cross(d, tmp);
        var w = world(tmp, inv);
        return w.cross(r, tmp).dot(d);
    }

    /// Applies the inverse inertia, given in the body's own axes, to a world vector.
    public Vector3d world(Vector3d a, double[] inv) {
        // Converts to body axes, scales each component by inv and converts back; a is not
        // modified.
        var l = turn.transformInverse(new Vector3d(a));
        l.set(l.x * inv[0], l.y * inv[1], l.z * inv[2]);
        return turn.transform(l);
    }

    /// Whether the point is inside a block or a vehicle collider; fills `out` with the
    /// way out (normal, depth) and the surface velocity.
    public boolean inside(Level level, double x, double y, double z, double[] out) {
        // Surface velocity is cleared first so block contacts count as still; a block hit ends the
        // search before vehicle colliders are asked.
        out[4] = out[5] = out[6] = 0;
        return inBlock(level, x, y, z, out) || inVehicle(level, x, y, z, out);
    }

    /// Whether the point is inside a vehicle collider, skipping the one belonging to
    /// [#letThrough]; fills `out` with the normal, the depth and the collider's velocity.
    public boolean inVehicle(Level level, double x, double y, double z, double[] out) {
        push.mass = push.vx = push.vy = push.vz = 0;
        push.low = true;
        push.sink = 0.125;
        // Copied to a local so the filter sees one value; it skips a collider that is an Entity
        // with that UUID, and with letThrough null it skips none.
        var through = letThrough;
        if (!VehicleColliders.pushOut(level, x, y, z,
                c -> through != null && c instanceof Entity e && through.equals(e.getUUID()), push)) return false;
        double n = Math.sqrt(push.nx * push.nx + push.ny * push.ny + push.nz * push.nz);
        // The negated comparison also rejects a NaN length; a zero or non-finite normal, or a
        // non-finite depth, counts as no contact.
        if (!(n > 1e-9) || !Double.isFinite(push.depth)) return false;
        out[0] = push.nx / n;
        out[1] = push.ny / n;
        out[2] = push.nz / n;
        out[3] = Math.max(0, push.depth);
        // Collider velocity components are divided by 20, with non-finite ones read as 0.
        out[4] = Double.isFinite(push.vx) ? push.vx / 20 : 0;
        out[5] = Double.isFinite(push.vy) ? push.vy / 20 : 0;
        out[6] = Double.isFinite(push.vz) ? push.vz / 20 : 0;
        return true;
    }

    /// Whether the point is inside a collision box of its block; fills `out` with the
    /// face normal and depth of the way out.
    private boolean inBlock(Level level, double x, double y, double z, double[] out) {
        var pos = BlockPos.containing(x, y, z);
        var state = level.getBlockState(pos);
        if (state.isAir()) return false;
        var shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        double lx = x - pos.getX(), ly = y - pos.getY(), lz = z - pos.getZ();
        for (var b : shape.toAabbs()) {
            // Strict bounds: a point exactly on a box face is outside. Only the first box
            // containing the point is used.
            if (lx <= b.minX || lx >= b.maxX || ly <= b.minY || ly >= b.maxY
                    || lz <= b.minZ || lz >= b.maxZ) continue;
            // Depth to each face in the order -x, +x, -y, +y, -z, +z, matching the normal chosen
            // below.
            double[] depth = {lx - b.minX, b.maxX - lx, ly - b.minY, b.maxY - ly,
                    lz - b.minZ, b.maxZ - lz};
            int best = -1;
            // the shallowest face whose way out does not lead into something solid
            for (int i = 0; i < 6; i++) {
                // A face shallower than the current best is tried and wins if the point 0.01
                // beyond it is not solid, giving the shallowest open face, earliest on ties; ly =
                // 0.9 in a full block yields +y with depth 0.1 unless the block above is solid.
                if (best < 0 || !(depth[i] >= depth[best])) {
                    double qx = x + (i == 0 ? -depth[i] - 0.01 : i == 1 ? depth[i] + 0.01 : 0);
                    double qy = y + (i == 2 ? -depth[i] - 0.01 : i == 3 ? depth[i] + 0.01 : 0);
                    double qz = z + (i == 4 ? -depth[i] - 0.01 : i == 5 ? depth[i] + 0.01 : 0);
                    if (!solid(level, qx, qy, qz)) best = i;
                }
            }
            // boxed in on every side: out through the top
            if (best < 0) best = 3;
            out[0] = best == 0 ? -1 : best == 1 ? 1 : 0;
            out[1] = best == 2 ? -1 : best == 3 ? 1 : 0;
            out[2] = best == 4 ? -1 : best == 5 ? 1 : 0;
            out[3] = depth[best];
            return true;
        }
        return false;
    }

    /// Whether the point lies strictly inside a collision box of its block.
    public boolean solid(Level level, double x, double y, double z) {
        // The same strict test as inBlock, without a way out; any box of the block counts.
        var pos = BlockPos.containing(x, y, z);
        var state = level.getBlockState(pos);
        if (state.isAir()) return false;
        var shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        double lx = x - pos.getX(), ly = y - pos.getY(), lz = z - pos.getZ();
        for (var b : shape.toAabbs()) {
            if (lx > b.minX && lx < b.maxX && ly > b.minY && ly < b.maxY
                    && lz > b.minZ && lz < b.maxZ) return true;
        }
        return false;
    }

    /// Whether any contact point, lowered by `near`, is inside a block or a vehicle
    /// collider.
    public boolean touching(Level level, double px, double py, double pz, double near) {
        // Each point is lowered by near to probe for support just below; nothing moves and no
        // impulse is given, and way is only scratch for inVehicle.
        var r = new Vector3d();
        double[] way = new double[7];
        for (double[] local : points) {
            turn.transform(r.set(local[0], local[1], local[2]));
            // ground, or a vehicle collider
            if (solid(level, px + r.x, py + r.y - near, pz + r.z)
                    || inVehicle(level, px + r.x, py + r.y - near, pz + r.z, way)) {
                return true;
            }
        }
        return false;
    }
}
