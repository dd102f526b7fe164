/* Stand-in skeleton for net.minecraft.world.level.pathfinder.NodeEvaluator: not yet written. */
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
