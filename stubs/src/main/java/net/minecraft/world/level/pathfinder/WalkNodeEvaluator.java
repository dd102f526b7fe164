/* Stand-in skeleton for net.minecraft.world.level.pathfinder.WalkNodeEvaluator: not yet written. */
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator {
}
