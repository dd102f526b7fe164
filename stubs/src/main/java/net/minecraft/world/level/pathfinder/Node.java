/* Stand-in skeleton for net.minecraft.world.level.pathfinder.Node: not yet written. */
package net.minecraft.world.level.pathfinder;

public class Node {
}
