/* Stand-in skeleton for net.minecraft.world.level.chunk.LevelChunkSection: not yet written. */
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
