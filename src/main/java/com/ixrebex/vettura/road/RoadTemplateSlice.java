/*
 * Describes one road cross-section as a row of cells from a to b, plus a facing, and measures it
 * from the world. of() derives the row, facing and repeat length from two clicked corners using
 * block-similarity heuristics, while ofBox() builds the same from a box with a known top. box()
 * turns the row and a length into a world box. period() compares consecutive rows' blocks and
 * marks to find the shortest repeat, and take() hands the box to RoadTemplate.take. Every block
 * read goes through RoadTemplate.seen, and facings 0 to 3 map to steps -z, +x, +z and -x through
 * ax() and az().
 */
package com.ixrebex.vettura.road;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A repeatable cross-section of a road. Two endpoints describe one row across
 * the road; the facing gives the direction the row repeats in, and bottom/top
 * bound its height.
 */
public record RoadTemplateSlice(BlockPos a, BlockPos b, int facing, int bottom, int span, int top) {
    /**
     * SIDE is how many cells past the drawn line side() compares each row cell with.
     */
    private static final int DEPTH = 4, SIDE = 4;
    /**
     * Leaves top at Integer.MIN_VALUE, which box() reads as unset, so the height is measured from
     * the world on each call instead of being stored.
     */
    public RoadTemplateSlice(BlockPos a, BlockPos b, int facing, int bottom, int span) { this(a, b, facing, bottom, span, Integer.MIN_VALUE); }

    /**
     * Odd facings step along x, so the row runs along z. The row sits on the box face that the
     * facing points away from: facing 1 uses min x, 3 max x, 2 min z and 0 max z, so stepping from
     * a by ax() and az() crosses the whole box. Example: min (0,60,0), max (4,62,2) and facing 1
     * give a (0,62,0), b (0,62,2), span 5, bottom 60 and top 62.
     */
    public static RoadTemplateSlice ofBox(BlockPos min, BlockPos max, int facing) {
        boolean xAxis = (facing & 1) == 1;
        int line = switch (facing & 3) { case 1 -> min.getX(); case 2 -> min.getZ(); case 3 -> max.getX(); default -> max.getZ(); };
        BlockPos a = xAxis ? new BlockPos(line, max.getY(), min.getZ()) : new BlockPos(min.getX(), max.getY(), line);
        BlockPos b = xAxis ? new BlockPos(line, max.getY(), max.getZ()) : new BlockPos(max.getX(), max.getY(), line);
        int span = xAxis ? max.getX() - min.getX() + 1 : max.getZ() - min.getZ() + 1;
        return new RoadTemplateSlice(a, b, facing & 3, min.getY(), span, max.getY());
    }

    /**
     * found is true when period() saw a repeat; picked is true when it fell back to a span longer
     * than one.
     */
    public record Period(int length, boolean found, boolean picked) { }

