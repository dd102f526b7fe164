/* Stand-in skeleton for net.minecraft.world.level.pathfinder.PathComputationType: not yet written. */
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
}
