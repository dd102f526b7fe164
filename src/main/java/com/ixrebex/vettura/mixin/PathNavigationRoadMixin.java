/*
 * Redirects the getFloorLevel call in PathNavigation.getGroundY. Both road lookups return NaN when
 * they have no answer, which is how each step decides to try the next. The result is a world Y
 * value, like the vanilla getFloorLevel it replaces.
 */
package com.ixrebex.vettura.mixin;

import com.ixrebex.vettura.road.RoadShapeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Path navigation's ground height reads road blocks at the centre of the column: first
// the road block below, then one reaching over the position, else vanilla's floor level.
@Mixin(PathNavigation.class)
public abstract class PathNavigationRoadMixin {
    @Redirect(method = "getGroundY", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/pathfinder/WalkNodeEvaluator;getFloorLevel(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)D"))
    private double vettura$roadFloorAtCentre(BlockGetter level, BlockPos pos) {
        BlockPos below = pos.below();
        // standingTop is relative to the block below; 0.25 over a road block at y = 63 gives
        // 63.25.
        double top = RoadShapeBlock.standingTop(level, below, level.getBlockState(below), 0.5, 0.5);
        if (!Double.isNaN(top)) {
            return below.getY() + top;
        }
        // floorOver's result is returned as is, with no block offset added, so it is already a
        // world Y.
        double over = RoadShapeBlock.floorOver(level, pos, 0.5, 0.5);
        return Double.isNaN(over) ? WalkNodeEvaluator.getFloorLevel(level, pos) : over;
    }
}