    /**
     * Builds a slice from two clicked corners, or returns null when the area
     * or the row is too large. When both corners differ in x and z, the axis
     * with the more alike neighbouring blocks wins; ties and single columns
     * fall back to the look direction.
     */
    @Nullable
    public static RoadTemplateSlice of(BlockGetter level, BlockPos one, BlockPos two, double clickX, double clickZ) {
        int dx = two.getX() - one.getX(), dz = two.getZ() - one.getZ();
        int top = Math.max(one.getY(), two.getY());
        int minX = Math.min(one.getX(), two.getX()), maxX = Math.max(one.getX(), two.getX());
        int minZ = Math.min(one.getZ(), two.getZ()), maxZ = Math.max(one.getZ(), two.getZ());
        // Areas wider than 128 in x or z are rejected before the row is measured.
        if (maxX - minX + 1 > 128 || maxZ - minZ + 1 > 128) return null;
        int bottom = bottom(level, minX, maxX, minZ, maxZ, top, Math.min(one.getY(), two.getY()));
        boolean xAxis;
        // Only a rectangle needs the similarity test, and its top is first raised over any blocks
        // stacked above so that whole structures are compared. xAxis true means the road runs
        // along x and the row along z.
        if (dx != 0 && dz != 0) {
            top = top(level, minX, maxX, minZ, maxZ, bottom, top);
            double along = alike(level, minX, maxX, minZ, maxZ, bottom, top, true);
            double cross = alike(level, minX, maxX, minZ, maxZ, bottom, top, false);
            // along compares neighbours stepping in x and cross those stepping in z; the axis
            // whose neighbours match more is taken as the road direction.
            xAxis = Math.abs(along - cross) > 1.0E-6D ? along > cross : Math.abs(clickX) >= Math.abs(clickZ);
        } else xAxis = (dx == 0 && dz == 0) ? Math.abs(clickX) >= Math.abs(clickZ) : dx == 0;
        // other keeps one's road-axis coordinate and takes two's crosswise coordinate and height,
        // so one and other lie on the same row.
        BlockPos other = xAxis ? new BlockPos(one.getX(), two.getY(), two.getZ()) : new BlockPos(two.getX(), two.getY(), one.getZ());
        int width = xAxis ? Math.abs(dz) : Math.abs(dx);
        // Rows of more than 64 cells return null.
        if (width + 1 > 64) return null;
        // drawn is the extent along the road. For a rectangle it gives the frame directly, capped
        // at 64, and its sign gives the direction from one toward two.
        int drawn = xAxis ? dx : dz, frame = Math.min(Math.abs(drawn) + 1, 64);
        int direction;
        if (drawn != 0) direction = Integer.signum(drawn);
        else {
            // With a single row drawn, the side with more matching blocks within SIDE steps is
            // taken as the road; on a tie the click sign picks it, and run() measures how far the
            // match continues.
            int positive = side(level, one, other, xAxis, 1, bottom), negative = side(level, one, other, xAxis, -1, bottom);
            direction = positive != negative ? (positive > negative ? 1 : -1) : (xAxis ? clickX : clickZ) >= 0 ? 1 : -1;
            frame = run(level, one, other, xAxis, direction, bottom);
        }
        // Maps to the facings that ax() and az() step by: +x is 1, -x is 3, +z is 2 and -z is 0.
        int facing = xAxis ? (direction > 0 ? 1 : 3) : (direction > 0 ? 2 : 0);
        return new RoadTemplateSlice(one.immutable(), other, facing, bottom, frame);
    }

    /** Finds the lowest first solid block in the band of five layers below the clicked top. */
    private static int bottom(BlockGetter level, int minX, int maxX, int minZ, int maxZ, int top, int fallback) {
        // found stays at MAX_VALUE unless some column has a block in the band.
        int found = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The break leaves only the y loop, so each column contributes its highest block in the
        // band and the minimum over columns is kept. Example: top 70 with columns whose first
        // blocks are at 69 and 67 gives 67.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            for (int y = top; y >= top - 4; y--) if (!RoadTemplate.seen(level, mutable.set(x, y, z)).isAir()) { found = Math.min(found, y); break; }
        // No block in the band: use the lower clicked height.
        return found == Integer.MAX_VALUE ? fallback : found;
    }

    /** Raises the top while the layer above holds any block, up to a height of 24. */
    private static int top(BlockGetter level, int minX, int maxX, int minZ, int maxZ, int bottom, int fallback) {
        int top = Math.max(bottom, fallback);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Stops once the height reaches 24 layers, so a start that is already that tall is
        // returned unchanged.
        while (top - bottom + 1 < 24) {
            boolean occupied = false;
            // The loop conditions stop at the first occupied cell of the layer above.
            for (int x = minX; x <= maxX && !occupied; x++) for (int z = minZ; z <= maxZ && !occupied; z++)
                occupied = !RoadTemplate.seen(level, mutable.set(x, top + 1, z)).isAir();
            if (!occupied) break;
            top++;
        }
        return top;
    }

    /** Returns the fraction of same-block neighbours along x or z, ignoring pairs of air. */
    private static double alike(BlockGetter level, int minX, int maxX, int minZ, int maxZ, int bottom, int top, boolean xAxis) {
        int same = 0, all = 0;
        BlockPos.MutableBlockPos u = new BlockPos.MutableBlockPos(), v = new BlockPos.MutableBlockPos();
        // The upper bound on the compared axis is shortened by one so that v stays inside the
        // area.
        for (int x = minX; x <= (xAxis ? maxX - 1 : maxX); x++) for (int z = minZ; z <= (xAxis ? maxZ : maxZ - 1); z++)
            for (int y = bottom; y <= top; y++) {
                Block ub = RoadTemplate.seen(level, u.set(x, y, z)).getBlock(), vb = RoadTemplate.seen(level, v.set(x + (xAxis ? 1 : 0), y, z + (xAxis ? 0 : 1))).getBlock();
                // Pairs with at least one block count; a pair matches only on the same Block, so
                // different states of one block count as the same.
                if (ub != Blocks.AIR || vb != Blocks.AIR) { all++; if (ub == vb) same++; }
            }
        // An area holding only air scores 0.
        return all == 0 ? 0 : (double) same / all;
    }

