/*
 * Reads a box of world blocks into a palette-indexed grid whose columns run across the road and
 * whose rows run along it, then rebuilds that cross-section cell by cell along a road plan. take
 * turns the world blocks into the road's frame, finds the datum surface height and gathers painted
 * marks, then hands everything to the constructor. The constructor reads every column once, sorts
 * the blocks that stand above the surface into strips, pillars and loose points, and picks the
 * main road material. lay maps a plan cell's lateral and along coordinates (s, and t shifted by
 * phase) onto template columns and rows, and produces surface layers, detail layers and marks for
 * that cell. save and load round-trip the grid through NBT, with the data array deflated.
 */
package com.ixrebex.vettura.road;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/**
 * A road cross-section read out of the world into a dense block grid aligned
 * to its direction of travel, laid back onto road cells along a plan.
 */
public final class RoadTemplate {
    /**
     * Size limits for a captured box: take refuses larger boxes before reading any block, and load
     * rejects saved sizes above them, so data never exceeds 64 * 64 * 24 = 98304 bytes.
     */
    public static final int MAX_WIDTH = 64;
    public static final int MAX_LENGTH = 64;
    public static final int MAX_HEIGHT = 24;

    /** Index 0 is always air. */
    public static final int MAX_PALETTE = 128;

    /**
     * Width counts columns across the road, length counts rows along it, and height counts block
     * layers upward.
     */
    public final String name;
    public final int width;
    public final int length;
    public final int height;
    /** The most common surface height. */
    public final int datum;

    /**
     * The distinct block states, with index 0 set to air by take. load replaces any state with a
     * block entity by air.
     */
    private final List<BlockState> palette;
    /**
     * One byte per grid cell at index (y * length + r) * width + c, always read unsigned with &
     * 0xFF.
     */
    private final byte[] data;

    /** Every grid column, read once in the constructor, indexed {@code r * width + c}. */
    private final Column[] columns;

    /**
     * One column of the grid: its surface, an optional raise on top of it
     * (256 for a full block, 128 for a bottom slab), the objects standing above
     * and the blocks below the surface.
     */
    public record Column(@Nullable BlockState surface, int raise, @Nullable BlockState raiseBlock, List<Obj> above, List<BlockState> under) {
        /** What this column shows: the raise block if raised, else the surface. */
        @Nullable BlockState look() { return raise > 0 ? raiseBlock : surface; }

        @Nullable
        public BlockState surface() { return surface; }

        @Nullable
        public BlockState raiseBlock() { return raiseBlock; }
    }

    /** A standing block: {@code over} is its height above the column's top, {@code y} its grid height. */
    public record Obj(double over, int y, BlockState state) {}

    /** The shape class of a standing block. */
    public enum Kind { FULL, WALL, FENCE, PANE, SLAB, SLAB_TOP }

    /** A height of one grid column holding the same kind in every row. */
    public record Strip(int c, Kind kind, int y, BlockState state) {}

    /** A standing object not taken by a strip or pillar. */
    public record Point(int c, int r, Obj obj) {}

    /** A vertical run of same-kind points in one cell, from {@code y0} to {@code y1}. */
    public record Pillar(int c, int r, Kind kind, int y0, int y1, BlockState state) {}

    /**
     * Wall, fence and pane are tested before slabs. A slab counts only if its item is a BlockItem
     * and it is not double: a bottom half gives SLAB and a top half gives SLAB_TOP. Anything else,
     * double slabs included, is FULL if it counts as surface material, otherwise null. A null kind
     * never forms a strip or pillar.
     */
    @Nullable static Kind kind(BlockState s) {
        if (s.getBlock() instanceof WallBlock) return Kind.WALL;
        if (s.getBlock() instanceof FenceBlock) return Kind.FENCE;
        if (s.getBlock() instanceof IronBarsBlock) return Kind.PANE;
        if (s.getBlock() instanceof SlabBlock && s.getBlock().asItem() instanceof BlockItem) {
            SlabType half = s.getValue(SlabBlock.TYPE);
            if (half != SlabType.DOUBLE) return half == SlabType.BOTTOM ? Kind.SLAB : Kind.SLAB_TOP;
        }
        return surface(s) ? Kind.FULL : null;
    }
    /**
     * Filled once by the constructor and read by details for every laid cell. After the
     * constructor, points holds only the leftovers that were not stacked into pillars.
     */
    private final List<Strip> strips = new ArrayList<>();
    private final List<Point> points = new ArrayList<>();
    private final List<Pillar> pillars = new ArrayList<>();

    /**
     * Caps both the distinct marks gathered by marksIn and the entries kept by loadMarks.
     */
    public static final int MAX_MARKS = 64;
    private final List<Mark> marks;

    /** The most common column look that counts as road material; stone if none does. */
    private final BlockState main;

    /**
     * Half widths and spacing are in blocks: a line is 0.7 wide, a wall 3/8, rails and panes 1/8
     * and posts 1/4. Posts stand every 2 blocks along the plan.
     */
    private static final double LINE_HALF = 0.35;
    private static final double WALL_HALF = 0.1875;
    private static final double RAIL_HALF = 0.0625;
    private static final double POST_HALF = 0.125;
    private static final double PANE_HALF = 0.0625;
    private static final double POST_EVERY = 2.0;
    /**
     * In 1/256 block units, so a pillar starts 1/8 block below its computed base.
     */
    private static final int SINK = 32;

    /** One painted mark in grid coordinates: {@code m} maps (u, v) to the mark's own frame,
     *  clipped to {@code x0..x1, y0..y1}; {@code along} marks run the full length. */
    public record Mark(String id, double[] m, boolean along, double x0, double x1, double y0, double y1) {
        /**
         * Tests the part after the first colon. If there is no colon, indexOf gives -1 and the
         * test starts at 0, so "line/x" and "ns:line/x" both count as lines.
         */
        boolean line() { return id.startsWith("line/", id.indexOf(':') + 1); }
    }

