/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ClipContext: a ray segment and which block and fluid shapes it stops at. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    private final CollisionContext collisionContext;

    /** The entity is accepted for the signature; shapes here do not depend on who asks. */
    public ClipContext(final Vec3 from, final Vec3 to, final ClipContext.Block block, final ClipContext.Fluid fluid, @Nullable final Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        // The context stays empty even for a non-null entity, unlike Minecraft, which uses
        // CollisionContext.of(entity), so entity-aware collision shapes never change here.
        this.collisionContext = CollisionContext.empty();
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public VoxelShape getBlockShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return switch (block) {
            // FALLDAMAGE_RESETTING gives the collision shape here, unlike Minecraft, which gives a
            // full block for the fall-damage-resetting tag and empty otherwise.
            case COLLIDER, FALLDAMAGE_RESETTING -> state.getCollisionShape(level, pos, collisionContext);
            case OUTLINE -> state.getShape(level, pos, collisionContext);
            case VISUAL -> state.getVisualShape(level, pos, collisionContext);
        };
    }

    public VoxelShape getFluidShape(final FluidState state, final BlockGetter level, final BlockPos pos) {
        if (state.isEmpty() || !fluid.canPick(state)) return Shapes.empty();
        // The 1.0E-3 floor on height is this stub's own; Minecraft takes FluidState.getShape
        // unchanged.
        return Shapes.box(0, 0, 0, 1, Math.max(state.getHeight(level, pos), 1.0E-3), 1);
    }

    /** First entry of the segment from + t * d (t in [0, 1]) into a box of the shape placed at pos, or null. */
    static @Nullable BlockHitResult hit(final Vec3 from, final double dx, final double dy, final double dz, final VoxelShape shape, final BlockPos pos) {
        if (shape.isEmpty()) return null;
        double best = Double.POSITIVE_INFINITY;
        Direction face = null;
        boolean inside = false;
        for (final AABB b : shape.toAabbs()) {
            final double[] lo = {pos.getX() + b.minX, pos.getY() + b.minY, pos.getZ() + b.minZ};
            final double[] hi = {pos.getX() + b.maxX, pos.getY() + b.maxY, pos.getZ() + b.maxZ};
            final double[] o = {from.x, from.y, from.z};
            final double[] d = {dx, dy, dz};
            double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
            int axis = -1;
            boolean ok = true;
            for (int a = 0; a < 3 && ok; a++) {
                if (d[a] == 0) {
                    if (o[a] < lo[a] || o[a] > hi[a]) ok = false;
                    continue;
                }
                double t0 = (lo[a] - o[a]) / d[a], t1 = (hi[a] - o[a]) / d[a];
                if (t0 > t1) { final double s = t0; t0 = t1; t1 = s; }
                if (t0 > enter) { enter = t0; axis = a; }
                exit = Math.min(exit, t1);
            }
            if (!ok || enter > exit || exit < 0 || enter > 1) continue;
            final boolean in = enter < 0;
            final double t = in ? 0 : enter;
            if (t < best) {
                best = t;
                inside = in;
                face = in || axis < 0 ? face(-dx, -dy, -dz)
                        : axis == 0 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                        : axis == 1 ? (dy > 0 ? Direction.DOWN : Direction.UP)
                        : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
            }
        }
        if (face == null) return null;
        return new BlockHitResult(new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best), face, pos, inside);
    }

    /** The direction closest to (x, y, z). */
    static Direction face(final double x, final double y, final double z) {
        final double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(final FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> state.is(FluidTags.WATER);
            };
        }
    }
}
