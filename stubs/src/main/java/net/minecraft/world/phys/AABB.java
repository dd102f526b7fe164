/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.AABB: an immutable axis-aligned box with real inflate, move, intersection, containment and ray clipping. */
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7;
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(final BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(final Vec3 a, final Vec3 b) {
        this(a.x, a.y, a.z, b.x, b.y, b.z);
    }

    public static AABB unitCubeFromLowerCorner(final Vec3 p) { return new AABB(p.x, p.y, p.z, p.x + 1, p.y + 1, p.z + 1); }

    public static AABB ofSize(final Vec3 c, final double w, final double h, final double d) {
        return new AABB(c.x - w / 2, c.y - h / 2, c.z - d / 2, c.x + w / 2, c.y + h / 2, c.z + d / 2);
    }

    public double min(final Direction.Axis axis) { return axis.choose(minX, minY, minZ); }
    public double max(final Direction.Axis axis) { return axis.choose(maxX, maxY, maxZ); }
    public double getXsize() { return maxX - minX; }
    public double getYsize() { return maxY - minY; }
    public double getZsize() { return maxZ - minZ; }
    public double getSize() { return (getXsize() + getYsize() + getZsize()) / 3.0; }
    public Vec3 getCenter() { return new Vec3((minX + maxX) / 2, (minY + maxY) / 2, (minZ + maxZ) / 2); }
    public Vec3 getMinPosition() { return new Vec3(minX, minY, minZ); }
    public Vec3 getMaxPosition() { return new Vec3(maxX, maxY, maxZ); }

    public AABB setMinY(final double v) { return new AABB(minX, v, minZ, maxX, maxY, maxZ); }
    public AABB setMaxY(final double v) { return new AABB(minX, minY, minZ, maxX, v, maxZ); }

    public AABB inflate(final double dx, final double dy, final double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(final double d) { return inflate(d, d, d); }
    public AABB deflate(final double dx, final double dy, final double dz) { return inflate(-dx, -dy, -dz); }
    public AABB deflate(final double d) { return inflate(-d); }

    public AABB expandTowards(final double dx, final double dy, final double dz) {
        return new AABB(dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    public AABB expandTowards(final Vec3 v) { return expandTowards(v.x, v.y, v.z); }

    public AABB contract(final double dx, final double dy, final double dz) {
        return new AABB(dx < 0 ? minX - dx : minX, dy < 0 ? minY - dy : minY, dz < 0 ? minZ - dz : minZ,
                dx > 0 ? maxX - dx : maxX, dy > 0 ? maxY - dy : maxY, dz > 0 ? maxZ - dz : maxZ);
    }

    public AABB move(final double dx, final double dy, final double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(final Vec3 v) { return move(v.x, v.y, v.z); }
    public AABB move(final BlockPos p) { return move(p.getX(), p.getY(), p.getZ()); }

    public AABB intersect(final AABB o) {
        return new AABB(Math.max(minX, o.minX), Math.max(minY, o.minY), Math.max(minZ, o.minZ),
                Math.min(maxX, o.maxX), Math.min(maxY, o.maxY), Math.min(maxZ, o.maxZ));
    }

    public AABB minmax(final AABB o) {
        return new AABB(Math.min(minX, o.minX), Math.min(minY, o.minY), Math.min(minZ, o.minZ),
                Math.max(maxX, o.maxX), Math.max(maxY, o.maxY), Math.max(maxZ, o.maxZ));
    }

    public boolean intersects(final AABB o) { return intersects(o.minX, o.minY, o.minZ, o.maxX, o.maxY, o.maxZ); }

    public boolean intersects(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(final Vec3 a, final Vec3 b) {
        return intersects(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    public boolean contains(final double x, final double y, final double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public boolean contains(final Vec3 p) { return contains(p.x, p.y, p.z); }

    public double distanceToSqr(final Vec3 p) {
        final double dx = Math.max(Math.max(minX - p.x, p.x - maxX), 0.0);
        final double dy = Math.max(Math.max(minY - p.y, p.y - maxY), 0.0);
        final double dz = Math.max(Math.max(minZ - p.z, p.z - maxZ), 0.0);
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ)
                || Double.isNaN(maxX) || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }

    public boolean isInfinite() {
        return Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ)
                || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ);
    }

    /** The first point where the segment from -> to enters this box (slab method); empty if it misses or starts inside. */
    public Optional<Vec3> clip(final Vec3 from, final Vec3 to) {
        final double t = entry(from, to);
        // Minecraft accepts a face hit only at a strictly positive fraction, through faces the
        // segment moves toward, so a start lying on the max face and moving away gives empty
        // there; here t is 0 and contains excludes the max face, so that start point is returned.
        if (Double.isNaN(t) || t == 0.0 && contains(from)) return Optional.empty();
        final Vec3 d = to.subtract(from);
        return Optional.of(from.add(d.scale(t)));
    }

    private double entry(final Vec3 from, final Vec3 to) {
        double t0 = 0.0, t1 = 1.0;
        final double[] o = {from.x, from.y, from.z};
        final double[] d = {to.x - from.x, to.y - from.y, to.z - from.z};
        final double[] lo = {minX, minY, minZ};
        final double[] hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < EPSILON) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Double.NaN;
            } else {
                double a = (lo[i] - o[i]) / d[i];
                double b = (hi[i] - o[i]) / d[i];
                if (a > b) {
                    final double s = a;
                    a = b;
                    b = s;
                }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) return Double.NaN;
            }
        }
        return t0;
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0
                && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = 31 * h + Double.hashCode(minY);
        h = 31 * h + Double.hashCode(minZ);
        h = 31 * h + Double.hashCode(maxX);
        h = 31 * h + Double.hashCode(maxY);
        return 31 * h + Double.hashCode(maxZ);
    }

    @Override
    public String toString() { return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
