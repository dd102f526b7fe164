/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.HitResult: the location and kind of a ray hit. */
package net.minecraft.world.phys;

public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(final Vec3 location) {
        this.location = location;
    }

    public abstract Type getType();

    public Vec3 getLocation() { return location; }

    public enum Type {
        MISS, BLOCK, ENTITY
    }
}