    /**
     * The fields must be set before the loop below, because column(c, r) reads datum, palette and
     * data through at().
     */
    private RoadTemplate(String name, int width, int length, int height, int datum,
                 List<BlockState> palette, byte[] data, List<Mark> marks) {
        this.marks = List.copyOf(marks);
        this.name = name;
        this.width = width;
        this.length = length;
        this.height = height;
        this.datum = datum;
        this.palette = palette;
        this.data = data;
        // Columns are built first and then rewritten by the strip pass. count is taken from the
        // unreduced columns, so main reflects every column's look.
        this.columns = new Column[width * length];
        Map<BlockState, Integer> count = new HashMap<>();
        for (int r = 0; r < length; r++) for (int c = 0; c < width; c++) {
            Column col = column(c, r);
            columns[r * width + c] = col;
            if (col.look() != null) count.merge(col.look(), 1, Integer::sum);
        }
        /* Per column: a height held by the same block in every row is a run;
         * if every row also has the same kind there, it becomes a strip. */
        for (int c = 0; c < width; c++) {
            // A TreeSet visits heights in ascending order, so each column's strips are added
            // bottom up.
            Set<Integer> heights = new TreeSet<>();
            for (int r = 0; r < length; r++)
                for (Obj o : columns[r * width + c].above()) heights.add(o.y());
            // runs holds the heights where every row has an object of the same Block. swept is the
            // subset whose rows also share one kind; those become strips.
            Set<Integer> runs = new HashSet<>();
            Set<Integer> swept = new HashSet<>();
            for (int y : heights) {
                Block block = null;
                boolean every = true;
                // The first row fixes the block and later rows must match it. A row with no object
                // at this height, or with another block, clears every. States may differ, for
                // example in connection properties, as long as the Block is the same.
                for (int r = 0; r < length && every; r++) {
                    Obj o = objAt(columns[r * width + c], y);
                    if (o != null && (block == null || o.state().getBlock() == block)) block = o.state().getBlock();
                    else every = false;
                }
                if (!every) continue;
                runs.add(y);
                // Row 0 (columns[c]) supplies the strip's state; every row has an object here
                // because the run test passed.
                BlockState s = objAt(columns[c], y).state();
                Kind k = RoadTemplate.kind(s);
                // A kind that differs in any row, or a null kind, stops the height from becoming a
                // strip.
                for (int r = 0; r < length && k != null; r++)
                    if (RoadTemplate.kind(objAt(columns[r * width + c], y).state()) != k) k = null;
                // A run height whose kind varies between rows stays in runs but not in swept.
                if (k != null) { strips.add(new Strip(c, k, y, s)); swept.add(y); }
            }
            // Objects at heights that form no run become loose points. Run heights that did not
            // become strips stay in the column's above list. Strip heights are dropped from the
            // column because the strip now stands for them.
            for (int r = 0; r < length; r++) {
                Column col = columns[r * width + c];
                List<Obj> keep = new ArrayList<>();
                for (Obj o : col.above())
                    if (!runs.contains(o.y())) points.add(new Point(c, r, o));
                    else if (!swept.contains(o.y())) keep.add(o);
                columns[r * width + c] = new Column(col.surface(), col.raise(), col.raiseBlock(), List.copyOf(keep), col.under());
            }
        }
        // Sorting by column, row and height makes each cell's points contiguous and ascending,
        // which the pillar grouping below needs.
        points.sort(Comparator.comparingInt(Point::c).thenComparingInt(Point::r).thenComparingInt(p -> p.obj().y()));
        /* Stack vertically adjacent points of the same non-slab kind into pillars. */
        List<Point> loose = new ArrayList<>();
        // Groups consecutive points in one cell at heights y, y+1, ... with the same kind. For
        // example, fence points at y 5, 6 and 7 in cell (3, 2) make one pillar from 5 to 7. A
        // single point of a non-slab kind still becomes a one-block pillar.
        for (int i = 0; i < points.size();) {
            Point p = points.get(i);
            Kind k = RoadTemplate.kind(p.obj().state());
            // Slabs and kindless points are never stacked and stay loose.
            if (k == null || k == Kind.SLAB || k == Kind.SLAB_TOP) { loose.add(p); i++; continue; }
            int j = i + 1;
            while (j < points.size()) {
                Point q = points.get(j);
                // The run ends at a new cell, at a height gap or at a change of kind.
                if (q.c() != p.c() || q.r() != p.r() || q.obj().y() != points.get(j - 1).obj().y() + 1
                        || RoadTemplate.kind(q.obj().state()) != k) break;
                j++;
            }
            int y0 = p.obj().y();
            int y1 = points.get(j - 1).obj().y();
            /* A pillar standing on a wall, fence or pane strip reaches down into it. */
            for (Strip s : strips) if (s.c() == p.c() && s.y() == y0 - 1
                    && (s.kind() == Kind.WALL || s.kind() == Kind.FENCE || s.kind() == Kind.PANE))
                { y0 -= 1; break; }
            // Just before this, y0 may have dropped by one if a wall, fence or pane strip runs in
            // the same column right below; strips span every row, so the row does not matter.
            pillars.add(new Pillar(p.c(), p.r(), k, y0, y1, p.obj().state()));
            i = j;
        }
        // points now keeps only the slabs and kindless objects.
        points.clear();
        points.addAll(loose);
        // Stone is used when no column look counts as material. Because the comparison is strict,
        // a tie keeps whichever entry the HashMap yields first.
        BlockState best = Blocks.STONE.defaultBlockState();
        int most = 0;
        for (var e : count.entrySet()) if (e.getValue() > most && RoadBuilder.material(e.getKey(), EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
            most = e.getValue();
            best = e.getKey();
        }
        main = best;
    }

    /** See {@link #main}. */
    public BlockState main() { return main; }

    /** Standing objects not taken by strips or pillars. */
    public List<Point> points() { return points; }
    /** The painted marks in grid coordinates. */
    public List<Mark> marks() { return marks; }

    /**
     * Returns the first object at height y, or null if the column has none there.
     */
    @Nullable private static Obj objAt(Column col, int y) {
        for (Obj o : col.above()) if (o.y() == y) return o;
        return null;
    }

    /** The block at a grid coordinate; air outside the grid. */
    public BlockState at(int c, int r, int y) {
        // Any coordinate outside the grid gives air, so callers may probe past the edges.
        if (c < 0 || c >= width || r < 0 || r >= length || y < 0 || y >= height) return Blocks.AIR.defaultBlockState();
        return palette.get(data[(y * length + r) * width + c] & 0xFF);
    }

    /** The column under grid cell {@code (c, r)}, {@code r} wrapping around the length and {@code c} clamped. */
    public Column column(int c, int r, boolean wrap) { return columns[Math.floorMod(r, length) * width + Mth.clamp(c, 0, width - 1)]; }

    /**
     * Passes RoadBuilder.material an empty block getter at the origin, so only the state itself is
     * available to it.
     */
    static boolean surface(BlockState s) { return RoadBuilder.material(s, EmptyBlockGetter.INSTANCE, BlockPos.ZERO); }

    /**
     * The item test matches the one in kind, so slabs without a BlockItem never count as a raise.
     */
    private static boolean bottomSlab(BlockState s) {
        return s.getBlock() instanceof SlabBlock && s.getValue(SlabBlock.TYPE) == SlabType.BOTTOM && s.getBlock().asItem() instanceof BlockItem;
    }

    /** Reads one column: the highest surface at or below {@link #datum}, what lies under it,
     *  a possible raise on a surface at the datum, and the objects above. */
    private Column column(int c, int r) {
        // Start at datum, or at the top layer if datum is higher, and keep the first surface block
        // going down. sy stays -1 if none is found.
        BlockState surface = null;
        int sy = -1;
        for (int y = Math.min(datum, height - 1); y >= 0; y--) {
            BlockState s = at(c, r, y);
            if (surface(s)) { surface = s; sy = y; break; }
        }
        List<BlockState> under = new ArrayList<>();
        // Blocks are listed from just under the surface downward. With no surface, sy is -1 and
        // the list stays empty.
        for (int y = sy - 1; y >= 0; y--) under.add(at(c, r, y));
        while (!under.isEmpty() && under.get(under.size() - 1).isAir()) under.remove(under.size() - 1);
        // Air at the deepest end of the list is trimmed in the loop above, so under ends on its
        // lowest solid block.
        int raise = 0;
        BlockState raiseBlock = null;
        // Only a surface exactly at the datum can be raised. A surface lower than the datum is
        // never raised, and blocks between it and the datum fall in neither list.
        if (surface != null && sy == datum) {
            BlockState over = at(c, r, datum + 1);
            if (surface(over)) { raise = 256; raiseBlock = over; }
            else if (bottomSlab(over)) { raise = 128; raiseBlock = over; }
        }
        // Example: datum 3 with a bottom-slab raise of 128 gives top 4.5. Scanning then starts at
        // y 5, so an object there has over 0.5. Unraised, scanning starts at 4, giving over 0.
        double top = datum + 1 + raise / 256.0;
        List<Obj> above = new ArrayList<>();
        for (int y = datum + 1 + (raise > 0 ? 1 : 0); y < height; y++) {
            BlockState s = at(c, r, y);
            if (!s.isAir()) above.add(new Obj(y - top, y, s));
        }
        return new Column(surface, raise, raiseBlock, List.copyOf(above), List.copyOf(under));
    }

    /** The outcome of {@link #take}: the template, or a translation key with its arguments. */
    public record Taken(@Nullable RoadTemplate template, String problem, Object... args) {
        @Nullable
        public RoadTemplate template() { return template; }
    }

    /**
     * Only the low two bits of facing are used. toFrame and fromFrame are inverses: 1 and 3 swap
     * the two quarter turns and 2 is a half turn both ways, so rotating by one and then the other
     * restores a state.
     */
    private static Rotation toFrame(int facing) {
        return switch (facing & 3) {
            case 1 -> Rotation.COUNTERCLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    public static Rotation fromFrame(int facing) {
        return switch (facing & 3) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /** Reads the box between two corners into a grid aligned to {@code facing}. */
    public static Taken take(BlockGetter level, BlockPos corner1, BlockPos corner2, int facing, String name) {
        // Along axis: facing 0 is -z, 1 is +x, 2 is +z and 3 is -x. The across axis (rx, rz) =
        // (-az, ax) turns it a quarter, so facing 0 gives (1, 0) and facing 1 gives (0, 1).
        int ax = facing == 1 ? 1 : facing == 3 ? -1 : 0;
        int az = facing == 0 ? -1 : facing == 2 ? 1 : 0;
        int rx = -az, rz = ax; // the axis across the road

        int minX = Math.min(corner1.getX(), corner2.getX()), maxX = Math.max(corner1.getX(), corner2.getX()),
            minY = Math.min(corner1.getY(), corner2.getY()), maxY = Math.max(corner1.getY(), corner2.getY()),
            minZ = Math.min(corner1.getZ(), corner2.getZ()), maxZ = Math.max(corner1.getZ(), corner2.getZ());
        // When the road runs along x, its width is the z extent, and the other way round.
        int width = ax != 0 ? maxZ - minZ + 1 : maxX - minX + 1;
        int length = ax != 0 ? maxX - minX + 1 : maxZ - minZ + 1;
        int height = maxY - minY + 1;
        if (width > MAX_WIDTH || length > MAX_LENGTH || height > MAX_HEIGHT)
            return new Taken(null, "message.vettura.road.template_too_big", width, length, height, MAX_WIDTH, MAX_LENGTH, MAX_HEIGHT);

        // The cell under grid (0,0) - whichever box corner is the origin for each sign.
        int ox = rx > 0 || ax > 0 || rx == 0 && ax == 0 ? minX : maxX;
        int oz = rz > 0 || az > 0 || rz == 0 && az == 0 ? minZ : maxZ;

        // States are rotated into the road's frame, so directional properties are stored relative
        // to travel; turned applies fromFrame to undo this.
        Rotation turn = toFrame(facing);
        List<BlockState> palette = new ArrayList<>();
        palette.add(Blocks.AIR.defaultBlockState());
        Map<BlockState, Integer> index = new HashMap<>();
        index.put(palette.get(0), 0);
        byte[] data = new byte[width * length * height];

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Loop order y, r, c matches the data layout, so cells are written in sequence.
        for (int y = 0; y < height; y++) for (int r = 0; r < length; r++) for (int c = 0; c < width; c++) {
            p.set(ox + rx * c + ax * r, minY + y, oz + rz * c + az * r);
            BlockState s = seen(level, p).rotate(turn);
            Integer i = index.get(s);
            if (i == null) {
                // The 129th distinct state aborts the whole capture; no partial template is
                // returned.
                if (palette.size() >= MAX_PALETTE) return new Taken(null, "message.vettura.road.template_too_varied", MAX_PALETTE);
                i = palette.size();
                palette.add(s);
                index.put(s, i);
            }
            // Unboxes the Integer and narrows it. Indices stay below 128, so the byte is never
            // negative.
            data[(y * length + r) * width + c] = (byte) (int) i;
        }

        // A negative datum means no column in the box holds any surface block.
        int datum = datum(palette, data, width, length, height);
        if (datum < 0) return new Taken(null, "message.vettura.road.template_no_surface");
        List<Mark> marks = marksIn(level, minY, maxY, ox, oz, rx, rz, ax, az, width, length);
        // The empty problem string marks success.
        return new Taken(new RoadTemplate(name, width, length, height, datum, List.copyOf(palette), data, marks), "");
    }

    /** Accumulator for {@link #marksIn} - one mark across the window. */
    private static final class Found {
        /**
         * cells holds packed (r << 32) | c keys. The LinkedHashSet collapses repeats from several
         * heights of one cell and keeps first-seen order.
         */
        final String id; final double[] m; final Set<Long> cells = new LinkedHashSet<>();
        Found(String id, double[] m) { this.id = id; this.m = m; }
    }

    /** Every mark painted in the window, re-framed into grid coordinates (u across, v along). */
    private static List<Mark> marksIn(BlockGetter level, int minY, int maxY, int ox, int oz, int rx, int rz, int ax, int az, int width, int length) {
        // Marks are kept in first-found order until the re-sort at the end.
        List<Found> found = new ArrayList<>();
        // The world point of grid corner (0, 0): the origin block's centre moved half a block back
        // along both axes. For facing 0 (rx 1, az -1) this gives cx = ox and cz = oz + 1.
        double cx = ox + 0.5 - 0.5 * rx - 0.5 * ax, cz = oz + 0.5 - 0.5 * rz - 0.5 * az;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int r = 0; r < length; r++) for (int c = 0; c < width; c++) {
            // The scan reaches one block above the box so that marks held on a block just over its
            // top are gathered too.
            for (int y = minY; y <= maxY + 1; y++) {
                p.set(ox + rx * c + ax * r, y, oz + rz * c + az * r);
                BlockEntity be = level.getBlockEntity(p);
                List<RoadMark> there = be instanceof RoadShapeBlockEntity rb ? rb.marks()
                    : be instanceof RoadMarkingBlockEntity rm ? rm.marks() : List.of();
                // Only road shape and road marking block entities supply marks; every other block
                // yields none.
                for (RoadMark mark : there) {
                    // Reads w as the map x = w0 * X + w2 * Z + w4, y = w1 * X + w3 * Z + w5 from
                    // world X, Z, and composes it with X = cx + rx * u + ax * v, Z = cz + rz * u +
                    // az * v. For example, m[0] = w0 * rx + w2 * rz is the mark's x change per
                    // column.
                    double[] w = RoadMarker.frame(mark, p.getX(), p.getZ());
                    double[] m = { w[0] * rx + w[2] * rz, w[0] * ax + w[2] * az, w[0] * cx + w[2] * cz + w[4],
                                   w[1] * rx + w[3] * rz, w[1] * ax + w[3] * az, w[1] * cx + w[3] * cz + w[5] };
                    Found same = null;
                    // A mark with the same id and all six coefficients within 0.02 is one mark
                    // painted over several blocks, so its cells are merged into the existing
                    // entry.
                    for (Found f : found) if (f.id.equals(mark.id())) {
                        boolean eq = true;
                        for (int i = 0; i < 6 && eq; i++) if (Math.abs(f.m[i] - m[i]) > 0.02) eq = false;
                        if (eq) { same = f; break; }
                    }
                    if (same == null) {
                        // Past MAX_MARKS, new marks are dropped, but cells of marks already found
                        // still accumulate.
                        if (found.size() >= MAX_MARKS) continue;
                        found.add(same = new Found(mark.id(), m));
                    }
                    // The key is row in the high half and column in the low half. c is never
                    // negative, so the OR does not disturb the row bits.
                    same.cells.add(((long) r << 32) | c);
                }
            }
        }
        List<Mark> once = new ArrayList<>(), runs = new ArrayList<>();
        for (Found f : found) {
            // Same test as Mark.line.
            boolean line = f.id.startsWith("line/", f.id.indexOf(':') + 1);
            /* A line running straight along every row becomes one full-length mark. */
            Set<Integer> rows = new HashSet<>();
            for (long cell : f.cells) rows.add((int) (cell >> 32));
            // m[1] near 0 means the mark's x does not change along the rows. Together with
            // presence in every row, the line becomes one along mark spanning ±LINE_HALF; its y
            // bounds are unused.
            if (line && Math.abs(f.m[1]) < 0.02 && rows.size() == length) { runs.add(new Mark(f.id, f.m, true, -LINE_HALF, LINE_HALF, 0.0, 0.0)); continue; }
            double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, y0 = x0, y1 = x1;
            for (long cell : f.cells) {
                int r = (int) (cell >> 32), c = (int) cell;
                // Lines sample only cell centres, while patches sample all four cell corners to
                // get their extent in the mark's own frame.
                for (int k = 0; k < (line ? 1 : 4); k++) {
                    double u = line ? c + 0.5 : c + (k == 1 || k == 2 ? 1 : 0);
                    double v = line ? r + 0.5 : r + (k >= 2 ? 1 : 0);
                    double x = f.m[0] * u + f.m[1] * v + f.m[2];
                    double y = f.m[3] * u + f.m[4] * v + f.m[5];
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                }
            }
            /* Lines keep a fixed width and reach half a cell past their ends; patches keep their extent. */
            once.add(line
                ? new Mark(f.id, f.m, false, -LINE_HALF, LINE_HALF, y0 - 0.5, y1 + 0.5)
                : new Mark(f.id, f.m, false, x0, x1, y0, y1));
        }
        // Full-length runs are placed after the bounded marks.
        once.addAll(runs);
        return once;
    }

    /**
     * The block as the template sees it: a road shape block's material at its
     * centre (or its ground, or its material), air for block entities,
     * replaceable blocks and blocks without an item.
     */
    public static BlockState seen(BlockGetter level, BlockPos p) {
        // Road shape blocks are checked before the block-entity rule below, so they give a
        // material instead of air.
        BlockState s = level.getBlockState(p);
        if (level.getBlockEntity(p) instanceof RoadShapeBlockEntity rb) {
            RoadShapeBlockEntity.Layer l = rb.at(0.5, 0.5);
            // The layer at the block centre wins. With no layer there, the ground state is used if
            // set, otherwise the material.
            return l != null ? l.material() : (rb.ground() != null ? rb.ground() : rb.material());
        }
        // Block entities, replaceable blocks and blocks whose item is air are all captured as air.
        return s.hasBlockEntity() || s.canBeReplaced() || s.getBlock().asItem() == Items.AIR ? Blocks.AIR.defaultBlockState() : s;
    }

    /** The height most columns have their top surface at, or -1 if none has one. */
    private static int datum(List<BlockState> palette, byte[] data, int width, int length, int height) {
        // Each column counts once, at the height of its highest surface block, found by scanning
        // from the top.
        int[] count = new int[height];
        for (int r = 0; r < length; r++) for (int c = 0; c < width; c++) {
            for (int y = height - 1; y >= 0; y--) {
                if (surface(palette.get(data[(y * length + r) * width + c] & 0xFF))) { count[y]++; break; }
            }
        }
        int best = -1;
        // The comparison is strict, so ties go to the lower height: 5 columns at y 2 and 5 at y 3
        // give 2.
        for (int y = 0; y < height; y++) if (count[y] > 0 && (best < 0 || count[y] > count[best])) best = y;
        return best;
    }

    /** A copy under another name. */
    public RoadTemplate named(String n) { return new RoadTemplate(n, width, length, height, datum, palette, data, marks); }

    /**
     * Keys W, L, H and D hold width, length, height and datum. The palette is stored in index
     * order, so the data bytes stay valid on load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", name);
        tag.putInt("W", width);
        tag.putInt("L", length);
        tag.putInt("H", height);
        tag.putInt("D", datum);
        ListTag list = new ListTag();
        for (BlockState s : palette) list.add(NbtUtils.writeBlockState(s));
        tag.put("Palette", list);
        Deflater z = new Deflater(Deflater.BEST_COMPRESSION);
        z.setInput(data);
        z.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) out.write(buf, 0, z.deflate(buf));
        z.end();
        tag.putByteArray("DataZ", out.toByteArray());
        // The Marks key is left out when there are none; loading then finds an empty list.
        if (!marks.isEmpty()) {
            ListTag painted = new ListTag();
            for (Mark mark : marks) {
                CompoundTag m = new CompoundTag();
                m.putString("Id", mark.id());
                ListTag v = new ListTag();
                for (double d : mark.m()) v.add(DoubleTag.valueOf(d));
                // At holds 10 doubles: the six map coefficients, then x0, x1, y0 and y1. Along is
                // written only when true, and a missing key reads back as false.
                for (double d : new double[] { mark.x0(), mark.x1(), mark.y0(), mark.y1() }) v.add(DoubleTag.valueOf(d));
                m.put("At", v);
                if (mark.along()) m.putBoolean("Along", true);
                painted.add(m);
            }
            tag.put("Marks", painted);
        }
        return tag;
    }

    /** Reads saved marks, skipping malformed or out-of-range entries. */
    private static List<Mark> loadMarks(CompoundTag tag) {
        // At most MAX_MARKS entries are kept however many are stored.
        ListTag list = tag.getList("Marks", Tag.TAG_COMPOUND);
        List<Mark> out = new ArrayList<>();
        for (int i = 0; i < list.size() && out.size() < MAX_MARKS; i++) {
            CompoundTag m = list.getCompound(i);
            String id = m.getString("Id");
            ListTag v = m.getList("At", Tag.TAG_DOUBLE);
            // Entries with an empty id, an id over 256 characters, or an At list of any size other
            // than 10 are skipped.
            if (id.isEmpty() || id.length() > 256 || v.size() != 10) continue;
            double[] d = new double[10];
            boolean fine = true;
            for (int k = 0; k < 10; k++) {
                d[k] = v.getDouble(k);
                // Any NaN, infinity or magnitude over 1e7 drops the whole entry, not just that
                // value.
                if (!Double.isFinite(d[k]) || Math.abs(d[k]) > 1e7) fine = false;
            }
            // The first six values form the map. Arrays.copyOf keeps the mark's array apart from
            // the scratch array d.
            if (fine) out.add(new Mark(id, Arrays.copyOf(d, 6), m.getBoolean("Along"), d[6], d[7], d[8], d[9]));
        }
        return out;
    }

    @Nullable
    public static RoadTemplate load(CompoundTag tag, HolderGetter<Block> blocks) {
        // Missing keys read as 0, so an absent W, L or H fails the checks below. The datum must
        // lie inside the height.
        int w = tag.getInt("W"), l = tag.getInt("L"), h = tag.getInt("H"), d = tag.getInt("D");
        if (w < 1 || w > MAX_WIDTH || l < 1 || l > MAX_LENGTH || h < 1 || h > MAX_HEIGHT || d < 0 || d >= h) return null;
        ListTag list = tag.getList("Palette", Tag.TAG_COMPOUND);
        if (list.isEmpty() || list.size() > MAX_PALETTE) return null;
        List<BlockState> palette = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            BlockState s = NbtUtils.readBlockState(blocks, list.getCompound(i));
            // States with block entities load as air, matching what seen() captures.
            palette.add(s.hasBlockEntity() ? Blocks.AIR.defaultBlockState() : s);
        }
        byte[] data;
        // A compressed DataZ array is preferred; otherwise the plain Data array is read.
        if (tag.contains("DataZ")) {
            /* Inflate into exactly the expected size; anything shorter or longer is rejected. */
            Inflater z = new Inflater();
            z.setInput(tag.getByteArray("DataZ"));
            data = new byte[w * l * h];
            try {
                int n = 0;
                // Stops once the buffer is full or the stream ends. A call that makes no progress
                // while needing input or a dictionary means the stream is cut short, so the loop
                // breaks and n stays too small.
                while (n < data.length && !z.finished()) {
                    int k = z.inflate(data, n, data.length - n);
                    if (k == 0 && (z.needsInput() || z.needsDictionary())) break;
                    n += k;
                }
                // Rejects short output, and also a full buffer whose stream has not ended, which
                // means the data is longer than expected.
                if (n != data.length || !z.finished()) return null;
            } catch (DataFormatException e) {
                // A malformed stream rejects the whole tag; finally still releases the inflater.
                return null;
            } finally {
                z.end();
            }
        } else data = tag.getByteArray("Data");
        // Both paths must yield exactly one byte per grid cell.
        if (data.length != w * l * h) return null;
        // Every byte must index into the palette, so at() can never read past its end.
        for (byte b : data) if ((b & 0xFF) >= palette.size()) return null;
        String name = tag.getString("Name");
        // Names are cut to 48 characters.
        return new RoadTemplate(name.length() > 48 ? name.substring(0, 48) : name, w, l, h, d, List.copyOf(palette), data, loadMarks(tag));
    }

    /**
     * One cell laid from this template: its surface layers, the middle column,
     * the facing, the top height, the details standing on it and its marks.
     */
    public record Laid(List<RoadShapeBlockEntity.Layer> layers, Column column, int facing, double top,
            List<Placed> details, List<RoadMark> marks) {}

    /** The marks falling on a cell, mapped into the cell's corners, at most four. */
    private List<RoadMark> marks(RoadPlan.Cell cell, double phase, List<RoadShapeBlockEntity.Layer> layers) {
        // u is the template column coordinate, width / 2 - s, so s = 0 falls on the grid's middle.
        // v is the along coordinate t + phase.
        if (marks.isEmpty()) return List.of();
        double[] s = cell.s(), t = cell.t();
        double[] u = new double[4], v = new double[4];
        double uLo = Double.POSITIVE_INFINITY, uHi = Double.NEGATIVE_INFINITY,
               vLo = Double.POSITIVE_INFINITY, vHi = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 4; k++) {
            // A corner with a non-finite coordinate gets no marks.
            if (!Double.isFinite(s[k]) || !Double.isFinite(t[k])) return List.of();
            u[k] = width / 2.0 - s[k];
            v[k] = t[k] + phase;
            uLo = Math.min(uLo, u[k]); uHi = Math.max(uHi, u[k]);
            vLo = Math.min(vLo, v[k]); vHi = Math.max(vHi, v[k]);
        }
        // Cells wider or longer than 2.5 in either coordinate get no marks, matching the limit in
        // frame.
        if (uHi - uLo > 2.5 || vHi - vLo > 2.5) return List.of();
        List<RoadMark> out = new ArrayList<>();
        for (Mark mark : marks) {
            /* Non-along marks repeat every template length; try the repeats around the cell. */
            long n0 = mark.along() ? 0 : (long) Math.floor(vLo / length) - 1;
            long n1 = mark.along() ? 0 : (long) Math.floor(vHi / length) + 1;
            for (long n = n0; n <= n1 && out.size() < 4; n++) {
                // at holds the four cell corners in the mark's frame as x, y pairs, and is handed
                // to the RoadMark unchanged.
                float[] at = new float[8];
                double x0 = Double.POSITIVE_INFINITY, x1 = Double.NEGATIVE_INFINITY, y0 = x0, y1 = x1;
                for (int k = 0; k < 4; k++) {
                    double vk = v[k] - n * length;
                    double x = mark.m()[0] * u[k] + mark.m()[1] * vk + mark.m()[2];
                    double y = mark.m()[3] * u[k] + mark.m()[4] * vk + mark.m()[5];
                    at[2 * k] = (float) x; at[2 * k + 1] = (float) y;
                    x0 = Math.min(x0, x); x1 = Math.max(x1, x); y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                }
                // The cell must overlap the mark's x range by more than 0.001 on either side.
                if (x1 <= mark.x0() + 0.001 || x0 >= mark.x1() - 0.001) continue;
                if (!mark.along()) {
                    /* A line is kept if the cell's middle lies within its span; a patch if it overlaps. */
                    double mid = (at[1] + at[3] + at[5] + at[7]) / 4;
                    // A line keeps the cell only if the mean corner y lies inside [y0, y1]. A
                    // patch needs its y ranges to overlap, with the same 0.001 margin.
                    if (mark.line() ? mid < mark.y0() || mid > mark.y1()
                            : y1 <= mark.y0() + 0.001 || y0 >= mark.y1() - 0.001) continue;
                }
                // One RoadMark per layer the mark falls on; the total across all marks never
                // exceeds four.
                for (int layer : layersOf(mark, at, layers)) if (out.size() < 4) out.add(new RoadMark(mark.id(), layer, at));
            }
            if (out.size() >= 4) break;
        }
        return out;
    }

    /** The layers a mark falls on, sampled on a 6x6 grid; the nearest layer if it falls on none. */
    private static List<Integer> layersOf(Mark mark, float[] at, List<RoadShapeBlockEntity.Layer> layers) {
        // A single layer takes every mark without sampling.
        if (layers.size() == 1) return List.of(0);
        java.util.Set<Integer> on = new java.util.TreeSet<>();
        int nearest = -1;
        double least = Double.POSITIVE_INFINITY;
        final double half = mark.line() ? 0.12 : 0;
        for (int i = 0; i < 6; i++) for (int j = 0; j < 6; j++) {
            // Samples the centres of a 6 by 6 grid of sub-squares: 1/12, 3/12, ... 11/12 on each
            // axis.
            double lx = (2 * i + 1) / 12.0, lz = (2 * j + 1) / 12.0;
            int layer = -1;
            // The first layer in list order that keeps the point owns it. In lay the base layer
            // comes last, so overlays win where they overlap it.
            for (int l = 0; l < layers.size() && layer < 0; l++) if (layers.get(l).shape().keeps(lx, lz)) layer = l;
            if (layer < 0) continue;
            // The sample point is mapped using corners 0, 1 and 3 only, treating the cell as a
            // parallelogram; corner 2 is not used.
            double x = at[0] + (at[2] - at[0]) * lx + (at[6] - at[0]) * lz;
            double y = at[1] + (at[3] - at[1]) * lx + (at[7] - at[1]) * lz;
            // A line is measured from its centre x = 0 with a 0.12 half width, ignoring x0 and x1.
            // A patch is measured from its [x0, x1] range.
            double off = mark.line() ? Math.max(0, Math.abs(x) - half)
                : Math.max(Math.max(mark.x0() - x, x - mark.x1()), 0);
            // Bounded marks also count distance outside [y0, y1], taking the larger of the two.
            if (!mark.along()) off = Math.max(off, Math.max(Math.max(mark.y0() - y, y - mark.y1()), 0));
            // Any sample inside the mark puts its layer on the list. Otherwise the layer with the
            // smallest miss is kept as a fallback.
            if (off <= 0) on.add(layer);
            else if (off < least) { least = off; nearest = layer; }
        }
        if (!on.isEmpty()) return List.copyOf(on);
        // Empty only when no sample point fell on any layer.
        return nearest >= 0 ? List.of(nearest) : List.of();
    }

    /** A detail layer placed {@code dy} blocks above the cell. */
    public record Placed(int dy, RoadShapeBlockEntity.Layer layer) {}

    /** Columns {@code c0..c1} over template rows {@code k0..k1} sharing one look and raise. */
    private record Region(int c0, int c1, long k0, long k1, BlockState look, int raise) {}

    /** The template column at lateral offset {@code s}, clamped to the grid. */
    public int col(double s) { return Mth.clamp(Mth.floor(width / 2.0 - s), 0, width - 1); }

    /**
     * Lays a cell from this template: the columns under the cell are grouped
     * into regions of equal look and raise, the largest group by area becomes
     * the base layer and up to three others are laid over it.
     */
    public Laid lay(RoadPlan.Cell cell, double phase, RoadPlan plan) {
        // Takes the cell's lateral and along extents; phase shifts t into template rows.
        double[] s = cell.s(), t = cell.t();
        double sLo = Math.min(Math.min(s[0], s[1]), Math.min(s[2], s[3])),
               sHi = Math.max(Math.max(s[0], s[1]), Math.max(s[2], s[3]));
        double tLo = Math.min(Math.min(t[0], t[1]), Math.min(t[2], t[3])) + phase,
               tHi = Math.max(Math.max(t[0], t[1]), Math.max(t[2], t[3])) + phase;
        // Larger s maps to a smaller column, so sHi gives the first column and sLo the last. For
        // width 8, s 0 gives column 4 and s 3.9 gives column 0.
        int c0 = col(sHi), c1 = col(sLo);

        long k0 = (long) Math.floor(tLo);
        // At most nine rows are scanned, whatever the cell's along extent.
        long k1 = Math.min((long) Math.floor(tHi), k0 + 8);
        List<Region> regions = new ArrayList<>();
        for (int c = c0; c <= c1; c++) {
            long start = k0; Column first = column(c, Math.floorMod(k0, length), true);
            BlockState look = first.look(); int raise = first.raise();
            // Runs one step past k1, where col is null, so the last run is flushed. A run closes
            // whenever the look or the raise changes.
            for (long k = k0 + 1; k <= k1 + 1; k++) {
                Column col = k <= k1 ? column(c, Math.floorMod(k, length), true) : null;
                if (col == null || !Objects.equals(col.look(), look) || col.raise() != raise) {
                    // Runs whose look is null, meaning columns without a surface, produce no
                    // region.
                    if (look != null) regions.add(new Region(c, c, start, k - 1, look, raise));
                    if (col == null) break;
                    start = k; look = col.look(); raise = col.raise();
                }
            }
        }
        /* Neighbouring columns with the same rows, look and raise merge into one region. */
        List<Region> merged = new ArrayList<>();
        // A region joins a merged one that ends in the column just left of it and has the same
        // rows, look and raise. Regions come in column order, so chains across many columns build
        // up.
        for (Region r : regions) {
            boolean joined = false;
            for (int i = 0; i < merged.size(); i++) {
                Region m = merged.get(i);
                if (m.c1() + 1 == r.c0() && m.k0() == r.k0() && m.k1() == r.k1()
                        && m.look().equals(r.look()) && m.raise() == r.raise()) {
                    merged.set(i, new Region(m.c0(), r.c1(), m.k0(), m.k1(), m.look(), m.raise()));
                    joined = true; break;
                }
            }
            if (!joined) merged.add(r);
        }
        // Every part and detail of this cell is cut from this one shape.
        RoadShape base = cell.shape().withFrame(frame(cell, phase));
        List<RoadShape> shapes = new ArrayList<>();
        List<Double> areas = new ArrayList<>();
        List<Region> kept = new ArrayList<>();
        Map<String, Double> byLook = new LinkedHashMap<>();
        for (Region r : merged) {
            RoadShape shape = part(base, r, cell, phase, c0, c1, k0, k1);
            // Parts that miss the cell, or have an area under 0.002, are dropped before any area
            // is counted.
            if (shape == null || RoadShape.area(shape.outline()) < 0.002) continue;
            kept.add(r);
            shapes.add(shape);
            areas.add(RoadShape.area(shape.outline()));
            // Areas are summed per raise-and-look key. The LinkedHashMap keeps first-seen order,
            // so with the strict comparison below a tie goes to the key met first.
            byLook.merge(key(r), RoadShape.area(shape.outline()), Double::sum);
        }
        // The column under the cell's middle gives the facing reference, the top and the fallback
        // look.
        Column middle = column(col(cell.sMid()), Math.floorMod((long) Math.floor(cell.tMid() + phase), length), true);
        int facing = facing(t);
        // The top is the base height at the cell centre plus the middle column's raise in blocks;
        // 128 adds half a block.
        double top = base.height(0.5, 0.5) + middle.raise() / 256.0;
        List<Placed> details = details(cell, phase, c0, c1, plan);
        List<RoadShapeBlockEntity.Layer> layers;
        // Reached when every region had a null look or was too small.
        if (kept.isEmpty()) {
            /* Nothing kept: the whole cell takes the middle column's look, or the main material. */
            BlockState look = middle.look() != null ? middle.look() : main;
            RoadShape whole = raised(base, middle.raise());
            overflow(details, base, middle.raise(), whole, look);
            layers = List.of(new RoadShapeBlockEntity.Layer(whole, look));
        } else {
            String rest = null;
            double most = -1;
            // The key with the largest total area becomes the base layer for the whole cell.
            for (var e : byLook.entrySet()) if (e.getValue() > most) { most = e.getValue(); rest = e.getKey(); }
            Region restRegion = null;
            List<Integer> others = new ArrayList<>();
            for (int i = 0; i < kept.size(); i++) {
                // The first kept region with that key supplies the base layer's look and raise.
                if (key(kept.get(i)).equals(rest)) { if (restRegion == null) restRegion = kept.get(i); }
                else others.add(i);
            }
            // Other regions are sorted by their own area, largest first. Only three become layers;
            // smaller ones are left to the base layer's look.
            others.sort((a, b) -> Double.compare(areas.get(b), areas.get(a)));
            /* Up to three other regions, largest first, then the base layer last. */
            List<RoadShapeBlockEntity.Layer> layers0 = new ArrayList<>();
            for (int i = 0; i < Math.min(others.size(), 3); i++) {
                Region r = kept.get(others.get(i));
                layers0.add(new RoadShapeBlockEntity.Layer(shapes.get(others.get(i)), r.look()));
                overflow(details, base, r.raise(), shapes.get(others.get(i)), r.look());
            }
            // The base layer covers the whole cell at the chosen raise and is added last.
            RoadShape restShape = raised(base, restRegion.raise());
            layers0.add(new RoadShapeBlockEntity.Layer(restShape, restRegion.look()));
            /* Only the part of the base not covered by the other layers overflows. */
            List<RoadShape> restParts = List.of(restShape);
            // Each overlay's shape is cut away from the base, excluding the base itself, so only
            // uncovered parts of the base overflow.
            for (int i = 0; i < layers0.size() - 1; i++) {
                List<RoadShape> next = new ArrayList<>();
                for (RoadShape p : restParts) next.addAll(p.outside(layers0.get(i).shape(), 0.002));
                restParts = next;
            }
            for (RoadShape p : restParts) {
                overflow(details, base, restRegion.raise(), p, restRegion.look());
            }
            layers = List.copyOf(layers0);
        }
        // Marks are assigned only after the layers are final, since layersOf tests against them.
        return new Laid(layers, middle, facing, top, details, marks(cell, phase, layers));
    }

    /** Where a raised layer's top would exceed two blocks, the part above the
     *  first block is added as a detail one block up. */
    private static void overflow(List<Placed> details, RoadShape base, int raise, RoadShape shape, BlockState look) {
        // Heights are in 1/256 block. Unraised layers never overflow.
        if (raise <= 0) return;
        int[] top = new int[4];
        boolean over = false;
        for (int k = 0; k < 4; k++) {
            int want = base.corner(k) + raise;
            // A corner at 384 (1.5 blocks) with a raise of 256 wants 640, which is over 512. That
            // corner's top is then stored as 640 - 256 = 384.
            if (want > 512) over = true;
            top[k] = want - 256;
        }
        // The detail is added only when at least one corner goes past 512, but then all four
        // corners get their lowered heights.
        if (!over) return;
        details.add(new Placed(1, new RoadShapeBlockEntity.Layer(
            shape.withHeights(top).withBottoms(new int[] { 256, 256, 256, 256 }), look)));
    }

    /** The strips and pillars standing on a cell, as detail layers. */
    private List<Placed> details(RoadPlan.Cell cell, double phase, int c0, int c1, RoadPlan plan) {
        // Strips and pillars are fixed at construction, so a template without them skips the shape
        // work.
        List<Placed> out = new ArrayList<>();
        if (strips.isEmpty() && pillars.isEmpty()) return out;
        RoadShape base = cell.shape().withFrame(frame(cell, phase));
        // The strip's raise comes from the template row under the cell's middle.
        int row = Math.floorMod((long) Math.floor(cell.tMid() + phase), length);
        for (Strip st : strips) {
            // Strips up to one column outside the cell's range are still tried; strip() drops any
            // that miss the cell.
            if (st.c() < c0 - 1 || st.c() > c1 + 1) continue;
            Column col = column(st.c(), row, true);
            int raise = col.raise();
            /* In blocks over the height the new surface lands at for this cell. */
            double over = st.y() - (datum + 1 + (raise > 0 ? 1 : 0));
            // The column's lateral centre in s. For width 8, column 0 has mid 3.5, and col(3.5)
            // gives column 0 back. Just above, over is the strip's height above the new surface:
            // datum 3, unraised, y 5 gives 1.
            double mid = width / 2.0 - st.c() - 0.5;
            switch (st.kind()) {
                // from and to are in sixteenths of a block: full 0 to 16, wall 0 to 14 with air to
                // 24, rails 6 to 9 and 12 to 15, bottom slab 0 to 8, top slab 8 to 16.
                case FULL -> strip(out, base, cell, mid - 0.5, mid + 0.5, raise, over, 0, 16, st.state(), null);
                case WALL -> {
                    /* The wall itself, then air above it up to 24/16 to clear its collision height. */
                    strip(out, base, cell, mid - WALL_HALF, mid + WALL_HALF, raise, over, 0, 14, st.state(), null);
                    // The air layer shares the wall's footprint and runs from its base to 24
                    // sixteenths.
                    strip(out, base, cell, mid - WALL_HALF, mid + WALL_HALF, raise, over, 0, 24, Blocks.AIR.defaultBlockState(), null);
                }
                case FENCE -> {
                    /* Two rails, a cleared band, and a post every POST_EVERY blocks along the run. */
                    strip(out, base, cell, mid - RAIL_HALF, mid + RAIL_HALF, raise, over, 6, 9, st.state(), null);
                    strip(out, base, cell, mid - RAIL_HALF, mid + RAIL_HALF, raise, over, 12, 15, st.state(), null);
                    // The air band uses the wider post footprint and also runs to 24 sixteenths.
                    strip(out, base, cell, mid - POST_HALF, mid + POST_HALF, raise, over, 0, 24, Blocks.AIR.defaultBlockState(), null);
                    double[] span = cell.alongSpan(phase);
                    double lo = span[0], hi = span[1];
                    // Posts sit at multiples of POST_EVERY in the span from alongSpan(phase),
                    // reaching POST_HALF past each end, and are shifted back by phase into t. For
                    // a span of 3.1 to 4.0, the first post is at ceil(2.975 / 2) * 2 = 4, and the
                    // next, at 6, is past the end.
                    for (double p = Math.ceil((lo - POST_HALF) / POST_EVERY) * POST_EVERY; p <= hi + POST_HALF; p += POST_EVERY) {
                        strip(out, base, cell, mid - POST_HALF, mid + POST_HALF, raise, over, 0, 16, st.state(), new double[] { p - phase - POST_HALF, p - phase + POST_HALF });
                    }
                }
                // Panes, like walls, have no post layout; they run as one band.
                case PANE -> strip(out, base, cell, mid - PANE_HALF, mid + PANE_HALF, raise, over, 0, 16, st.state(), null);
                case SLAB -> strip(out, base, cell, mid - 0.5, mid + 0.5, raise, over, 0, 8, st.state(), null);
                case SLAB_TOP -> strip(out, base, cell, mid - 0.5, mid + 0.5, raise, over, 8, 16, st.state(), null);
            }
        }
        // Pillars use the span without phase, because phase is already subtracted in first.
        double[] span2 = cell.alongSpan(0);
        double t0 = span2[0], t1 = span2[1];
        for (Pillar p : pillars) {
            if (p.c() < c0 - 1 || p.c() > c1 + 1) continue;
            double half = switch (p.kind()) {
                case FULL, SLAB, SLAB_TOP -> 0.5;
                case WALL -> 0.25;
                case FENCE -> POST_HALF;
                case PANE -> PANE_HALF;
            };
            /* Each pillar repeats once per template length along the plan. */
            double first = p.r() + 0.5 - phase;
            // Starts at the first repeat whose footprint reaches t0. Length 16, row 2 and phase 5
            // give first -2.5; with t0 30 and half 0.5 the start is -2.5 + 2 * 16 = 29.5.
            for (double at = first + Math.ceil((t0 - half - first) / length) * length; at <= t1 + half; at += length) {
                // Repeats outside the plan's length are skipped.
                if (at >= 0 && at < plan.length()) post(out, base, cell, p, at, half, plan);
            }
        }
        return out;
    }

    /** One pillar at plan distance {@code at}, split into per-block layers from
     *  slightly below its base to its top. */
    private void post(List<Placed> out, RoadShape base, RoadPlan.Cell cell, Pillar p, double at, double half, RoadPlan plan) {
        // q[1] is used as the plan's world height at that distance; a null point places nothing.
        double[] q = plan.point(at, 0.0);
        if (q == null) return;
        double mid = width / 2.0 - p.c() - 0.5;
        List<Float> cuts = new ArrayList<>();
        // The footprint is ±half across and along. If any side leaves the cell entirely, no part
        // of this pillar is placed in the cell.
        if (!bound(cuts, cell.s(), cell.sMid(), mid + half, 1) || !bound(cuts, cell.s(), cell.sMid(), mid - half, -1)) return;
        if (!bound(cuts, cell.t(), cell.tMid(), at + half, 1) || !bound(cuts, cell.t(), cell.tMid(), at - half, -1)) return;
        float[] c = new float[cuts.size()];
        for (int i = 0; i < c.length; i++) c[i] = cuts.get(i);
        // The raise comes from the pillar's own template cell, and ref is the grid height that the
        // new surface stands for.
        int raise = column(p.c(), p.r(), true).raise();
        int ref = datum + 1 + (raise > 0 ? 1 : 0);
        int one = 256;
        int road = (int) Math.round(q[1] * one) - cell.pos().getY() * one + raise;
        // Example: datum 3 unraised gives ref 4. A pillar from y 4 to 6 with road 64 gets bottom
        // 64 - 32 = 32 and top 64 + 3 * 256 = 832. The bottom is never below 0.
        int bottom = Math.max(0, road + (p.y0() - ref) * one - SINK);
        int top = road + (p.y1() + 1 - ref) * one;
        int e;
        // Slices the span at block boundaries. The example above gives [32, 256) at dy 0, full
        // blocks at dy 1 and 2, and [768, 832) at dy 3 as 0 to 64.
        for (int b = bottom; b < top; b = e) {
            int dy = Math.floorDiv(b, one);
            e = Math.min(top, (dy + 1) * one);
            int lo = b - dy * one;
            int hi = e - dy * one;
            int[] los = { lo, lo, lo, lo };
            int[] his = { hi, hi, hi, hi };
            RoadShape shape = base.withHeights(his).withBottoms(los).and(new RoadShape(his, los, c));
            // Slices under 0.0005 area after clipping are dropped.
            if (RoadShape.area(shape.outline()) >= 0.0005) out.add(new Placed(dy, new RoadShapeBlockEntity.Layer(shape, p.state())));
        }
    }

    /** The cell's corners in template coordinates (u across, v along relative to
     *  the cell's first row), or null for degenerate or oversized cells. */
    @Nullable
    private float[] frame(RoadPlan.Cell cell, double phase) {
        // Corners are returned as u, v pairs, with v measured from the row floor(tLo + phase).
        double[] s = cell.s(), t = cell.t();
        double tLo = Double.POSITIVE_INFINITY, tHi = Double.NEGATIVE_INFINITY,
               sLo = Double.POSITIVE_INFINITY, sHi = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < 4; k++) {
            if (!Double.isFinite(s[k]) || !Double.isFinite(t[k])) return null;
            tLo = Math.min(tLo, t[k]); tHi = Math.max(tHi, t[k]);
            sLo = Math.min(sLo, s[k]); sHi = Math.max(sHi, s[k]);
        }
        // Same 2.5 limit as in marks, in both directions.
        if (tHi - tLo > 2.5 || sHi - sLo > 2.5) return null;
        // t 10.2 to 11.1 with phase 0.5 gives off 10, so v runs 0.7 to 1.6.
        double off = Math.floor(tLo + phase);
        float[] f = new float[8];
        for (int k = 0; k < 4; k++) {
            f[2 * k] = (float) (width / 2.0 - s[k]);
            f[2 * k + 1] = (float) (t[k] + phase - off);
        }
        return f;
    }

