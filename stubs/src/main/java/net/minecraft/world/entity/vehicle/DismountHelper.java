/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.vehicle.DismountHelper: checks for a
   spot where a rider can get off. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class DismountHelper {
    /** A floor height (from a block's collision top) that one can stand on: finite and below 1. */
    public static boolean isBlockFloorValid(double floor) {
        return !Double.isInfinite(floor) && floor < 1.0;
    }

    /** Whether the box is free of collisions. */
    public static boolean canDismountTo(Level level, LivingEntity passenger, AABB box) {
        return level.noCollision(passenger, box);
    }
}
