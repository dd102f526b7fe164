/*
 * Works out the marks for one road cell and stores them. `stamps` and `lines` express the cell's
 * four corners in the frame of each stamp or line. `marks` combines them, stamps first, capped at
 * `MAX`. `save` and `load` round-trip a mark through NBT, and `load` rejects bad values. The
 * corner array is copied on the way in and on the way out. Equality and the hash are computed from
 * the array's contents.
 */
package com.ixrebex.vettura.road;

import static java.lang.Double.NEGATIVE_INFINITY;
import static java.lang.Double.POSITIVE_INFINITY;
import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/// A mark painted flat on a road cell: four corners as eight floats in the
/// mark's own coordinates, a layer, and the span {@code lo..hi} it is cut to.
///
/// Two sources lay marks. A {@linkplain Stamp stamp} is a shape placed at a
/// point of the road; a {@linkplain Line line} runs along the road at an
/// offset from its centerline or an edge.
public record RoadMark(String id, int layer, float[] at, float lo, float hi) {
    /// The most marks one cell carries.
    public static final int MAX = 4;
    /**
     * The number of floats held: an x then a y for each corner `k`, stored at `2k` and `2k+1`.
     */
    public static final int HELD = 8;
    /// The widest a cell or a stamp may span for a mark to be laid.
    private static final double MOST_SPAN = 2.5;
    /// How far from a cell a line may pass and still mark it.
    private static final double REACH = 3;
    public static final double LINE_PER_DYE = 8;

