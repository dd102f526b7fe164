/*
 * Redirects every VoxelShape.max call inside MoveControl.tick. For the Y axis it asks
 * RoadShapeBlock.standingTop for a height at the mob's block position, passing the mob's offsets
 * within that block. A NaN answer means there is no road value, and the call falls back to the
 * shape's real maximum.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.road.RoadShapeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// When the move control reads the top of the shape under a mob, a road block answers
// with its standing height at the mob's own position inside the block instead of the
// shape's maximum.
@Mixin(MoveControl.class)
public abstract class MoveControlRoadMixin {
    @Shadow
    @Final
    protected Mob mob;

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/phys/shapes/VoxelShape;max(Lnet/minecraft/core/Direction$Axis;)D"))
    private double vettura$roadStandingTop(VoxelShape shape, Direction.Axis axis) {
        // Other axes always go to the shape's own max unchanged.
        if (axis == Direction.Axis.Y) {
            BlockPos pos = mob.blockPosition();
            // Offsets are block-local; a mob at x = 10.3 in block 10 passes 0.3, and one at x =
            // -2.7 in block -3 also passes 0.3.
            double top = RoadShapeBlock.standingTop(mob.level(), pos, mob.level().getBlockState(pos),
                    mob.getX() - pos.getX(), mob.getZ() - pos.getZ());
            if (!Double.isNaN(top)) {
                return top;
            }
        }
        return shape.max(axis);
    }
}