    /** Counts same-block cells up to four steps to one side of the drawn line.
     *  Air cells on the line count nothing. */
    private static int side(BlockGetter level, BlockPos a, BlockPos b, boolean xAxis, int direction, int bottom) {
        int score = 0;
        BlockPos.MutableBlockPos u = new BlockPos.MutableBlockPos(), v = new BlockPos.MutableBlockPos();
        int min = xAxis ? Math.min(a.getZ(), b.getZ()) : Math.min(a.getX(), b.getX()), max = xAxis ? Math.max(a.getZ(), b.getZ()) : Math.max(a.getX(), b.getX());
        // Only the bottom two layers are scored.
        for (int i = min; i <= max; i++) for (int y = bottom; y <= bottom + 1; y++) {
            Block base = RoadTemplate.seen(level, xAxis ? u.set(a.getX(), y, i) : u.set(i, y, a.getZ())).getBlock();
            if (base == Blocks.AIR) continue;
            // Each matching cell up to SIDE steps away adds one, so a row of three solid cells
            // over two layers scores at most 24.
            for (int k = 1; k <= SIDE; k++) if (RoadTemplate.seen(level, xAxis ? v.set(a.getX() + direction * k, y, i) : v.set(i, y, a.getZ() + direction * k)).getBlock() == base) score++;
        }
        return score;
    }

    /** Returns the first offset at which fewer than half of the line's solid
     *  cells are matched by the same block, or 64. */
    private static int run(BlockGetter level, BlockPos a, BlockPos b, boolean xAxis, int direction, int bottom) {
        int min = xAxis ? Math.min(a.getZ(), b.getZ()) : Math.min(a.getX(), b.getX()), max = xAxis ? Math.max(a.getZ(), b.getZ()) : Math.max(a.getX(), b.getX());
        BlockPos.MutableBlockPos u = new BlockPos.MutableBlockPos(), v = new BlockPos.MutableBlockPos();
        int own = 0;
        // own is the number of solid row cells in the two bottom layers; each offset is measured
        // against it.
        for (int i = min; i <= max; i++) for (int y = bottom; y <= bottom + 1; y++) if (RoadTemplate.seen(level, xAxis ? u.set(a.getX(), y, i) : u.set(i, y, a.getZ())).getBlock() != Blocks.AIR) own++;
        for (int k = 1; k < 64; k++) {
            int same = 0, step = direction * k;
            for (int i = min; i <= max; i++) for (int y = bottom; y <= bottom + 1; y++) {
                Block block = RoadTemplate.seen(level, xAxis ? u.set(a.getX(), y, i) : u.set(i, y, a.getZ())).getBlock();
                if (block != Blocks.AIR && RoadTemplate.seen(level, xAxis ? v.set(a.getX() + step, y, i) : v.set(i, y, a.getZ() + step)).getBlock() == block) same++;
            }
            // Example: own 10 with only 4 matches at k 7 gives 8 < 10, so 7 is returned, covering
            // offsets 0 to 6. When own is 0 this never holds and 64 is returned.
            if (same * 2 < own) return k;
        }
        return 64;
    }