    /** A band between lateral offsets {@code s0..s1} (and optionally {@code along}),
     *  {@code from..to} sixteenths tall, lifted by {@code raise} and {@code over} blocks. */
    private void strip(List<Placed> out, RoadShape base, RoadPlan.Cell cell, double s0, double s1, int raise,
            double over, int from, int to, BlockState look, @Nullable double[] along) {
        // A missing lateral or along side means the cell lies wholly outside the band, so nothing
        // is added.
        double[] s = cell.s(), t = cell.t();
        List<Float> cuts = new ArrayList<>();
        if (!bound(cuts, s, cell.sMid(), s1, 1) || !bound(cuts, s, cell.sMid(), s0, -1)) return;
        if (along != null && (!bound(cuts, t, cell.tMid(), along[1], 1) || !bound(cuts, t, cell.tMid(), along[0], -1))) return;
        float[] c = new float[cuts.size()];
        for (int i = 0; i < c.length; i++) c[i] = cuts.get(i);
        // lift is in 1/256 block, and from and to become 1/256 units by multiplying by 16.
        int lift = raise + (int) Math.round(over * 256.0);
        int sixteenth = 16;
        int[] bottom = new int[4];
        int[] top = new int[4];
        int least = Integer.MAX_VALUE;
        // Example: a base corner at 256, no raise, over 1 and a full band give bottom 512 and top
        // 768.
        for (int k = 0; k < 4; k++) {
            bottom[k] = base.corner(k) + lift + from * sixteenth;
            top[k] = base.corner(k) + lift + to * sixteenth;
            least = Math.min(least, bottom[k]);
        }
        /* Shift whole blocks down into the block offset dy. */
        int dy = Math.max(0, Math.floorDiv(least, 256));
        // Whole blocks below the lowest bottom move into dy, never below 0. In the example, dy is
        // 2 and the band becomes 0 to 256.
        for (int k = 0; k < 4; k++) {
            bottom[k] -= dy * 256;
            top[k] -= dy * 256;
        }
        RoadShape shape = base.withHeights(top).withBottoms(bottom).and(new RoadShape(top, bottom, c));
        // Slivers under 0.0005 area are skipped.
        if (RoadShape.area(shape.outline()) < 0.0005) return;
        out.add(new Placed(dy, new RoadShapeBlockEntity.Layer(shape, look)));
    }

