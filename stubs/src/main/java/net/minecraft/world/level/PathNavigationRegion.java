/* Stand-in skeleton for net.minecraft.world.level.PathNavigationRegion: not yet written. */
package net.minecraft.world.level;

public class PathNavigationRegion {
}
