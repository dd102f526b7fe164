/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.ChunkGenerator: a world generator; the flat world is never generated here. */
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
