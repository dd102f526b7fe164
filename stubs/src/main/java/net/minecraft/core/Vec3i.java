/* Stand-in for Minecraft 1.21.1's net.minecraft.core.Vec3i: an integer 3D vector with real arithmetic; fields are settable by subclasses for MutableBlockPos. */
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    private int x;
    private int y;
    private int z;

    public Vec3i(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    protected Vec3i setX(final int x) { this.x = x; return this; }
    protected Vec3i setY(final int y) { this.y = y; return this; }
    protected Vec3i setZ(final int z) { this.z = z; return this; }

    public Vec3i offset(final int dx, final int dy, final int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(final Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    /**
     * Always builds a new vector, unlike Minecraft, which returns this for a scale of 1 and ZERO
     * for a scale of 0; the coordinates match, only identity differs.
     */
    public Vec3i multiply(final int s) { return new Vec3i(x * s, y * s, z * s); }

    public Vec3i above() { return relative(Direction.UP, 1); }
    public Vec3i above(final int n) { return relative(Direction.UP, n); }
    public Vec3i below() { return relative(Direction.DOWN, 1); }
    public Vec3i below(final int n) { return relative(Direction.DOWN, n); }
    public Vec3i relative(final Direction d) { return relative(d, 1); }

    public Vec3i relative(final Direction d, final int n) {
        return n == 0 ? this : new Vec3i(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }

    public Vec3i cross(final Vec3i o) {
        return new Vec3i(y * o.getZ() - z * o.getY(), z * o.getX() - x * o.getZ(), x * o.getY() - y * o.getX());
    }

    public double distSqr(final Vec3i o) { return distToLowCornerSqr(o.getX(), o.getY(), o.getZ()); }

    public double distToLowCornerSqr(final double px, final double py, final double pz) {
        final double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(final double px, final double py, final double pz) {
        final double dx = x + 0.5 - px, dy = y + 0.5 - py, dz = z + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(final Vec3i o, final double d) { return distSqr(o) < d * d; }

    public int distManhattan(final Vec3i o) {
        return Math.abs(o.getX() - x) + Math.abs(o.getY() - y) + Math.abs(o.getZ() - z);
    }

    public int get(final Direction.Axis axis) { return axis.choose(x, y, z); }

    public String toShortString() { return x + ", " + y + ", " + z; }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public int compareTo(final Vec3i o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
