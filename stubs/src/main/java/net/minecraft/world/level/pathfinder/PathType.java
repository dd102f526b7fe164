/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.PathType: what a path cell is like, with its cost (negative: impassable). */
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    FENCE(-1.0F),
    WATER(8.0F),
    LAVA(-1.0F);

    private final float malus;

    PathType(final float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
