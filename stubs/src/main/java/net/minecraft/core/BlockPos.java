/* Stand-in for Minecraft 1.21.1's net.minecraft.core.BlockPos: an immutable block position with real offsets, distances and long packing (26 bits x, 26 bits z, 12 bits y); MutableBlockPos is the settable variant. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    public BlockPos(final int x, final int y, final int z) {
        super(x, y, z);
    }

    public BlockPos(final Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static long asLong(final int x, final int y, final int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int getX(final long packed) { return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }
    public static int getY(final long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }
    public static int getZ(final long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public static BlockPos of(final long packed) { return new BlockPos(getX(packed), getY(packed), getZ(packed)); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(final Position p) { return containing(p.x(), p.y(), p.z()); }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public Vec3 getBottomCenter() { return Vec3.atBottomCenterOf(this); }

    @Override public BlockPos offset(final int dx, final int dy, final int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    @Override public BlockPos offset(final Vec3i o) { return offset(o.getX(), o.getY(), o.getZ()); }

    public BlockPos subtract(final Vec3i o) { return offset(-o.getX(), -o.getY(), -o.getZ()); }

    /**
     * Always builds a new position here, unlike Minecraft, which returns this for a scale of 1 and
     * ZERO for a scale of 0; the coordinates come out the same either way.
     */
    @Override public BlockPos multiply(final int s) { return new BlockPos(getX() * s, getY() * s, getZ() * s); }

    @Override public BlockPos above() { return relative(Direction.UP); }
    @Override public BlockPos above(final int n) { return relative(Direction.UP, n); }
    @Override public BlockPos below() { return relative(Direction.DOWN); }
    @Override public BlockPos below(final int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos west() { return relative(Direction.WEST); }
    @Override public BlockPos relative(final Direction d) { return relative(d, 1); }

    @Override public BlockPos relative(final Direction d, final int n) {
        return n == 0 ? this : new BlockPos(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }

    @Override public BlockPos cross(final Vec3i o) {
        return new BlockPos(getY() * o.getZ() - getZ() * o.getY(), getZ() * o.getX() - getX() * o.getZ(),
                getX() * o.getY() - getY() * o.getX());
    }

    public BlockPos atY(final int y) { return new BlockPos(getX(), y, getZ()); }

    public BlockPos immutable() { return this; }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    /** Every position in the box, handed out through one reused MutableBlockPos. */
    public static Iterable<BlockPos> betweenClosed(final int x0, final int y0, final int z0, final int x1, final int y1, final int z1) {
        final int minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
        final int sx = Math.abs(x1 - x0) + 1, sy = Math.abs(y1 - y0) + 1, sz = Math.abs(z1 - z0) + 1;
        final long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override public boolean hasNext() { return index < total; }

            @Override public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                final long i = index++;
                final int dx = (int) (i % sx);
                final int dy = (int) (i / sx % sy);
                final int dz = (int) (i / sx / sy);
                return cursor.set(minX + dx, minY + dy, minZ + dz);
            }
        };
    }

    public static Iterable<BlockPos> betweenClosed(final BlockPos a, final BlockPos b) {
        return betweenClosed(a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ());
    }

    /** A settable block position; immutable() copies it out. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }

        public MutableBlockPos(final int x, final int y, final int z) { super(x, y, z); }

        public MutableBlockPos(final double x, final double y, final double z) { this(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(final int x, final int y, final int z) {
            super.setX(x);
            super.setY(y);
            super.setZ(z);
            return this;
        }

        public MutableBlockPos set(final double x, final double y, final double z) { return set(Mth.floor(x), Mth.floor(y), Mth.floor(z)); }

        public MutableBlockPos set(final Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }

        public MutableBlockPos set(final long packed) { return set(getX(packed), getY(packed), getZ(packed)); }

        public MutableBlockPos setWithOffset(final Vec3i v, final int dx, final int dy, final int dz) {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }

        public MutableBlockPos setWithOffset(final Vec3i v, final Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }

        public MutableBlockPos move(final Direction d) { return move(d, 1); }

        public MutableBlockPos move(final Direction d, final int n) {
            return set(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
        }

        public MutableBlockPos move(final int dx, final int dy, final int dz) { return set(getX() + dx, getY() + dy, getZ() + dz); }

        public MutableBlockPos move(final Vec3i v) { return move(v.getX(), v.getY(), v.getZ()); }

        @Override public MutableBlockPos setX(final int x) { super.setX(x); return this; }
        @Override public MutableBlockPos setY(final int y) { super.setY(y); return this; }
        @Override public MutableBlockPos setZ(final int z) { super.setZ(z); return this; }

        @Override public BlockPos offset(final int dx, final int dy, final int dz) { return immutable().offset(dx, dy, dz); }
        @Override public BlockPos relative(final Direction d, final int n) { return immutable().relative(d, n); }
        @Override public BlockPos above() { return immutable().above(); }
        @Override public BlockPos below() { return immutable().below(); }

        @Override public BlockPos immutable() { return new BlockPos(getX(), getY(), getZ()); }
    }
}
