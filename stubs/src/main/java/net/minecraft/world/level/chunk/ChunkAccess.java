/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.ChunkAccess: a 16x16 column of a world. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(final ChunkPos chunkPos) { this.chunkPos = chunkPos; }

    public ChunkPos getPos() { return chunkPos; }
}
