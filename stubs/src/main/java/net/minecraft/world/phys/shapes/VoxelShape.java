/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.VoxelShape: an immutable list of boxes in block-local space, with real bounds, move, max and ray clip. */
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    /** The box around every part; a zero box at the origin for an empty shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) return new AABB(0, 0, 0, 0, 0, 0);
        AABB b = boxes.get(0);
        for (int i = 1; i < boxes.size(); i++) b = b.minmax(boxes.get(i));
        return b;
    }

    public double min(final Direction.Axis axis) {
        double m = Double.POSITIVE_INFINITY;
        for (final AABB b : boxes) m = Math.min(m, b.min(axis));
        return m;
    }

    public double max(final Direction.Axis axis) {
        double m = Double.NEGATIVE_INFINITY;
        for (final AABB b : boxes) m = Math.max(m, b.max(axis));
        return m;
    }

    /**
     * The top along axis of the boxes covering the point (primary, secondary) on the other two axes, taken in
     * the cyclic order after axis (Y: z then x; X: y then z; Z: x then y); negative infinity if none covers it.
     */
    public double max(final Direction.Axis axis, final double primary, final double secondary) {
        final Direction.Axis a1 = next(axis), a2 = next(a1);
        double m = Double.NEGATIVE_INFINITY;
        for (final AABB b : boxes) {
            if (primary >= b.min(a1) && primary < b.max(a1) && secondary >= b.min(a2) && secondary < b.max(a2)) {
                m = Math.max(m, b.max(axis));
            }
        }
        return m;
    }

    private static Direction.Axis next(final Direction.Axis a) {
        return a == Direction.Axis.X ? Direction.Axis.Y : a == Direction.Axis.Y ? Direction.Axis.Z : Direction.Axis.X;
    }

    public VoxelShape move(final double dx, final double dy, final double dz) {
        if (boxes.isEmpty()) return this;
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The same space as fewer boxes, merged on a grid of the boxes' edges. */
    public VoxelShape optimize() {
        return boxes.size() < 2 ? this : Shapes.join(this, Shapes.empty(), BooleanOp.OR);
    }

    /** The nearest hit of the segment from -> to on this shape placed at pos, or null when it misses. */
    @Nullable
    public BlockHitResult clip(final Vec3 from, final Vec3 to, final BlockPos pos) {
        if (boxes.isEmpty()) return null;
        final Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-7) return null;
        Vec3 best = null;
        AABB hitBox = null;
        for (final AABB b : boxes) {
            final AABB m = b.move(pos);
            final Optional<Vec3> at = m.clip(from, to);
            if (at.isPresent() && (best == null || from.distanceToSqr(at.get()) < from.distanceToSqr(best))) {
                best = at.get();
                hitBox = m;
            }
        }
        if (best == null) {
            for (final AABB b : boxes) {
                if (b.move(pos).contains(from)) return new BlockHitResult(from, Direction.getNearest(-d.x, -d.y, -d.z), pos, true);
            }
            return null;
        }
        return new BlockHitResult(best, face(hitBox, best), pos, false);
    }

    private static Direction face(final AABB b, final Vec3 p) {
        final double[] dist = {Math.abs(p.x - b.minX), Math.abs(p.x - b.maxX), Math.abs(p.y - b.minY),
                Math.abs(p.y - b.maxY), Math.abs(p.z - b.minZ), Math.abs(p.z - b.maxZ)};
        final Direction[] faces = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return faces[best];
    }

    @Override
    public String toString() { return "VoxelShape" + boxes; }
}