    /**
     * The same look at different raises gives different keys, so each forms its own base
     * candidate.
     */
    private static String key(Region r) {
        return r.raise() + "|" + r.look();
    }

    /**
     * Adds the same raise to all four corner heights; a zero raise returns the shape itself.
     */
    private static RoadShape raised(RoadShape s, int raise) {
        if (raise == 0) return s;
        return s.withHeights(new int[] { s.corner(0) + raise, s.corner(1) + raise, s.corner(2) + raise, s.corner(3) + raise });
    }

    /** The part of the cell a region covers, cut at its inner edges, or null if it misses the cell. */
    @Nullable
    private RoadShape part(RoadShape base, Region r, RoadPlan.Cell cell, double along, int c0, int c1, long k0, long k1) {
        // Cuts are added only on inner edges. A region touching the first or last column, or the
        // first or last row, is left open there and reaches the cell's edge.
        double[] s = cell.s(), t = cell.t();
        List<Float> cuts = new ArrayList<>();
        // Column c covers s from width / 2 - c down to width / 2 - c - 1, so a region starting
        // right of c0 keeps s at most width / 2 - r.c0.
        if (r.c0() > c0 && !bound(cuts, s, cell.sMid(), (width / 2.0 - r.c0()), 1)) return null;
        if (r.c1() < c1 && !bound(cuts, s, cell.sMid(), (width / 2.0 - r.c1() - 1), -1)) return null;
        // Rows compare in t, so the template row bounds are moved back by the phase.
        if (r.k0() > k0 && !bound(cuts, t, cell.tMid(), r.k0() - along, -1)) return null;
        if (r.k1() < k1 && !bound(cuts, t, cell.tMid(), r.k1() + 1 - along, 1)) return null;
        float[] c = new float[cuts.size()];
        for (int i = 0; i < c.length; i++) c[i] = cuts.get(i);
        // The result is the base raised by the region's raise, cut by a full-block shape carrying
        // the edge cuts.
        return raised(base, r.raise()).and(new RoadShape(new int[] { 256, 256, 256, 256 }, c));
    }

