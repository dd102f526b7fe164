/* Stand-in for Minecraft 1.21.1's net.minecraft.core.Direction: the six block faces with real axis, step, opposite, rotation and nearest-direction math. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;

import org.joml.Vector3f;

public enum Direction implements StringRepresentable {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    private static final Direction[] VALUES = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int data3d;
    private final int oppositeIndex;
    private final int data2d;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final Vec3i normal;

    Direction(final int data3d, final int oppositeIndex, final int data2d, final String name,
            final AxisDirection axisDirection, final Axis axis, final int sx, final int sy, final int sz) {
        this.data3d = data3d;
        this.oppositeIndex = oppositeIndex;
        this.data2d = data2d;
        this.name = name;
        this.axisDirection = axisDirection;
        this.axis = axis;
        this.normal = new Vec3i(sx, sy, sz);
    }

    public int get3DDataValue() { return data3d; }
    public int get2DDataValue() { return data2d; }
    public AxisDirection getAxisDirection() { return axisDirection; }
    public Axis getAxis() { return axis; }
    public Direction getOpposite() { return VALUES[oppositeIndex]; }
    public Vec3i getNormal() { return normal; }
    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public Vector3f step() { return new Vector3f(getStepX(), getStepY(), getStepZ()); }
    public String getName() { return name; }
    @Override public String getSerializedName() { return name; }

    public static Direction from3DDataValue(final int v) { return VALUES[Math.abs(v % 6)]; }
    public static Direction from2DDataValue(final int v) { return BY_2D[Math.abs(v % 4)]; }

    public static Direction fromYRot(final double yRot) { return from2DDataValue(Mth.floor(yRot / 90.0 + 0.5) & 3); }

    public float toYRot() { return (data2d & 3) * 90.0F; }

    /** Turns 90 degrees clockwise seen from above; vertical directions are returned unchanged. */
    public Direction getClockWise() {
        // UP and DOWN fall to the default arm and come back unchanged in this stub, unlike
        // Minecraft, which throws an IllegalStateException for a vertical direction.
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> this;
        };
    }

    public Direction getCounterClockWise() {
        // As with getClockWise, UP and DOWN are returned unchanged here, whereas Minecraft throws
        // an IllegalStateException for them.
        return switch (this) {
            case NORTH -> WEST;
            case WEST -> SOUTH;
            case SOUTH -> EAST;
            case EAST -> NORTH;
            default -> this;
        };
    }

    public static Direction fromAxisAndDirection(final Axis axis, final AxisDirection dir) {
        for (final Direction d : VALUES) if (d.axis == axis && d.axisDirection == dir) return d;
        throw new IllegalArgumentException("No such direction: " + axis + " " + dir);
    }

    /** The direction whose normal has the largest positive dot product with (x, y, z); NORTH if none is positive. */
    public static Direction getNearest(final double x, final double y, final double z) {
        Direction best = NORTH;
        double most = 0.0;
        for (final Direction d : VALUES) {
            final double dot = x * d.getStepX() + y * d.getStepY() + z * d.getStepZ();
            if (dot > most) {
                most = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction getNearest(final float x, final float y, final float z) { return getNearest((double) x, y, (double) z); }

    public static Direction getRandom(final RandomSource random) { return VALUES[random.nextInt(6)]; }

    @Override public String toString() { return name; }

    public enum Axis implements StringRepresentable, Predicate<Direction> {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(final String name) { this.name = name; }

        public String getName() { return name; }
        public boolean isVertical() { return this == Y; }
        public boolean isHorizontal() { return this != Y; }
        public int choose(final int x, final int y, final int z) { return this == X ? x : this == Y ? y : z; }
        public double choose(final double x, final double y, final double z) { return this == X ? x : this == Y ? y : z; }
        @Override public boolean test(final Direction d) { return d != null && d.getAxis() == this; }
        @Override public String getSerializedName() { return name; }
        @Override public String toString() { return name; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(final int step) { this.step = step; }

        public int getStep() { return step; }
        public AxisDirection opposite() { return this == POSITIVE ? NEGATIVE : POSITIVE; }
    }

    public enum Plane implements Iterable<Direction>, Predicate<Direction> {
        HORIZONTAL(List.of(NORTH, EAST, SOUTH, WEST)),
        VERTICAL(List.of(UP, DOWN));

        private final List<Direction> faces;

        Plane(final List<Direction> faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
        public Stream<Direction> stream() { return faces.stream(); }
        @Override public boolean test(final Direction d) { return d != null && faces.contains(d); }
        public Direction getRandomDirection(final RandomSource random) { return faces.get(random.nextInt(faces.size())); }
    }
}
