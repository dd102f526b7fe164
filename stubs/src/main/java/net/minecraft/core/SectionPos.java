/* Stand-in for Minecraft 1.21.1's net.minecraft.core.SectionPos: 16-block section coordinates with real long packing (22 bits x, 22 bits z, 20 bits y). */
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int Z_SHIFT = Y_BITS;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;

    private SectionPos(final int x, final int y, final int z) {
        super(x, y, z);
    }

    public static SectionPos of(final int x, final int y, final int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(final BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos of(final long packed) { return new SectionPos(x(packed), y(packed), z(packed)); }

    public static int blockToSectionCoord(final int block) { return block >> 4; }

    public static int blockToSectionCoord(final double block) { return (int) Math.floor(block) >> 4; }

    public static int sectionToBlockCoord(final int section) { return section << 4; }

    public static long asLong(final int x, final int y, final int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int x(final long packed) { return (int) (packed >> X_SHIFT); }

    public static int y(final long packed) { return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS)); }

    public static int z(final long packed) { return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS)); }

    public int x() { return getX(); }
    public int y() { return getY(); }
    public int z() { return getZ(); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public BlockPos origin() { return new BlockPos(getX() << 4, getY() << 4, getZ() << 4); }
}
