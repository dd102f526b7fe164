/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: walking nodes: a free cell over something to stand on, one step up or a short drop. */
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class WalkNodeEvaluator extends NodeEvaluator {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    @Override
    public @Nullable Node getStart() {
        if (mob == null || currentContext == null) return null;
        final BlockPos pos = mob.blockPosition();
        final Node start = getNode(pos.getX(), pos.getY(), pos.getZ());
        start.type = pathType(currentContext, pos);
        return start;
    }

    /** For each side: the same level, else one step up when blocked, else a drop of up to three over open air. */
    @Override
    public int getNeighbors(final Node[] out, final Node node) {
        if (currentContext == null) return 0;
        int n = 0;
        // Only the four sides are tried; Minecraft's evaluator also tries diagonals and takes the
        // step height and drop length from the mob, where this one fixes them at one block up and
        // three down.
        for (final Direction d : HORIZONTAL) {
            if (n >= out.length) break;
            final int x = node.x + d.getStepX(), z = node.z + d.getStepZ();
            int found = Integer.MIN_VALUE;
            final PathType level = pathType(currentContext, new BlockPos(x, node.y, z));
            if (walkable(level)) found = node.y;
            else if (level == PathType.BLOCKED) {
                if (pathType(currentContext, new BlockPos(node.x, node.y + 1, node.z)) != PathType.BLOCKED
                        && walkable(pathType(currentContext, new BlockPos(x, node.y + 1, z)))) found = node.y + 1;
            } else if (level == PathType.OPEN) {
                for (int dy = 1; dy <= 3; dy++) {
                    final PathType t = pathType(currentContext, new BlockPos(x, node.y - dy, z));
                    if (walkable(t)) { found = node.y - dy; break; }
                    if (t != PathType.OPEN) break;
                }
            }
            if (found == Integer.MIN_VALUE) continue;
            final Node next = getNode(x, found, z);
            next.type = pathType(currentContext, new BlockPos(x, found, z));
            out[n++] = next;
        }
        return n;
    }

    private static boolean walkable(final PathType type) { return type == PathType.WALKABLE || type == PathType.WATER; }

    /** The height a mob standing in pos has its feet at: the top of the collision just below. */
    public static double getFloorLevel(final BlockGetter level, final BlockPos pos) {
        final BlockPos below = pos.below();
        final VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
        return below.getY() + (shape.isEmpty() ? 0.0 : shape.max(Direction.Axis.Y));
    }

    public static PathType getPathTypeStatic(final Mob mob, final BlockPos pos) { return pathType(mob.level(), pos); }

    /**
     * Sorts cells into these six kinds only; Minecraft's evaluator tells apart many more, such as
     * doors, fire and leaves, each with its own malus.
     */
    private static PathType pathType(final BlockGetter level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        final FluidState fluid = state.getFluidState();
        if (fluid.is(FluidTags.LAVA)) return PathType.LAVA;
        if (fluid.is(FluidTags.WATER)) return PathType.WATER;
        if (state.getBlock() instanceof FenceBlock || state.getBlock() instanceof WallBlock) return PathType.FENCE;
        if (!state.getCollisionShape(level, pos).isEmpty() && !state.isPathfindable(PathComputationType.LAND)) return PathType.BLOCKED;
        final BlockPos below = pos.below();
        final BlockState under = level.getBlockState(below);
        if (under.getBlock() instanceof FenceBlock || under.getBlock() instanceof WallBlock) return PathType.BLOCKED;
        return under.getCollisionShape(level, below).isEmpty() && under.getFluidState().isEmpty() ? PathType.OPEN : PathType.WALKABLE;
    }
}
