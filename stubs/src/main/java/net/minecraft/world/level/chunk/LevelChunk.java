/* Stand-in skeleton for net.minecraft.world.level.chunk.LevelChunk: not yet written. */
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
