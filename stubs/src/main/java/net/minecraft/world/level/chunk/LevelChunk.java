/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunk: a live view of one chunk column of a level; reads go to the level. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final LevelChunkSection[] sections;

    public LevelChunk(final Level level, final ChunkPos pos) {
        super(pos);
        this.level = level;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
    }

    public Level getLevel() { return level; }

    @Override
    public BlockState getBlockState(final BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos) { return level.getBlockEntity(pos); }

    /** Block entities are made when their block is placed, so every creation type just looks one up. */
    public @Nullable BlockEntity getBlockEntity(final BlockPos pos, final EntityCreationType type) { return level.getBlockEntity(pos); }

    /** The y of the top block the heightmap counts at local (x, z), one below Level.getHeight. */
    public int getHeight(final Heightmap.Types type, final int x, final int z) {
        return level.getHeight(type, chunkPos.getMinBlockX() + (x & 15), chunkPos.getMinBlockZ() + (z & 15)) - 1;
    }

    @Override
    public int getHeight() { return level.getHeight(); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    public LevelChunkSection getSection(final int index) {
        LevelChunkSection s = sections[index];
        if (s == null) sections[index] = s = new LevelChunkSection(this, getMinSection() + index);
        return s;
    }

    public enum EntityCreationType {
        IMMEDIATE,
        QUEUED,
        CHECK
    }
}
