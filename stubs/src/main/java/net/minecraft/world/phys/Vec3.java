/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec3: an immutable double 3D vector with real arithmetic. */
package net.minecraft.world.phys;

import net.minecraft.core.Direction;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

public class Vec3 implements Position {
    public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);
    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3(final Vector3f v) {
        this(v.x(), v.y(), v.z());
    }

    public static Vec3 atLowerCornerOf(final Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }

    public static Vec3 atLowerCornerWithOffset(final Vec3i p, final double dx, final double dy, final double dz) {
        return new Vec3(p.getX() + dx, p.getY() + dy, p.getZ() + dz);
    }

    public static Vec3 atCenterOf(final Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.5, 0.5); }

    public static Vec3 atBottomCenterOf(final Vec3i p) { return atLowerCornerWithOffset(p, 0.5, 0.0, 0.5); }

    public static Vec3 upFromBottomCenterOf(final Vec3i p, final double up) { return atLowerCornerWithOffset(p, 0.5, up, 0.5); }

    /** The unit look vector for a pitch (xRot) and yaw (yRot) in degrees, Minecraft's convention: yaw 0 faces +Z. */
    public static Vec3 directionFromRotation(final float xRot, final float yRot) {
        final float yc = Mth.cos(-yRot * Mth.DEG_TO_RAD - Mth.PI);
        final float ys = Mth.sin(-yRot * Mth.DEG_TO_RAD - Mth.PI);
        final float xc = -Mth.cos(-xRot * Mth.DEG_TO_RAD);
        final float xs = Mth.sin(-xRot * Mth.DEG_TO_RAD);
        return new Vec3(ys * xc, xs, yc * xc);
    }

    @Override public double x() { return x; }
    @Override public double y() { return y; }
    @Override public double z() { return z; }

    public double get(final Direction.Axis axis) { return axis.choose(x, y, z); }

    public Vec3 with(final Direction.Axis axis, final double v) {
        return new Vec3(axis == Direction.Axis.X ? v : x, axis == Direction.Axis.Y ? v : y, axis == Direction.Axis.Z ? v : z);
    }

    public Vec3 add(final Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(final double dx, final double dy, final double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(final Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(final double dx, final double dy, final double dz) { return add(-dx, -dy, -dz); }
    public Vec3 vectorTo(final Vec3 o) { return new Vec3(o.x - x, o.y - y, o.z - z); }
    public Vec3 scale(final double s) { return multiply(s, s, s); }
    public Vec3 multiply(final Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 multiply(final double sx, final double sy, final double sz) { return new Vec3(x * sx, y * sy, z * sz); }
    public Vec3 reverse() { return scale(-1.0); }

    public Vec3 normalize() {
        final double len = Math.sqrt(x * x + y * y + z * z);
        return len < 1.0E-5 ? ZERO : new Vec3(x / len, y / len, z / len);
    }

    public double dot(final Vec3 o) { return x * o.x + y * o.y + z * o.z; }

    public Vec3 cross(final Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public double distanceTo(final Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(final Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }

    public double distanceToSqr(final double px, final double py, final double pz) {
        final double dx = px - x, dy = py - y, dz = pz - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(final Position p, final double d) { return distanceToSqr(p.x(), p.y(), p.z()) < d * d; }

    public Vec3 lerp(final Vec3 to, final double t) { return new Vec3(Mth.lerp(t, x, to.x), Mth.lerp(t, y, to.y), Mth.lerp(t, z, to.z)); }

    public Vec3 xRot(final float a) {
        final float c = Mth.cos(a), s = Mth.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }

    public Vec3 yRot(final float a) {
        final float c = Mth.cos(a), s = Mth.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }

    public Vec3 zRot(final float a) {
        final float c = Mth.cos(a), s = Mth.sin(a);
        return new Vec3(x * c + y * s, y * c - x * s, z);
    }

    public Vec3 relative(final Direction d, final double n) { return add(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n); }

    public boolean isFinite() { return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z); }

    public Vector3f toVector3f() { return new Vector3f((float) x, (float) y, (float) z); }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0
                && Double.compare(v.z, z) == 0;
    }

    @Override
    public int hashCode() {
        long h = Double.doubleToLongBits(x);
        int r = (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(y);
        r = 31 * r + (int) (h ^ h >>> 32);
        h = Double.doubleToLongBits(z);
        return 31 * r + (int) (h ^ h >>> 32);
    }

    @Override
    public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
