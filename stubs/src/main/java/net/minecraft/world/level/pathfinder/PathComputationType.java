/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.pathfinder.PathComputationType: walking, swimming or flying paths. */
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
