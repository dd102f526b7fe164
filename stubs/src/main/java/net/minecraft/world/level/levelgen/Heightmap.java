/* Stand-in skeleton for net.minecraft.world.level.levelgen.Heightmap: not yet written. */
package net.minecraft.world.level.levelgen;

public class Heightmap {
}
