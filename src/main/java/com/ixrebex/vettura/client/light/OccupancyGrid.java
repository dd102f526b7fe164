/*
 * Keeps a byte-per-cell picture of the blocks around the camera in a GPU texture, eight sections
 * on each axis, for the lamp lighting to read. update runs each frame: it resets when the level,
 * the target texture or the texture's content changes, moves the cage when the camera's section
 * shifts, and then builds sections until a one-millisecond budget is spent. Each build reads one
 * section from its loaded chunk, turns every block into a cell value through value, bottomUp and
 * road, and sends the 4096 bytes to upload. changed and chunkLoaded feed the urgent set and the
 * queue between frames.
 */
package com.ixrebex.vettura.client.light;

import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlock;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.mojang.blaze3d.platform.GlStateManager;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * A 128-block voxel grid around the camera, one byte per cell: a cube of eight by eight by eight sections. An
 * air section is a zeroed slice. When the shader pack draws the lamps, the grid is written into the pack's 2D
 * texture at {@link ShaderPackLights#OCCUPANCY} instead of its own 3D texture.
 * <p>
 * Its cells carry a height, not a bit: 0 for nothing a ray would hit, 255 for a full block, and 1..254 for the
 * lowest top of a block that covers its whole footprint from the floor up.
 * <p>
 * The camera reuses slots as it moves; a recycled slot is cleared and then rebuilt from the world over the
 * following frames, within a time budget.
 */
final class OccupancyGrid {
    /**
     * SECTIONS works out to 8, and slot and upload mask with 7 and shift by 3, 6, 7 and 8, so
     * these sizes are tied to that arithmetic.
     */
    static final int SIZE = 128;
    static final int SECTIONS = SIZE / 16;
    /** The texture unit the grid's own 3D texture is bound on. */
    static final int UNIT = 33999;

    /** The most a frame may spend building sections, in nanoseconds. */
    private static final long BUDGET = 1_000_000L;

    /**
     * Stays 0 until create makes the 3D texture; it is used only when flat is false.
     */
    private int texture;
    /**
     * The level the slots describe; passing a different level to update clears everything.
     */
    private ClientLevel level;
    /**
     * The target picked by the last update; upload and build read it to choose the 2D or the 3D
     * layout.
     */
    private boolean flat;
    /** The cage's lowest section corner; {@code Integer.MIN_VALUE} until the cage is placed. */
    private int minX = Integer.MIN_VALUE;
    /**
     * minY and minZ mean something only once minX is placed; all three are section coordinates.
     */
    private int minY;
    private int minZ;
    /** What each slot holds, or {@code Long.MIN_VALUE} for an empty one. */
    private final long[] slotKey = new long[SECTIONS * SECTIONS * SECTIONS];
    /** Sections changed since they were built; these are built before the queue. */
    private final LongLinkedOpenHashSet urgent = new LongLinkedOpenHashSet();
    /** Sections in the cage not yet read from the world, newly entered ones nearest the camera first. */
    private final LongLinkedOpenHashSet queue = new LongLinkedOpenHashSet();
    /** One section's cells, uploaded in a single call. */
    private final ByteBuffer buffer = MemoryUtil.memAlloc(SECTION_CELLS);
    /**
     * An all-zero section, uploaded to clear a slot without touching buffer.
     */
    private final ByteBuffer zeros = MemoryUtil.memCalloc(SECTION_CELLS);
    /**
     * Reused by value for every block, so a build allocates no positions.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * Cell values per collision shape, keyed by identity: the same few shapes repeat across many blocks.
     */
    private static final Map<VoxelShape, Integer> SHAPE_VALUES = new IdentityHashMap<>();
    /** Sections built so far. */
    int built;
    /** How long the last update took, in microseconds. */
    long lastMicros;
    /** How far a road surface is lowered before it becomes a cell height. */
    private static final double ROAD_SLACK = 0.03;

    /**
     * Every slot starts empty, so the first move treats all 512 sections as new and queues them.
     */
    OccupancyGrid() {
        Arrays.fill(slotKey, Long.MIN_VALUE);
    }

    int texture() {
        return texture;
    }

    /** The corner of the cage in block coordinates. */
    int minBlockX() {
        // A shift by 4 turns a section coordinate into a block coordinate, e.g. section -2 gives
        // block -32.
        return minX << 4;
    }

    int minBlockY() {
        return minY << 4;
    }

    int minBlockZ() {
        return minZ << 4;
    }

    /** False until the cage has been placed. */
    boolean placed() {
        return minX != Integer.MIN_VALUE;
    }

    /**
     * The per-frame upkeep: place the cage around the camera and build pending sections as far as the budget
     * lasts.
     *
     * @param flat whether the grid is written into the shader pack's 2D occupancy texture instead of its own
     *             3D texture
     */
    void update(ClientLevel level, double camX, double camY, double camZ, boolean flat) {
        // The clock starts before any GL work, so both the budget and lastMicros include the
        // reset, the cage move and the binds.
        long begin = System.nanoTime();
        /*
         * In flat mode the pack's texture reports whether it was (re)allocated; otherwise a missing texture means
         * its content is unknown.
         */
        boolean lost = flat ? ShaderPackLights.prepareOccupancy() : texture == 0;
        // lost was taken while texture was still 0, so a freshly created texture also passes the
        // reset below.
        if (!flat && texture == 0) create();
        /*
         * A new level, a change of target texture or lost content starts over: the slots and the pending work
         * describe another place or another texture.
         */
        if (level != this.level || flat != this.flat || lost) {
            this.level = level;
            this.flat = flat;
            Arrays.fill(slotKey, Long.MIN_VALUE);
            urgent.clear();
            queue.clear();
            // With the cage unplaced and every slot empty, the test below calls move, which clears
            // and queues the whole cage.
            minX = Integer.MIN_VALUE;
        }

        int cx = SectionPos.blockToSectionCoord(Mth.floor(camX));
        int cy = SectionPos.blockToSectionCoord(Mth.floor(camY));
        int cz = SectionPos.blockToSectionCoord(Mth.floor(camZ));
        // The cage spans four sections below and three above the camera's section: camera section
        // 10 gives sections 6 to 13.
        int nx = cx - SECTIONS / 2;
        int ny = cy - SECTIONS / 2;
        int nz = cz - SECTIONS / 2;

        // Only what is touched is saved: the 2D binding in flat mode, otherwise the active unit;
        // the 3D texture stays bound on UNIT afterwards.
        int prev = flat ? GL11.glGetInteger(GL13.GL_TEXTURE_BINDING_2D) : GlStateManager._getActiveTexture();
        if (flat) GL11.glBindTexture(GL11.GL_TEXTURE_2D, ShaderPackLights.occupancyId());
        else {
            GL13.glActiveTexture(UNIT);
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        }
        // move and build upload into the texture bound here with the unpack state set here, so
        // both must run inside this block.
        unpackDefaults();
        try {
            if (nx != minX || ny != minY || nz != minZ) move(nx, ny, nz, cx, cy, cz);
            // The budget is checked before each build, so one build may overrun it, and a slow
            // move can leave no time for any.
            while (System.nanoTime() - begin < BUDGET) {
                long key;
                // urgent always drains first, so edited sections are rebuilt ahead of sections
                // still waiting for their first read.
                if (!urgent.isEmpty()) key = urgent.removeFirstLong();
                else if (!queue.isEmpty()) key = queue.removeFirstLong();
                else break;
                build(key);
            }
        } finally {
            // Alignment goes back to 4, the GL default, even if a build throws.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            if (flat) GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev);
            else GL13.glActiveTexture(prev);
        }
        lastMicros = (System.nanoTime() - begin) / 1000L;
    }

    /** A block changed: rebuild every section within one block of it sideways and above, and two below. */
    void changed(BlockPos at) {
        // The arithmetic shift floors: x = 15 covers sections 0 and 1, x = 8 only section 0, and x
        // = -1 sections -1 and 0.
        int x0 = (at.getX() - 1) >> 4;
        int x1 = (at.getX() + 1) >> 4;
        int y0 = (at.getY() - 2) >> 4;
        int y1 = (at.getY() + 1) >> 4;
        int z0 = (at.getZ() - 1) >> 4;
        int z1 = (at.getZ() + 1) >> 4;
        // At most 2 by 2 by 2 sections; again ignores those the cage does not hold.
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) again(SectionPos.asLong(x, y, z));
    }

    /**
     * A chunk arrived: its own sections in the cage are rebuilt first, those of the chunks around it are queued
     * again.
     */
    void chunkLoaded(int chunkX, int chunkZ) {
        // There are no slots before the first placement, and that placement queues every section
        // anyway.
        if (minX == Integer.MIN_VALUE) return;
        // The three by three chunks around the arrival are visited over the cage's full height; a
        // neighbour already in the queue keeps its place.
        for (int x = chunkX - 1; x <= chunkX + 1; x++)
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++)
                for (int y = minY; y < minY + SECTIONS; y++) {
                    long key = SectionPos.asLong(x, y, z);
                    if (x == chunkX && z == chunkZ) again(key);
                    else if (holds(key)) queue.add(key);
                }
    }

    /**
     * Moving a held key out of the queue means it is built once, and early; keys outside the cage
     * or in a reused slot are ignored.
     */
    private void again(long key) {
        if (holds(key)) {
            queue.remove(key);
            urgent.add(key);
        }
    }

    /**
     * True only if the section lies in the current cage and its slot still names it, which rejects
     * keys left over from before a move or a reset.
     */
    private boolean holds(long key) {
        int x = SectionPos.x(key);
        int y = SectionPos.y(key);
        int z = SectionPos.z(key);
        return x >= minX && x < minX + SECTIONS && y >= minY && y < minY + SECTIONS &&
            z >= minZ && z < minZ + SECTIONS && slotKey[slot(x, y, z)] == key;
    }

    /**
     * Each axis wraps into 0..7, so a section keeps its slot while the cage moves: x = -3 gives 5,
     * and slot(-3, 0, 1) is 5 + 0 + 64 = 69.
     */
    private static int slot(int x, int y, int z) {
        return (x & (SECTIONS - 1)) | ((y & (SECTIONS - 1)) << 3) | ((z & (SECTIONS - 1)) << 6);
    }

    /**
     * Must run with the target texture bound, because cleared slots are uploaded at once.
     */
    private void move(int nx, int ny, int nz, int cx, int cy, int cz) {
        minX = nx;
        minY = ny;
        minZ = nz;
        LongArrayList fresh = new LongArrayList();
        for (int x = nx; x < nx + SECTIONS; x++)
            for (int y = ny; y < ny + SECTIONS; y++)
                for (int z = nz; z < nz + SECTIONS; z++) {
                    long key = SectionPos.asLong(x, y, z);
                    int s = slot(x, y, z);
                    // Only slots whose key changed are cleared and queued; sections in both the
                    // old and the new cage keep their cells.
                    if (slotKey[s] != key) {
                        slotKey[s] = key;
                        upload(x, y, z, zeros);
                        fresh.add(key);
                    }
                }
        /*
         * Newly entered sections go first, nearest the camera first, followed by the pending work that still lies
         * in the cage; anything that left the cage is dropped.
         */
        fresh.sort((a, b) -> Integer.compare(distance(a, cx, cy, cz), distance(b, cx, cy, cz)));
        LongLinkedOpenHashSet rest = new LongLinkedOpenHashSet(queue);
        queue.clear();
        for (long k : fresh) queue.add(k);
        for (long k : rest) if (holds(k)) queue.add(k);
        // Urgent keys that left the cage are dropped as well; build would skip them through holds.
        urgent.removeIf(k -> !holds(k));
    }

    /** Squared section distance from the camera, with the vertical axis counted double. */
    private static int distance(long key, int cx, int cy, int cz) {
        int dx = SectionPos.x(key) - cx;
        int dy = SectionPos.y(key) - cy;
        int dz = SectionPos.z(key) - cz;
        // Example: one section up scores 2 and one sideways scores 1, so horizontal neighbours are
        // built before vertical ones.
        return dx * dx + dy * dy * 2 + dz * dz;
    }

    /** Reads one section from the world and uploads its cells. */
    private void build(long key) {
        // A key may be stale after a move or a reset, and building it would overwrite the slot's
        // new owner.
        if (!holds(key)) return;
        int sx = SectionPos.x(key);
        int sy = SectionPos.y(key);
        int sz = SectionPos.z(key);
        /*
         * A chunk that is not loaded yet is cleared; chunkLoaded asks for its sections again when it arrives.
         */
        LevelChunk chunk = level.getChunkSource().getChunk(sx, sz, false);
        if (chunk == null) {
            // Unlike the air case below, this does not count toward built.
            upload(sx, sy, sz, zeros);
            return;
        }
        // An index outside the chunk's range is a section above or below the world, which holds
        // nothing.
        int index = chunk.getSectionIndexFromSectionY(sy);
        if (index < 0 || index >= chunk.getSectionsCount() || chunk.getSection(index).hasOnlyAir()) {
            upload(sx, sy, sz, zeros);
            built++;
            return;
        }
        LevelChunkSection section = chunk.getSection(index);
        boolean smooth = false;
        int bx = sx << 4;
        int by = sy << 4;
        int bz = sz << 4;
        ByteBuffer b = buffer;
        b.clear();
        // i runs over all 4096 cells in the target texture's own order, so buffer can be uploaded
        // as it is.
        for (int i = 0; i < SECTION_CELLS; i++) {
            int x;
            int y;
            int z;
            /*
             * The flat texture stores z fastest, then x, with one row per y; the 3D texture stores x fastest,
             * then y, then z.
             */
            if (flat) {
                // Example: i = 300 is z = 12, x = 2, y = 1 in flat mode, and x = 12, y = 2, z = 1
                // otherwise.
                z = i & 15;
                x = (i >> 4) & 15;
                y = i >> 8;
            } else {
                x = i & 15;
                y = (i >> 4) & 15;
                z = i >> 8;
            }
            BlockState state = section.getBlockState(x, y, z);
            // Absolute puts leave the position alone; air is 0 without any lookup.
            b.put(i, (byte) (state.isAir() ? 0 : value(chunk, state, bx + x, by + y, bz + z, smooth)));
        }
        // The limit covers exactly one section, so upload reads 4096 bytes.
        b.position(0).limit(SECTION_CELLS);
        upload(sx, sy, sz, b);
        built++;
    }

    /**
     * What one block holds up to the light: a solid-render or full block is 255, vettura's roads answer from
     * their parts, and any other block counts only if its collision shape covers the whole footprint from the
     * floor, by the lowest top over it.
     *
     * @return 0 for nothing, 255 for a full block, or a height as 1..254
     */
    private int value(LevelChunk chunk, BlockState state, int x, int y, int z, boolean smooth) {
        Block block = state.getBlock();
        pos.set(x, y, z);
        // Tested first, so a block that renders solid is 255 whatever its collision shape.
        if (state.isSolidRender(level, pos)) return 0xFF;
        if (block instanceof RoadShapeBlock) {
            // CHECK reads an existing block entity without creating one; a road block without its
            // entity holds nothing.
            return chunk.getBlockEntity(pos, LevelChunk.EntityCreationType.CHECK) instanceof RoadShapeBlockEntity road
                ? road(road) : 0;
        }

        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return 0;
        /*
         * Blocks without a collision or a visual shape hold nothing; a partial shape counts only if its bounds
         * reach the floor and all four sides.
         */
        if (state.getVisualShape(level, pos, CollisionContext.empty()).isEmpty()) return 0;
        if (Block.isShapeFullBlock(shape)) return 0xFF;
        // Only the bounding box is tested here; gaps inside it show up in bottomUp, where any
        // empty sampled column yields 0.
        AABB box = shape.bounds();
        if (box.minY > 0.01
            || box.minX > 0.01 || box.minZ > 0.01 || box.maxX < 0.99 || box.maxZ < 0.99) return 0;

        // The memo is static, so every grid shares it and it survives a level change.
        Integer v = SHAPE_VALUES.get(shape);
        if (v == null) {
            /* The memo is cleared rather than evicted once it grows large. */
            if (SHAPE_VALUES.size() >= 4096) SHAPE_VALUES.clear();
            SHAPE_VALUES.put(shape, v = bottomUp(shape));
        }
        return v;
    }

    /**
     * The lowest height, over a 16 by 16 sample of the footprint, to which boxes stack up unbroken from the floor.
     */
    private static int bottomUp(VoxelShape shape) {
        List<AABB> boxes = shape.toAabbs();
        /* The lowest column top found so far. */
        double low = 1;
        // Samples sit at column centres, (i + 0.5) / 16, so a box edge at a sixteenth never falls
        // on one; the loops stop once some column reaches 0.
        for (int i = 0; i < 16 && low > 0; i++)
            for (int k = 0; k < 16 && low > 0; k++) {
                double cx = (i + 0.5) / 16;
                double cz = (k + 0.5) / 16;
                double top = 0;
                boolean grew = true;
                // Each pass climbs through boxes that hold the column point and span just above
                // top, and repeats until nothing grows, so box order does not matter. Boxes 0..0.5
                // and 0.5..1 reach 1, but a box starting at 0.6 above a 0..0.5 box is never
                // reached.
                while (grew && top < 1) {
                    grew = false;
                    for (AABB b : boxes)
                        if (b.minX <= cx && cx <= b.maxX && b.minZ <= cz && cz <= b.maxZ &&
                            b.minY <= top + 1e-4 && b.maxY > top + 1e-4) {
                            top = b.maxY;
                            grew = true;
                        }
                }
                low = Math.min(low, top);
            }
        // Example: one box from 0 to 0.5 gives 1 + round(126.5) = 128; a top under 2/64 counts as
        // nothing, one at 0.99 or more as full.
        return low < 2.0 / 64 ? 0 : low >= 0.99 ? 0xFF : height(low);
    }

    /**
     * The lowest surface of a road block over a 5 by 5 sample of its footprint, or 0 if any sampled column is
     * uncovered or covered by a part that does not start at the floor.
     */
    private static int road(RoadShapeBlockEntity road) {
        // Ground shapes only raise a column's top; unlike parts, they are not tested for starting
        // at the floor.
        List<RoadShape> ground = road.ground() == null ? List.of() : road.groundParts();
        /* The lowest column top found so far. */
        double low = 1;
        for (int i = 0; i <= 4; i++)
            for (int k = 0; k <= 4; k++) {
                // Samples fall at quarters from edge to edge, pulled just inside: 0, 0.25, 0.5,
                // 0.75, 1 become 0.001, 0.25, 0.5, 0.75, 0.999.
                double x = Mth.clamp(i / 4.0, 0.001, 0.999);
                double z = Mth.clamp(k / 4.0, 0.001, 0.999);
                // -1 marks a column that no part and no ground shape covered, which makes the
                // whole block 0.
                double top = -1;
                for (RoadShapeBlockEntity.Part p : road.parts()) {
                    RoadShape s = p.shape();
                    if (!s.keeps(x, z)) continue;
                    /* A part that does not start at the floor leaves a gap below it. */
                    if (s.bottom(x, z) > 0.01) return 0;
                    top = Math.max(top, s.height(x, z));
                }
                for (RoadShape s : ground)
                    if (s.keeps(x, z)) top = Math.max(top, s.height(x, z));
                if (top < 0) return 0;
                low = Math.min(low, top);
            }
        /* A partial road surface is lowered slightly before it becomes a height. */
        if (low >= 0.99) return 0xFF;
        // Example: a lowest top of 0.5 becomes 0.47, giving 1 + round(118.91) = 120; a top of 0.06
        // drops to 0.03, under 2/64, and gives 0.
        low = low - ROAD_SLACK;
        return low < 2.0 / 64 ? 0 : height(low);
    }

    private static int height(double h) {
        // Maps 0..1 onto 1..254, leaving 0 and 255 for empty and full: 0 gives 1 and 1 gives 254,
        // after clamping.
        return 1 + (int) Math.round(Mth.clamp(h, 0, 1) * 253.0);
    }

    /**
     * A compile-time constant, so the field initialisers above can use it.
     */
    private static final int SECTION_CELLS = 16 * 16 * 16;

    /**
     * Writes one section into the bound texture at its wrapped position. Flat, a section is a 256
     * by 16 patch: sx picks one of eight 256-wide columns, sy and sz one of 64 row bands, so (3,
     * 2, 5) lands at (768, 32 + 640 = 672). In 3D each masked coordinate is times 16.
     */
    private void upload(int sx, int sy, int sz, ByteBuffer data) {
        data.position(0);
        if (flat)
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, (sx & (SECTIONS - 1)) << 8,
                ((sy & (SECTIONS - 1)) << 4) + ((sz & (SECTIONS - 1)) << 7), 16 * 16, 16, GL11.GL_RED,
                GL11.GL_UNSIGNED_BYTE, data);
        else
            GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, (sx & (SECTIONS - 1)) << 4, (sy & (SECTIONS - 1)) << 4,
                (sz & (SECTIONS - 1)) << 4, 16, 16, 16, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, data);
    }

    /**
     * Nearest filtering and a single level keep cell bytes exact, and repeat wrapping maps block
     * coordinates modulo 128 onto the masked positions upload writes. Only the active unit is
     * restored; the 3D texture stays bound on UNIT.
     */
    private void create() {
        texture = GL11.glGenTextures();
        int prev = GlStateManager._getActiveTexture();
        GL13.glActiveTexture(UNIT);
        GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_WRAP_R, GL11.GL_REPEAT);
        GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        unpackDefaults();
        // 2 MiB of native zeros, freed in finally even if the upload fails.
        ByteBuffer all = MemoryUtil.memCalloc(SIZE * SIZE * SIZE);
        try {
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_R8, SIZE, SIZE, SIZE, 0, GL11.GL_RED,
                GL11.GL_UNSIGNED_BYTE, all);
        } finally {
            MemoryUtil.memFree(all);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL13.glActiveTexture(prev);
        }
    }

    /**
     * Callers set alignment back to 4 after uploading; the other unpack values are left at these
     * defaults.
     */
    static void unpackDefaults() {
        /*
         * Reset the context's unpack state so uploads read tightly packed rows from the start of the buffer.
         */
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
        GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
    }
}
