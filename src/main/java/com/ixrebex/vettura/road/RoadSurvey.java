/*
 * Turns the block a player clicks into road-building data: the ground point under the click, a
 * free road end from a facing and width, a road end read from a row of same-kind blocks, or a ramp
 * read from one-block steps. Positions along or across a way use the signed block coordinate from
 * edge, which grows in the direction of travel. End and Ramp are immutable value records; End can
 * be stored in and restored from NBT. Every query only reads the level.
 */
package com.ixrebex.vettura.road;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reads road ends, ramps and ground positions from the blocks a click hits.
 */
public final class RoadSurvey {
    /** How many blocks wide a road may be. */
    public static final int MAX_WIDTH = 16;
    /**
     * How many flat blocks in a row end the search for further steps of a ramp.
     */
    private static final int MAX_STEP_RUN = 8;

    /**
     * Where, and in which way, a road ends.
     *
     * <p>{@code dx,dz} is the direction of travel. The {@code x,z} is the centre of the road's
     * width, which is not always the centre of a block.
     */
    public record End(double x, double y, double z, double dx, double dz, int width, BlockState material, double grade, double curve) {
        /** An end with no grade or curve given. */
        public End(double x, double y, double z, double dx, double dz, int width, BlockState material) {
            // NaN marks a grade or curve that was not given; save leaves such values out and load
            // puts NaN back.
            this(x, y, z, dx, dz, width, material, Double.NaN, Double.NaN);
        }

        /** The same end with the given curve. */
        public End curved(double curve) {
            return new End(x, y, z, dx, dz, width, material, grade, curve);
        }

        public End graded(double grade) {
            return new End(x, y, z, dx, dz, width, material, grade, curve);
        }

