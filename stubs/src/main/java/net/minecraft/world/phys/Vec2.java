/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.Vec2: an immutable float 2D vector (used for x/y rotations). */
package net.minecraft.world.phys;

public class Vec2 {
    public static final Vec2 ZERO = new Vec2(0.0F, 0.0F);
    public final float x;
    public final float y;

    public Vec2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(final Object o) { return this == o || o instanceof Vec2 v && Float.compare(v.x, x) == 0 && Float.compare(v.y, y) == 0; }

    @Override
    public int hashCode() { return 31 * Float.hashCode(x) + Float.hashCode(y); }

    @Override
    public String toString() { return "(" + x + ", " + y + ")"; }
}
