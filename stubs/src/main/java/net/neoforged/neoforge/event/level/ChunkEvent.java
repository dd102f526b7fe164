/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.event.level.ChunkEvent: a chunk of a level loads or unloads. */
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(ChunkAccess chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /**
     * NeoForge's Load also tells through isNewChunk whether the chunk was just generated, and this
     * Load does not.
     */
    public static class Load extends ChunkEvent {
        public Load(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(ChunkAccess chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}
