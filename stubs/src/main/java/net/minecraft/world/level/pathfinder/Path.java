/* Stand-in skeleton for net.minecraft.world.level.pathfinder.Path: not yet written. */
package net.minecraft.world.level.pathfinder;

public class Path {
}
