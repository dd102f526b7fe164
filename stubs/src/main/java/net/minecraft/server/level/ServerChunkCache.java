/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerChunkCache: the server's chunk source; every chunk of the flat world is always loaded. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator = new FlatLevelSource();

    public ServerChunkCache(final ServerLevel level) { this.level = level; }

    @Override
    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return generator; }

    /** Chunk tracking follows a player; nothing is tracked here. */
    public void move(final ServerPlayer player) {
    }

    /** A block changed; no chunk packets are sent from here. */
    public void blockChanged(final BlockPos pos) {
    }
}
