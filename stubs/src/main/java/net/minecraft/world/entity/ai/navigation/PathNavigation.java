/* Stand-in skeleton for net.minecraft.world.entity.ai.navigation.PathNavigation: not yet written. */
package net.minecraft.world.entity.ai.navigation;

public class PathNavigation {
}
