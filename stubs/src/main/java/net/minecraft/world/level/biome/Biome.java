/* Stand-in skeleton for net.minecraft.world.level.biome.Biome: not yet written. */
package net.minecraft.world.level.biome;

public class Biome {
}