    /**
     * Adds a cut keeping the side of {@code at} where {@code sign * (v - at) <= 0}.
     * Returns true if nothing lies outside or a cut was added, false if the whole
     * cell lies outside; when no line can be found, the cell middle decides.
     */
    private static boolean bound(List<Float> cuts, double[] v, double hub, double at, int sign) {
        // g[k] > 0 means corner k lies on the side to drop. The 1e-4 margin keeps corners lying on
        // the line.
        double[] g = new double[4];
        int out = 0;
        for (int k = 0; k < 4; k++) {
            g[k] = sign * (v[k] - at);
            if (g[k] > 1.0e-4) out++;
        }
        double gm = sign * (hub - at);
        // With no corner outside, no cut is needed. With all four outside, the caller drops the
        // piece.
        if (out == 0) return true;
        if (out == 4) return false;
        double[] line = RoadPlan.line(g, gm <= 0);
        // When RoadPlan.line gives no line, the cell middle decides: it is kept whole if the
        // middle is inside, and dropped otherwise.
        if (line == null) return gm <= 0;
        // Each cut takes three floats, and callers pass the whole list into the RoadShape
        // constructor.
        cuts.add((float) line[0]);
        cuts.add((float) line[1]);
        cuts.add((float) line[2]);
        return true;
    }

    /** The facing (0..3) along which the cell's along-coordinate grows fastest. */
    private static int facing(double[] t) {
        // dx is the mean change of t from corner 0 to 1 and from 3 to 2; dz is the mean from 0 to
        // 3 and from 1 to 2.
        double dx = (t[1] - t[0] + (t[2] - t[3])) / 2.0;
        double dz = (t[3] - t[0] + (t[2] - t[1])) / 2.0;
        // The larger change picks the axis, and a tie goes to z. The codes match take: 1 is +x, 3
        // is -x, 2 is +z and 0 is -z.
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 3) : (dz > 0 ? 2 : 0);
    }

    /** A template block turned back into the world for {@code facing}. */
    public static BlockState turned(BlockState s, int facing) {
        // Undoes the rotation take applied with toFrame for the same facing.
        return s.rotate(fromFrame(facing));
    }
}
