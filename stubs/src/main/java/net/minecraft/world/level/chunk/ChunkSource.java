/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.ChunkSource: hands out the chunks of a level; all of them are always present. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    public abstract BlockGetter getLevel();

    public @Nullable LevelChunk getChunk(final int x, final int z, final boolean load) {
        return getLevel() instanceof Level level ? level.getChunk(x, z) : null;
    }

    public @Nullable LevelChunk getChunkNow(final int x, final int z) { return getChunk(x, z, false); }

    public boolean hasChunk(final int x, final int z) { return getChunkNow(x, z) != null; }
}
