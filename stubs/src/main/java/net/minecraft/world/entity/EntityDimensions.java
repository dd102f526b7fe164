/* Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityDimensions: an entity's width,
   height and eye height, and the box they make around a foot position. */
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft 1.21.1's record also holds passenger and other attachment points, while this stub's
 * record has no such component.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    private static final float DEFAULT_EYE_HEIGHT = 0.85F;

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * DEFAULT_EYE_HEIGHT, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight) {
        return new EntityDimensions(width, height, eyeHeight, fixed);
    }

    public EntityDimensions scale(float factor) {
        return fixed || factor == 1.0F ? this
                : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false);
    }

    public AABB makeBoundingBox(Vec3 pos) {
        return makeBoundingBox(pos.x, pos.y, pos.z);
    }

    public AABB makeBoundingBox(double x, double y, double z) {
        float half = width / 2.0F;
        return new AABB(x - half, y, z - half, x + half, y + height, z + half);
    }
}
