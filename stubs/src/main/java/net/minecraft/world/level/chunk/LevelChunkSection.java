/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.chunk.LevelChunkSection: a live 16x16x16 view of a chunk, in local coordinates. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int sectionY;

    LevelChunkSection(final LevelChunk chunk, final int sectionY) {
        this.chunk = chunk;
        this.sectionY = sectionY;
    }

    public BlockState getBlockState(final int x, final int y, final int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + (x & 15), (sectionY << 4) + (y & 15),
                chunk.getPos().getMinBlockZ() + (z & 15)));
    }

    /**
     * Scans all 4096 blocks through the level each call; the game reads a kept count of non-air
     * blocks.
     */
    public boolean hasOnlyAir() {
        final BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        final int bx = chunk.getPos().getMinBlockX(), by = sectionY << 4, bz = chunk.getPos().getMinBlockZ();
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    if (!chunk.getBlockState(p.set(bx + x, by + y, bz + z)).isAir()) return false;
        return true;
    }
}