        /**
         * X, Y, Z, Dx, Dz and W are always written; the block state is stored as its own compound
         * under Block.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.putDouble("X", x);
            t.putDouble("Y", y);
            t.putDouble("Z", z);
            t.putDouble("Dx", dx);
            t.putDouble("Dz", dz);
            t.putInt("W", width);
            t.put("Block", NbtUtils.writeBlockState(material));
            // Only finite values are written, so a NaN grade or curve is absent from the tag
            // rather than stored.
            if (Double.isFinite(grade)) t.putDouble("G", grade);
            if (Double.isFinite(curve)) t.putDouble("K", curve);
            return t;
        }

        /**
         * A tag without G or K gives NaN for that field, so an end saved without a grade or curve
         * comes back the same way.
         */
        public static End load(CompoundTag t) {
            return new End(
                t.getDouble("X"), t.getDouble("Y"), t.getDouble("Z"),
                t.getDouble("Dx"), t.getDouble("Dz"), t.getInt("W"),
                NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), t.getCompound("Block")),
                t.contains("G") ? t.getDouble("G") : Double.NaN,
                t.contains("K") ? t.getDouble("K") : Double.NaN);
        }

        /** Mirrors the end: the same point, the way it is met rather than the way it leaves. */
        public End flip() {
            // Negating NaN leaves NaN, so an end with no grade or curve keeps none after flipping;
            // a grade of 0.25 becomes -0.25.
            return new End(x, y, z, -dx, -dz, width, material, -grade, -curve);
        }

        /** The same end with another width and material; itself when nothing changes. */
        public End with(int width, BlockState material) {
            // Block states are compared with equals, so the same block with different properties
            // still yields a new end.
            return width == this.width && material.equals(this.material)
                ? this : new End(x, y, z, dx, dz, width, material, grade, curve);
        }

        /** Whether another end stands at the same point, facing the same way. */
        public boolean sameEdge(End o) {
            // Each coordinate may differ by less than 0.01 of a block.
            return Math.abs(o.x - x) < 0.01 && Math.abs(o.z - z) < 0.01
                && Math.abs(o.y - y) < 0.01 && sameWay(o.dx, o.dz);
        }

        /** Whether a direction points the same way as this end's, whatever their lengths. */
        public boolean sameWay(double ox, double oz) {
            // Both lengths are floored at 1e-9 so a zero direction does not divide by zero; (2, 0)
            // and (1, 0) both reduce to (1, 0) and match.
            double l = Math.max(Math.hypot(dx, dz), 1.0E-9);
            double m = Math.max(Math.hypot(ox, oz), 1.0E-9);
            return Math.abs(ox / m - dx / l) < 0.001 && Math.abs(oz / m - dz / l) < 0.001;
        }

        /**
         * Whether the way runs along an axis or exactly on a diagonal.
         */
        public boolean gridWay() {
            // (1, 1) and (0, -3) pass because one part is zero or both are equal; (2, 1) fails.
            double l = Math.max(Math.hypot(dx, dz), 1.0E-9);
            double ux = Math.abs(dx / l), uz = Math.abs(dz / l);
            return ux < 1.0E-6 || uz < 1.0E-6 || Math.abs(ux - uz) < 1.0E-6;
        }

        /** The same width and material at a new position and way; grade and curve are dropped. */
        public End moved(double x, double y, double z, double dx, double dz) {
            // Uses the seven-argument constructor, which sets grade and curve to NaN.
            return new End(x, y, z, dx, dz, width, material);
        }
    }

    /** The eight facings at 45°: S, SW, W, NW, N, NE, E, SE. */
    public static int facing(float yaw) {
        // Rounds to the nearest multiple of 45° and wraps: yaw 90 gives 2 (W), yaw -90 gives -2,
        // which wraps to 6 (E), and yaw 22 gives 0.
        return Math.floorMod(Math.round(yaw / 45f), 8);
    }

    /** The facing nearest a horizontal direction. */
    public static int facing(double x, double z) {
        // atan2(-x, z) puts (0, 1) at 0° and (1, 0) at -90°, the same convention as yaw, so (1, 0)
        // gives facing 6.
        return facing((float) Math.toDegrees(Math.atan2(-x, z)));
    }

    /** The unit of travel a 45° facing denotes, its components exact small integers. */
    public static int[] way(int facing) {
        // Diagonals come out as (±1, ±1), not unit length: facing 1 gives (-1, 1). Negative or
        // large facings are wrapped by floorMod first.
        double a = Math.toRadians(Math.floorMod(facing, 8) * 45);
        return new int[]{(int) Math.round(-Math.sin(a)), (int) Math.round(Math.cos(a))};
    }

    /**
     * The surface a click lands on, looking down through up to two open blocks; on a road
     * shape the height is that of its surface. Null when there is no such surface.
     */
    @Nullable
    public static BlockHitResult ground(Level level, BlockHitResult hit) {
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos p = hit.getBlockPos();
        // Steps down at most twice while the block is not yet a surface, and gives up as soon as
        // it meets a block that is neither air nor replaceable.
        for (int i = 0; i < 2 && !surface(level, p); p = p.below(), i++) if (!open(level, p)) return null;
        // Covers the case where both steps down were taken and still no surface was reached.
        if (!surface(level, p)) return null;
        // The fractions are kept strictly inside the block, so a hit on a block boundary still
        // reads the clicked block's own surface height.
        double fx = Mth.clamp(hit.getLocation().x - p.getX(), 0.001, 0.999);
        double fz = Mth.clamp(hit.getLocation().z - p.getZ(), 0.001, 0.999);
        // A full block's surface is its top face.
        double y = p.getY() + 1;
        if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity road) {
            RoadShapeBlockEntity.Layer at = road.at(fx, fz);
            // The layer under the point sets the height; without one, the block's own shape does.
            y = p.getY() + (at != null ? at.shape() : road.shape()).height(fx, fz);
        }
        // The returned hit always faces up, and its location is the surface point rather than the
        // raw click.
        return new BlockHitResult(new Vec3(p.getX() + fx, y, p.getZ() + fz), Direction.UP, p, false);
    }

    private static boolean surface(Level level, BlockPos p) {
        // A road shape counts as a surface without being a full block, as long as the space above
        // it is open.
        return top(level, p) || level.getBlockEntity(p) instanceof RoadShapeBlockEntity && open(level, p.above());
    }

    /**
     * Builds an end from a ground hit and a chosen facing rather than from nearby blocks. A
     * leaving end starts at the back edge of the clicked block and points along the facing; an
     * arriving end sits on the front edge and points back against the facing.
     */
    public static End free(BlockHitResult ground, int facing, int width, BlockState material, boolean arriving) {
        int[] f = way(facing);
        BlockPos b = ground.getBlockPos();
        double x = b.getX() + .5, z = b.getZ() + .5;
        // On a diagonal the end snaps to the nearest block corner, with no width adjustment.
        if (f[0] != 0 && f[1] != 0) {
            x = Math.round(ground.getLocation().x);
            z = Math.round(ground.getLocation().z);
        } else {
            if (width % 2 == 0) {
                // An even width centres on a block boundary, on the side that was clicked.
                int ax = -f[1], az = f[0];
                // The sign of the click's offset across the way picks the side. Facing 0, width 2,
                // a click at x 10.3 on block x 10: across is (-1, 0), side is 0.2, so x becomes
                // 10.0.
                double side = (ground.getLocation().x - x) * ax + (ground.getLocation().z - z) * az;
                x += ax * (side < 0 ? -.5 : .5);
                z += az * (side < 0 ? -.5 : .5);
            }
            // Moves half a block along the facing: forward for arriving, back for leaving. With
            // facing 0 on block z 20, an arriving end sits at z 21.0 and a leaving end at z 20.0.
            double s = arriving ? .5 : -.5;
            x += f[0] * s;
            z += f[1] * s;
        }
        // An arriving end points against the facing, so both kinds of end describe the way out of
        // the road.
        int sign = arriving ? -1 : 1;
        return new End(x, ground.getLocation().y, z, f[0] * sign, f[1] * sign, width, material);
    }

    /**
     * A ramp over steps: its uphill way, its span along and across that way, its height
     * profile as (position, height) stations, and its material.
     */
    public record Ramp(int ux, int uz, double from, double to, double left, double right,
                       List<double[]> profile, BlockState material) {
        @Override public boolean equals(Object o) {
            // The profile's arrays are compared by value.
            if (!(o instanceof Ramp r)) return false;
            if (!(r.ux == ux && r.uz == uz && r.from == from && r.to == to
                && r.left == left && r.right == right && r.material.equals(material)
                && r.profile.size() == profile.size())) return false;
            for (int i = 0; i < profile.size(); i++)
                if (r.profile.get(i)[0] != profile.get(i)[0] || r.profile.get(i)[1] != profile.get(i)[1])
                    return false;
            return true;
        }

        @Override public int hashCode() {
            // Profile contents and material are left out; this stays consistent with equals, since
            // equal ramps always share the hashed fields.
            return Objects.hash(ux, uz, from, to, left, right, profile.size());
        }

        /** The surface at a position along the way, interpolated between the profile's stations. */
        public double height(double s) {
            // Needs a non-empty profile; outside the stations, the height holds at the first or
            // last value.
            if (s <= profile.get(0)[0]) return profile.get(0)[1];
            for (int i = 0; i + 1 < profile.size(); i++) {
                double[] a = profile.get(i), b = profile.get(i + 1);
                // A zero-length segment returns its later height instead of dividing by zero. With
                // stations (8, 64) and (10, 64.5), s = 9 gives 64.25.
                if (s <= b[0]) return b[0] - a[0] < 1e-9 ? b[1] : a[1] + (b[1] - a[1]) * (s - a[0]) / (b[0] - a[0]);
            }
            return profile.get(profile.size() - 1)[1];
        }
    }

    private RoadSurvey() {}

    /**
     * Whether a block is a surface to build on: not air, a full collision shape, and open
     * space above.
     */
    public static boolean top(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return !s.isAir() && s.isCollisionShapeFullBlock(level, p) && open(level, p.above());
    }

    /** Whether a block space is air or replaceable. */
    static boolean open(Level level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        return s.isAir() || s.canBeReplaced();
    }

    /**
     * The ramp a click on a top face implies: the step beside the nearest edge of the clicked
     * block, widened across its way, with further steps followed up and down. The profile's
     * swings at the foot and head are spread over {@code run} blocks.
     */
    @Nullable
    public static Ramp ramp(Level level, BlockHitResult hit, int run) {
        // Only a click on the upper face of a top block can start a ramp.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        BlockPos h = hit.getBlockPos();
        if (!top(level, h)) return null;
        double fx = hit.getLocation().x - h.getX(), fz = hit.getLocation().z - h.getZ();

        // The step on the side whose edge is nearest the clicked point.
        Direction best = null;
        BlockPos lower = null, upper = null;
        double nearest = Double.POSITIVE_INFINITY;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = h.relative(d);
            BlockPos lo = null, up = null;
            // A neighbour that rises makes the clicked block the lower step; a neighbour that
            // drops makes it the upper step.
            boolean rises = top(level, n.above());
            // Either the neighbour rises one block, or it drops one block below the clicked one.
            if (rises) { lo = h; up = n.above(); }
            else if (open(level, n) && top(level, n.below())) { lo = n.below(); up = h; }
            if (lo == null) continue;
            // Distance from the click to the edge shared with that neighbour, as a fraction of a
            // block.
            double dist = switch (d) {
                case EAST -> 1 - fx; case WEST -> fx;
                case SOUTH -> 1 - fz; default -> fz;
            };
            if (dist < nearest) {
                nearest = dist;
                // Stored as the uphill way, so a drop on the west gives east.
                best = rises ? d : d.getOpposite();
                lower = lo;
                upper = up;
            }
        }
        if (best == null) return null;
        // The across axis is the uphill way turned clockwise. Both widening loops stop before the
        // span exceeds MAX_WIDTH, so a0..a1 covers at most 16 columns.
        Direction u = best, across = u.getClockWise();

        // Widen across the way while the neighbouring columns form the same step.
        int a0 = 0, a1 = 0;
        while ((a1 + 1 - a0) < MAX_WIDTH && step(level, lower.relative(across, a1 + 1), upper.relative(across, a1 + 1))) a1++;
        while ((a1 + 1 - a0) < MAX_WIDTH && step(level, lower.relative(across, a0 - 1), upper.relative(across, a0 - 1))) a0--;

        // The step edges, as (position along the way, lower height) pairs, followed uphill
        // and downhill until the ground stops stepping or stays flat too long.
        List<double[]> edges = new ArrayList<>();
        // The first station is where the upper block begins along the way, at the lower block's
        // top height.
        edges.add(new double[]{edge(upper, u), lower.getY() + 1});
        BlockPos at = upper; int flat = 0;
        // Flat tops are walked over, a one-block rise adds an edge at the current top height, and
        // anything else ends the search; at most 64 blocks are looked at.
        for (int k = 1; k <= 64 && flat < MAX_STEP_RUN; k++) {
            BlockPos next = at.relative(u);
            if (top(level, next)) { at = next; flat++; }
            else if (top(level, next.above())) { edges.add(new double[]{edge(next.above(), u), at.getY() + 1}); at = next.above(); flat = 0; }
            else break;
        }
        // Downhill, each one-block drop adds an edge at the front of the list, so edges stay in
        // increasing position order.
        at = lower; flat = 0;
        for (int k = 1; k <= 64 && flat < MAX_STEP_RUN; k++) {
            BlockPos next = at.relative(u.getOpposite());
            if (top(level, next)) { at = next; flat++; }
            else if (open(level, next) && top(level, next.below())) { edges.add(0, new double[]{edge(at, u), next.getY()}); at = next.below(); flat = 0; }
            else break;
        }

        // Each edge becomes a station at mid-step height. The foot and head stations hold the
        // lowest and highest levels half a run away, rounded out to whole blocks. One edge (10,
        // 64) with run 4 gives (8, 64), (8, 64), (10, 64.5), (12, 65), (12, 65).
        List<double[]> profile = new ArrayList<>();
        double half = run / 2.0;
        double foot = Math.floor(edges.get(0)[0] - half), head = Math.ceil(edges.get(edges.size() - 1)[0] + half);
        profile.add(new double[]{foot, edges.get(0)[1]});
        profile.add(new double[]{edges.get(0)[0] - half, edges.get(0)[1]});
        for (double[] e : edges) profile.add(new double[]{e[0], e[1] + .5});
        double[] last = edges.get(edges.size() - 1);
        profile.add(new double[]{last[0] + half, last[1] + 1});
        profile.add(new double[]{head, last[1] + 1});
        // Both bounds use the signed across coordinate, so right minus left is always the column
        // count a1 - a0 + 1.
        double c0 = along(lower.relative(across, a0), across), c1 = along(lower.relative(across, a1), across) + 1;
        // The ramp takes the material of the lower block it was read from.
        return new Ramp(u.getStepX(), u.getStepZ(), foot, head, c0, c1, profile, level.getBlockState(lower));
    }

    /** Whether both the lower and the upper block of a step are tops. */
    private static boolean step(Level level, BlockPos lower, BlockPos upper) {
        return top(level, lower) && top(level, upper);
    }

    /* The block's coordinate along the direction's axis, negated from its far side for negative directions. */
    private static double edge(BlockPos block, Direction d) {
        // Position along the direction where the block starts. Block x 5 gives 5 going east and -6
        // going west, so the value always grows in the direction of travel.
        double c = d.getAxis() == Direction.Axis.X ? block.getX() : block.getZ();
        return d.getAxisDirection() == Direction.AxisDirection.POSITIVE ? c : -(c + 1);
    }

    private static double along(BlockPos block, Direction d) {
        // The same signed coordinate, applied across the way to measure the ramp's span.
        return edge(block, d);
    }

    /**
     * The road end a click on a top face implies.
     *
     * <p>A block with exactly one neighbour of its kind faces away from it. Otherwise each
     * side not continued by the same block is tried, and the one with the shortest edge row
     * is taken. The width is the edge row's length; past {@link #MAX_WIDTH} it is 0 and the
     * end is centred on the clicked block.
     */
    @Nullable
    public static End end(Level level, BlockHitResult hit) {
        // Like ramp, this needs a click on the upper face of a top block.
        if (hit.getType() != HitResult.Type.BLOCK || hit.getDirection() != Direction.UP) return null;
        BlockPos h = hit.getBlockPos();
        if (!top(level, h)) return null;
        BlockState block = level.getBlockState(h);
        // Sides continued by the same block, and sides that are not.
        List<Direction> out = new ArrayList<>(), in = new ArrayList<>();
        for (Direction d : Direction.Plane.HORIZONTAL)
            (same(level, h.relative(d), block) ? in : out).add(d);
        // A block surrounded on all four sides by its own kind has no open side to end on.
        if (out.isEmpty()) return null;

        int lo = 0, hi = 0;
        Direction way;
        // With none, two or three same-kind neighbours, every open side is measured instead.
        if (in.size() == 1) {
            // One neighbour of the same kind: the end faces away from it.
            way = in.get(0).getOpposite();
        } else {
            // Otherwise the open side with the shortest edge row.
            way = null;
            int shortest = Integer.MAX_VALUE;
            // For each open side, the row grows both ways along the clockwise turn of that side
            // while the blocks stay of the same kind and are also open on that side. The clicked
            // block counts as a member without being checked. Ties keep the first side tried.
            for (Direction d : out) {
                Direction side = d.getClockWise();
                int a = 0, b = 0;
                while (b - a < MAX_WIDTH + 1 && endRow(level, h.relative(side, b + 1), d, block)) b++;
                while (b - a < MAX_WIDTH + 1 && endRow(level, h.relative(side, a - 1), d, block)) a--;
                if (b - a < shortest) { shortest = b - a; way = d; lo = a; hi = b; }
            }
        }
        Direction side = way.getClockWise();
        // With exactly one same-kind neighbour, the row is measured only along the chosen way.
        if (in.size() == 1) {
            while (hi - lo < MAX_WIDTH + 1 && endRow(level, h.relative(side, hi + 1), way, block)) hi++;
            while (hi - lo < MAX_WIDTH + 1 && endRow(level, h.relative(side, lo - 1), way, block)) lo--;
        }
        // Rows stop growing once they are known to be too wide, so any width past MAX_WIDTH
        // becomes 0.
        int width = hi - lo + 1;
        // An even row lands on a block boundary: with lo -1 and hi 2, the width is 4 and mid is
        // 0.5.
        double mid = width > MAX_WIDTH ? 0 : (lo + hi) / 2.0;
        if (width > MAX_WIDTH) width = 0;
        // The end sits on the clicked block's face on the side of the way, moved across to the
        // middle of the row.
        double x = h.getX() + .5 + side.getStepX() * mid + way.getStepX() * .5;
        double z = h.getZ() + .5 + side.getStepZ() * mid + way.getStepZ() * .5;
        return new End(x, h.getY() + 1, z, way.getStepX(), way.getStepZ(), width, block);
    }

    /** A top of the same block as the given state. */
    private static boolean same(Level level, BlockPos p, BlockState block) {
        // Compares blocks, not states, so the same block with other properties still counts as the
        // same kind.
        return level.getBlockState(p).getBlock() == block.getBlock() && top(level, p);
    }

    /** A top of the same kind, whose neighbour along the end's way is not: the end's edge. */
    private static boolean endRow(Level level, BlockPos p, Direction d, BlockState block) {
        // A row member must still be open on the end's side, so the row stops where the road
        // continues past it.
        return same(level, p, block) && !same(level, p.relative(d), block);
    }

}
