/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.BlockGetter: read access to blocks, with a real voxel ray walk for clip. */
package net.minecraft.world.level;


import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(final BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** Top of the collision at pos, or of the block below reaching into pos (minus one); -infinity when neither. */
    default double getBlockFloorHeight(final BlockPos pos) {
        final VoxelShape here = getBlockState(pos).getCollisionShape(this, pos);
        if (!here.isEmpty()) return here.max(Direction.Axis.Y);
        final BlockPos below = pos.below();
        final VoxelShape under = getBlockState(below).getCollisionShape(this, below);
        final double top = under.isEmpty() ? 0 : under.max(Direction.Axis.Y);
        return top >= 1.0 ? top - 1.0 : Double.NEGATIVE_INFINITY;
    }

    /** Walks the blocks along the segment in order and returns the first shape or fluid it meets. */
    default BlockHitResult clip(final ClipContext context) {
        final Vec3 from = context.getFrom(), to = context.getTo();
        final double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        if (dx == 0 && dy == 0 && dz == 0) return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to.x, to.y, to.z));
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        final int ex = Mth.floor(to.x), ey = Mth.floor(to.y), ez = Mth.floor(to.z);
        final int sx = dx > 0 ? 1 : dx < 0 ? -1 : 0, sy = dy > 0 ? 1 : dy < 0 ? -1 : 0, sz = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        final double ddx = sx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        final double ddy = sy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        final double ddz = sz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.POSITIVE_INFINITY : (sx > 0 ? x + 1 - from.x : from.x - x) * ddx;
        double ty = sy == 0 ? Double.POSITIVE_INFINITY : (sy > 0 ? y + 1 - from.y : from.y - y) * ddy;
        double tz = sz == 0 ? Double.POSITIVE_INFINITY : (sz > 0 ? z + 1 - from.z : from.z - z) * ddz;
        final int steps = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z);
        for (int i = 0; i <= steps; i++) {
            final BlockPos pos = new BlockPos(x, y, z);
            final BlockState state = getBlockState(pos);
            final BlockHitResult block = ClipContext.hit(from, dx, dy, dz, context.getBlockShape(state, this, pos), pos);
            final BlockHitResult fluid = ClipContext.hit(from, dx, dy, dz, context.getFluidShape(getFluidState(pos), this, pos), pos);
            if (block != null || fluid != null) {
                if (block == null) return fluid;
                if (fluid == null) return block;
                return from.distanceToSqr(block.getLocation()) <= from.distanceToSqr(fluid.getLocation()) ? block : fluid;
            }
            if (tx <= ty && tx <= tz) { x += sx; tx += ddx; }
            else if (ty <= tz) { y += sy; ty += ddy; }
            else { z += sz; tz += ddz; }
        }
        return BlockHitResult.miss(to, ClipContext.face(-dx, -dy, -dz), BlockPos.containing(to.x, to.y, to.z));
    }
}