    public RoadMark(String id, int layer, float[] at) {
        this(id, layer, at, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    /**
     * Any corner count other than four throws. The span is checked only by `load`.
     */
    public RoadMark {
        if (at.length != HELD) throw new IllegalArgumentException("four corners");
        // Copied so the caller's array can't change the mark.
        at = at.clone();
    }

    /// Whether the mark is cut to a finite span.
    public boolean cut() {
        // True when either bound is finite.
        return lo != Float.NEGATIVE_INFINITY || hi != Float.POSITIVE_INFINITY;
    }

    public RoadMark withSpan(float lo, float hi) {
        return new RoadMark(id, layer, at, lo, hi);
    }

    /// The dye whose color name the path of {@code id} holds, the longest match
    /// winning, or white where none does.
    public static Item dye(String id) {
        // With no colon, `indexOf` gives -1 and the whole id is searched. A path holding
        // "light_blue" also contains "blue", and the longer name wins.
        String path = id.substring(id.indexOf(':') + 1);
        DyeColor best = null;
        for (DyeColor c : DyeColor.values())
            if (path.contains(c.getName())
                    && (best == null || c.getName().length() > best.getName().length()))
                best = c;
        return DyeItem.byColor(best != null ? best : DyeColor.WHITE);
    }

    public boolean line() {
        // The prefix is tested just after the colon, or at the start when there is none.
        return id.startsWith("line/", id.indexOf(':') + 1);
    }

    /// The marks on {@code cell}: stamps first, then lines in whatever room of
    /// {@link #MAX} is left.
    public static List<RoadMark> marks(RoadPlan plan, RoadPlan.Cell cell, Paint paint, double phase) {
        // Stamps come first. `stamps` already stops at `MAX`, so the sublist only trims a full
        // list. Lines get whatever room is left.
        if (paint.isEmpty()) return List.of();
        List<RoadMark> out = new ArrayList<>(stamps(cell, paint.stamps()));
        if (out.size() >= MAX) return out.subList(0, MAX);
        List<RoadMark> lines = lines(plan, cell, paint.lines(), phase, MAX - out.size());
        out.addAll(lines);
        return out;
    }

    /// The stamps that reach into {@code cell}, at most {@link #MAX}; none where a
    /// corner isn't finite, and a stamp spanning more than {@link #MOST_SPAN} over
    /// the cell is skipped.
    public static List<RoadMark> stamps(RoadPlan.Cell cell, List<Stamp> stamps) {
        if (stamps.isEmpty()) return List.of();
        // In a cell, `s` is the across-road coordinate of each corner and `t` the along-road one.
        double[] s = cell.s(), t = cell.t();
        for (int k = 0; k < 4; k++)
            if (!Double.isFinite(s[k]) || !Double.isFinite(t[k])) return List.of();
        List<RoadMark> out = new ArrayList<>();
        for (Stamp st : stamps) {
            float[] at = new float[HELD];
            double x0 = POSITIVE_INFINITY, x1 = NEGATIVE_INFINITY;
            double y0 = POSITIVE_INFINITY, y1 = NEGATIVE_INFINITY;
            // A backward stamp flips the sign of both axes, turning the corner frame half a turn.
            int sign = st.forward() ? 1 : -1;
            for (int k = 0; k < 4; k++) {
                double x = sign * (st.s() - s[k]);
                double y = sign * (t[k] - st.t());
                at[2 * k] = (float) x;
                at[2 * k + 1] = (float) y;
                x0 = min(x0, x); x1 = max(x1, x);
                y0 = min(y0, y); y1 = max(y1, y);
            }
            // Skips a cell whose corners span more than 2.5 on either axis; for example, corners
            // from s 0 to 3 span 3.
            if (x1 - x0 > MOST_SPAN || y1 - y0 > MOST_SPAN) continue;
            // The stamp doesn't reach into this cell.
            if (x0 >= st.halfAcross() - 1e-3 || x1 <= -st.halfAcross() + 1e-3
                    || y0 >= st.halfAlong() - 1e-3 || y1 <= -st.halfAlong() + 1e-3) continue;
            out.add(new RoadMark(st.id(), 0, at));
            if (out.size() == MAX) break;
        }
        return out;
    }

    /// The lines that pass near {@code cell}, at most {@link #MAX}.
    public static List<RoadMark> lines(RoadPlan plan, RoadPlan.Cell cell,
                                       List<Line> lines, double phase) {
        return lines(plan, cell, lines, phase, MAX);
    }

    /// [RoadMark.lines] capped at {@code most} marks, keeping those nearest the
    /// cell in their original order.
    private static List<RoadMark> lines(RoadPlan plan, RoadPlan.Cell cell,
                                        List<Line> lines, double phase, int most) {
        // A zero or negative `most` yields no lines.
        if (lines.isEmpty() || most <= 0) return List.of();
        double[] s = cell.s(), t = cell.t();
        double sLo = POSITIVE_INFINITY, sHi = NEGATIVE_INFINITY;
        double tLo = POSITIVE_INFINITY, tHi = NEGATIVE_INFINITY;
        for (int k = 0; k < 4; k++) {
            if (!Double.isFinite(s[k]) || !Double.isFinite(t[k])) return List.of();
            sLo = min(sLo, s[k]); sHi = max(sHi, s[k]);
            tLo = min(tLo, t[k]); tHi = max(tHi, t[k]);
        }
        // A cell too wide gets no lines.
        if (sHi - sLo > MOST_SPAN || tHi - tLo > MOST_SPAN) return List.of();

        List<RoadMark> out = new ArrayList<>();
        List<Double> near = new ArrayList<>();
        for (var l : lines) {
            float[] at = new float[HELD];
            double least = POSITIVE_INFINITY;
            boolean left = false, right = false;
            for (int k = 0; k < 4; k++) {
                double x = l.s(plan, t[k]) - s[k];
                at[2 * k] = (float) x;
                // Phase is added to the along-road coordinate, shifting where a pattern along the
                // line falls.
                at[2 * k + 1] = (float) (t[k] + phase);
                least = min(least, abs(x));
                if (x <= 0) left = true;
                if (x >= 0) right = true;
            }
            // A line with corners on both sides passes through the cell.
            double reach = left && right ? 0 : least;
            if (reach > REACH) continue;
            out.add(new RoadMark(l.id(), 0, at));
            near.add(reach);
        }
        // When too many lines remain, the indices are sorted by distance and the first `most` are
        // kept. They are then re-sorted by index to restore the original order. Distances `[2, 0,
        // 1]` with `most` 2 keep indices 1 and 2. The object sort is stable, so ties keep the
        // earlier line.
        if (out.size() <= most) return out;
        var order = new Integer[out.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, java.util.Comparator.comparingDouble(near::get));
        var keep = java.util.Arrays.copyOf(order, most);
        java.util.Arrays.sort(keep);
        List<RoadMark> kept = new ArrayList<>(most);
        for (int i : keep) kept.add(out.get(i));
        return kept;
    }

    /// A line along the road: at {@code offset} from the centerline when
    /// {@code from} is {@code 0}, else {@code offset} in from the edge on side
    /// {@code from} ({@code ±1}).
    public record Line(String id, double offset, int from) {
        public static Line middle(String id, double offset) {
            return new Line(id, offset, 0);
        }

        /// A line inset from each edge.
        public static List<Line> edges(String id, double inset) {
            return List.of(new Line(id, inset, 1), new Line(id, inset, -1));
        }

        /// The column it paints along at {@code t}.
        double s(RoadPlan plan, double t) {
            // An edge line sits at `from * (halfAt - offset)`; a half width of 3.5, an inset of
            // 0.5 and `from` of -1 give -3.0.
            return from == 0 ? offset : from * (plan.halfAt(t) - offset);
        }
    }

    /// A shape stamped at {@code s, t}, facing along the road when
    /// {@code forward} and against it otherwise, {@code halfAcross} and
    /// {@code halfAlong} its half sizes.
    public record Stamp(String id, double s, double t, boolean forward,
                        double halfAcross, double halfAlong) {
    }

    /// The lines and stamps to paint.
    public record Paint(List<Line> lines, List<Stamp> stamps) {
        public static final Paint NONE = new Paint(List.of(), List.of());

        public boolean isEmpty() {
            return lines.isEmpty() && stamps.isEmpty();
        }
    }

    /**
     * Layer is written only when nonzero and the span only when cut. The corners are written as
     * raw float bits, so they come back exactly.
     */
    public CompoundTag save() {
        var t = new CompoundTag();
        t.putString("Id", id);
        if (layer != 0) t.putByte("Layer", (byte) layer);
        var bits = new int[HELD];
        for (int i = 0; i < HELD; i++) bits[i] = Float.floatToIntBits(at[i]);
        t.putIntArray("At", bits);
        if (cut()) {
            t.putFloat("Lo", lo);
            t.putFloat("Hi", hi);
        }
        return t;
    }

    /// The mark the tag holds, or {@code null} where its id, corners or span
    /// aren't valid.
    public static @Nullable RoadMark load(CompoundTag t) {
        // A missing id or corner array reads as empty and is rejected.
        String id = t.getString("Id");
        int[] bits = t.getIntArray("At");
        if (id.isEmpty() || id.length() > 256 || bits.length != HELD) return null;
        var at = new float[HELD];
        for (int i = 0; i < HELD; i++) {
            at[i] = Float.intBitsToFloat(bits[i]);
            // Each corner must be finite and no larger than 1e7 in magnitude.
            if (!Float.isFinite(at[i]) || abs(at[i]) > 1e7f) return null;
        }
        // The layer is clamped to 0..7, and a missing layer reads as 0.
        int layer = max(0, min(7, t.getByte("Layer")));
        if (!t.contains("Lo")) return new RoadMark(id, layer, at);
        float lo = t.getFloat("Lo");
        float hi = t.getFloat("Hi");
        // A NaN bound, or a span with `hi` not above `lo`, is rejected.
        if (Float.isNaN(lo) || Float.isNaN(hi) || hi <= lo) return null;
        return new RoadMark(id, layer, at, lo, hi);
    }

    @Override
    public float[] at() {
        return at.clone();
    }

    public float at(int i) {
        return at[i];
    }

    @Override
    public boolean equals(Object o) {
        // Compares the array by contents, where the record default would compare the array
        // reference.
        return o instanceof RoadMark m
                && layer == m.layer && lo == m.lo && hi == m.hi
                && id.equals(m.id) && Arrays.equals(at, m.at);
    }

    @Override
    public int hashCode() {
        // Built from the same fields as `equals`, with the array hashed by contents, so equal
        // marks hash alike.
        return (((id.hashCode() * 31 + layer) * 31 + Arrays.hashCode(at)) * 31)
                + Float.hashCode(lo) * 7 + Float.hashCode(hi);
    }

    @Override
    public String toString() {
        return "RoadMark[" + id + ", layer " + layer + ", " + Arrays.toString(at) + "]";
    }
}
