/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerChunkCache: the server's chunk source; every chunk of the flat world is always loaded. Block changes are kept for an attached client, which takes them each tick as the chunk holders' broadcast would send them. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.FlatLevelSource;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator = new FlatLevelSource();
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private boolean watched;

    public ServerChunkCache(final ServerLevel level) { this.level = level; }

    @Override
    public ServerLevel getLevel() { return level; }

    public ChunkGenerator getGenerator() { return generator; }

    /** Chunk tracking follows a player; nothing is tracked here. */
    public void move(final ServerPlayer player) {
    }

    /** A block changed: once a client watches (watchBlockChanges), the position waits for takeChangedBlocks. */
    public void blockChanged(final BlockPos pos) {
        if (watched) changed.add(pos.immutable());
    }

    /** From now on changed positions are kept for a client (launcher hook: the integrated client joined). */
    public void watchBlockChanges() {
        watched = true;
    }

    /** The positions changed since the last call, oldest first (launcher hook: the chunk holder's broadcast). */
    public List<BlockPos> takeChangedBlocks() {
        final List<BlockPos> out = new ArrayList<>(changed);
        changed.clear();
        return out;
    }
}