    /** Marks across the row at the given offset, as sorted keys rounded to
     *  1/50 of a block. Line marks are stored relative to their at(1) value. */
    private String[] marksAt(BlockGetter level, int along, int height) {
        // dx and dz are unit steps from a toward b, while ax() and az() move the row along the
        // facing by the offset along.
        int width = width(), dx = Integer.signum(b.getX() - a.getX()), dz = Integer.signum(b.getZ() - a.getZ());
        String[] out = new String[width];
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int i = 0; i < width; i++) {
            List<String> keys = new ArrayList<>();
            for (int y = 0; y <= height; y++) {
                BlockEntity blockEntity = level.getBlockEntity(mutable.set(a.getX() + dx * i + ax() * along, bottom + y, a.getZ() + dz * i + az() * along));
                // Only these two block entity types carry marks; any other cell contributes none.
                List<RoadMark> exact = blockEntity instanceof RoadShapeBlockEntity road ? road.marks() : blockEntity instanceof RoadMarkingBlockEntity marking ? marking.marks() : List.of();
                for (RoadMark mark : exact) {
                    StringBuilder key = new StringBuilder(mark.id());
                    // Each key is the id followed by four coordinate pairs, each scaled by 50 and
                    // rounded. For line marks the odd values are shifted by at(1), so equal shapes
                    // at different heights give the same key; at(1) 0.5 and at(3) 0.7 give 0 and
                    // 10.
                    for (int c = 0; c < 4; c++) {
                        key.append(' ').append(Math.round(mark.at(c * 2) * 50.0F));
                        key.append(' ').append(Math.round((mark.at(c * 2 + 1) - (mark.line() ? mark.at(1) : 0.0F)) * 50.0F));
                    }
                    keys.add(key.toString());
                }
            }
            // Sorting makes the key independent of the order in which block entities and marks are
            // read, so equal rows compare equal.
            Collections.sort(keys);
            out[i] = String.join("|", keys);
        }
        return out;
    }

    /**
     * Returns the row's blocks at offset along, for height layers from bottom, stored at index i *
     * height + y.
     */
    private Block[] at(BlockGetter level, int along, int height) {
        int width = width(), dx = Integer.signum(b.getX() - a.getX()), dz = Integer.signum(b.getZ() - a.getZ());
        Block[] out = new Block[width * height];
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int i = 0; i < width; i++) for (int y = 0; y < height; y++)
            out[i * height + y] = RoadTemplate.seen(level, m.set(a.getX() + dx * i + ax() * along, bottom + y, a.getZ() + dz * i + az() * along)).getBlock();
        return out;
    }

    /** Finds the shortest length, up to 32 and half the span, over which the
     *  rows' blocks and marks repeat; otherwise falls back to the span. */
    public Period period(BlockGetter level) {
        // A span of 0 or 1 still records one row.
        int check = span > 1 ? span : 1;
        BlockPos[] box = box(level, check);
        // height comes from the stored top or from top() over the whole box.
        int height = box[1].getY() - bottom + 1;
        Block[][] lines = new Block[check][];
        String[][] marks = new String[check][];
        for (int k = 0; k < check; k++) { lines[k] = at(level, k, height); marks[k] = marksAt(level, k, height); }
        // base never exceeds half the rows, so a repeat must show at least twice. Example: span 10
        // with rows A B A B fails base 1 and passes base 2, giving Period(2, true, false).
        for (int base = 1; base <= Math.min(32, check / 2); base++) {
            boolean all = true;
            // Each row is compared with the one base steps earlier, and both its blocks and its
            // mark keys must match.
            for (int k = base; all && k < check; k++) all &= Arrays.equals(lines[k], lines[k - base]) && Arrays.equals(marks[k], marks[k - base]);
            if (all) return new Period(base, true, false);
        }
        // With span 1 no base is tried, and the result is length 1, neither found nor picked.
        return span > 1 ? new Period(span, false, true) : new Period(1, false, false);
    }

    private int ax() { return facing == 1 ? 1 : facing == 3 ? -1 : 0; }
    private int az() { return facing == 2 ? 1 : facing == 0 ? -1 : 0; }
    /**
     * Both factories give a and b the same road-axis coordinate, so the differences plus one give
     * the number of cells in the row; y is not counted.
     */
    public int width() { return Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ()) + 1; }

    public BlockPos[] box(BlockGetter level, int length) {
        // ex and ez are a's position after length - 1 steps along the facing, the first cell of
        // the last row.
        int ex = a.getX() + ax() * (length - 1), ez = a.getZ() + az() * (length - 1);
        // The bounds take a, b and both of them shifted to the last row, so the box is correct for
        // either facing sign.
        int minX = Math.min(Math.min(a.getX(), b.getX()), Math.min(ex, ex + b.getX() - a.getX())), maxX = Math.max(Math.max(a.getX(), b.getX()), Math.max(ex, ex + b.getX() - a.getX()));
        int minZ = Math.min(Math.min(a.getZ(), b.getZ()), Math.min(ez, ez + b.getZ() - a.getZ())), maxZ = Math.max(Math.max(a.getZ(), b.getZ()), Math.max(ez, ez + b.getZ() - a.getZ()));
        // Example: the ofBox slice from above with length 5 gives a box from (0,60,0) to (4,62,2).
        int top = this.top != Integer.MIN_VALUE ? this.top : top(level, minX, maxX, minZ, maxZ, bottom, Math.max(a.getY(), b.getY()));
        return new BlockPos[] { new BlockPos(minX, bottom, minZ), new BlockPos(maxX, top, maxZ) };
    }

    /**
     * The box starts at the stored bottom and is handed to RoadTemplate.take along with this
     * slice's facing.
     */
    public RoadTemplate.Taken take(BlockGetter level, int length, String name) {
        BlockPos[] box = box(level, length);
        return RoadTemplate.take(level, box[0], box[1], facing, name);
    }
}
