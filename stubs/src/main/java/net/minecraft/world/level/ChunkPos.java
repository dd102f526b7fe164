/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.ChunkPos: a 16x16 column position, packable into a long. */
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(final int x, final int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * Hash is 31 * x + z here, unlike Minecraft's ChunkPos, which mixes coordinates with large
     * constants.
     */
    public static long asLong(final int x, final int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }

    public int getMinBlockX() { return x << 4; }

    public int getMinBlockZ() { return z << 4; }

    @Override
    public boolean equals(final Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    @Override
    public int hashCode() { return 31 * x + z; }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
