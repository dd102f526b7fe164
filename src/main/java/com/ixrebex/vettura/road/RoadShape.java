/*
 * Describes a road block's surface as numbers and answers geometric questions about it. Top and
 * bottom heights are stored in 256ths of a block per corner and interpolated linearly over the two
 * triangles either side of the u = v diagonal, and the optional frame values use the same scheme.
 * Cutting half-planes, each a unit normal and an offset, remove parts of the unit square. outline,
 * clip and area turn the cuts into a polygon and its size, while besides and outside split a shape
 * into the pieces its cuts remove. Instances never change after construction: every with-method
 * and and build a new shape through the four-argument constructor, which clamps and normalises
 * again, and save and load move the same values through a tag.
 */
package com.ixrebex.vettura.road;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The shape of one road block: four top and four bottom corner heights in
 * 256ths of a block, spread over the two triangles either side of the x = z diagonal,
 * optional cutting planes that carve parts of the square away, and an optional
 * frame of two values per corner.
 */
public final class RoadShape {
    /**
     * The false flag makes the five-argument constructor pass an empty cut array, so every point
     * of the square is kept at a height of one block.
     */
    public static final RoadShape FLAT_FULL = new RoadShape(new int[]{256, 256, 256, 256}, false, 0, 0, 0);

    /** No surface at all. */
    public static final RoadShape EMPTY = new RoadShape(new int[]{0, 0, 0, 0}, new float[]{1, 0, -1});

    /**
     * Highest allowed top corner, two blocks in 256ths; the constructor and withCorner clamp
     * tops into 0..MAX.
     */
    public static final int MAX = 512;

    /**
     * Top heights in 256ths, indexed 0 = (0,0), 1 = (1,0), 2 = (1,1), 3 = (0,1) in (u, v), as
     * the interpolation in height shows.
     */
    private final int[] corners;
    /**
     * Bottom heights in 256ths, in the same corner order, each between -256 and its own top
     * corner.
     */
    private final int[] bottomCorners;
    /**
     * The length is always a multiple of three, and every normal has unit length once the
     * constructor has run.
     */
    private final float[] cuts; // nx, nz, d per cut; kept side is n·p <= d

    /** One block's height in 256ths. */
    public static final int SLAB = 256;

    /** Whether any cut remains after the constructor dropped the ones without a normal. */
    public final boolean cut;

    /** Eight floats, two values at each of the four corners, or null. */
    @Nullable
    private final float[] frame;

    /**
     * Builds a shape with at most one cut; when the flag is false, the normal and offset are
     * ignored.
     */
    public RoadShape(int[] heights, boolean cut, float nx, float nz, float d) {
        this(heights, cut ? new float[]{nx, nz, d} : new float[0]);
    }

    /** Up to two cuts, each used only when its flag is set. */
    public RoadShape(int[] heights, boolean cutWest, float west0, float west1, float westD, boolean cutEast,
                     float east0, float east1, float eastD) {
        // Cuts are stored west first, then east. The order matters to besides, which builds pieces
        // by cut position, and to equals.
        this(heights, cutWest && cutEast ? new float[]{west0, west1, westD, east0, east1, eastD}
                : cutWest ? new float[]{west0, west1, westD} : cutEast ? new float[]{east0, east1, eastD}
                : new float[0]);
    }

    /**
     * Bottoms default to all zero, the block floor.
     */
    public RoadShape(int[] heights, float[] cuts) {
        this(heights, new int[4], cuts);
    }

    public RoadShape(int[] heights, int[] bottoms, float[] cuts) {
        this(heights, bottoms, cuts, null);
    }

    /**
     * Every other constructor and copy method ends here. A frame of any length other than eight
     * becomes null. Frames are cloned so later changes to the caller's array do not reach this
     * shape. Height or bottom arrays of the wrong length throw.
     */
    public RoadShape(int[] heights, int[] bottoms, float[] cuts, @Nullable float[] frame) {
        if (heights.length != 4 || bottoms.length != 4) throw new IllegalArgumentException("four corners");
        this.frame = frame != null && frame.length == 8 ? frame.clone() : null;
        this.corners = new int[4];
        this.bottomCorners = new int[4];
        for (int i = 0; i < 4; i++) {
            // Example: a top of 640 becomes 512 and -3 becomes 0; a bottom of -300 becomes -256, and a
            // bottom of 20 under a top of 10 becomes 10.
            corners[i] = Mth.clamp(heights[i], 0, MAX);
            // The bottom never rises over the top.
            bottomCorners[i] = Mth.clamp(bottoms[i], -SLAB, corners[i]);
        }
        // Normals are made unit length; cuts without a normal are dropped.
        float[] clean = new float[cuts.length - cuts.length % 3];
        // An incomplete trailing triple is ignored: clean only has room for whole triples, and the
        // loop stops before a partial one.
        int kept = 0;
        for (int i = 0; i + 2 < cuts.length; i += 3) {
            // The offset is divided by the same length, so the plane is unchanged. For example,
            // (3, 4, 10) has length 5 and becomes (0.6, 0.8, 2), which still keeps points with 3u
            // + 4v <= 10.
            float len = Mth.sqrt(cuts[i] * cuts[i] + cuts[i + 1] * cuts[i + 1]);
            if (len <= 1e-6f) continue;
            clean[kept++] = cuts[i] / len;
            clean[kept++] = cuts[i + 1] / len;
            clean[kept++] = cuts[i + 2] / len;
        }
        // Trims the unused tail left by dropped cuts, so cuts.length / 3 counts only real cuts.
        this.cuts = Arrays.copyOf(clean, kept);
        this.cut = kept > 0;
    }

    /**
     * Number of cuts kept after normalisation.
     */
    public int cuts() {
        return cuts.length / 3;
    }

    /** Top height of corner {@code i}, in 256ths. */
    public int corner(int i) {
        return corners[i];
    }

    /** Bottom height of corner {@code i}, in 256ths. */
    public int bottomCorner(int i) {
        return bottomCorners[i];
    }

    /** Whether any bottom corner is off zero. */
    public boolean raisedBottom() {
        return bottomCorners[0] != 0 || bottomCorners[1] != 0 || bottomCorners[2] != 0 || bottomCorners[3] != 0;
    }

    /** This shape with its bottom corners one block (SLAB) below the top corners of {@code road}. */
    public RoadShape slab(RoadShape road) {
        // Example: a road with tops {256, 256, 512, 512} gives bottoms {0, 0, 256, 256}. The constructor
        // still clamps these under this shape's own tops.
        return withBottoms(new int[]{road.corners[0] - SLAB, road.corners[1] - SLAB, road.corners[2] - SLAB,
                road.corners[3] - SLAB});
    }

    /** A block with {@code bottoms} as its under-corners and nothing else changed. */
    public RoadShape withBottoms(int[] bottoms) {
        return new RoadShape(corners, bottoms, cuts, frame);
    }

    /** A copy with {@code frame} as its frame. */
    public RoadShape withFrame(@Nullable float[] frame) {
        return new RoadShape(corners, bottomCorners, cuts, frame);
    }

    public boolean framed() {
        return frame != null;
    }

    /**
     * Both frame values at a point, spread over the same two triangles as
     * {@link #height}; null without a frame.
     */
    @Nullable
    public double[] frame(double u, double v) {
        if (frame == null) return null;
        double[] out = new double[2];
        for (int k = 0; k < 2; k++) {
            // Frame values are interleaved per corner as frame[2 * corner + k]. Values k = 0 and k
            // = 1 are interpolated separately with the same triangle formula as height.
            double c0 = frame[k], c1 = frame[2 + k], c2 = frame[4 + k], c3 = frame[6 + k];
            out[k] = u >= v
                    ? c0 + (c1 - c0) * u + (c2 - c1) * v
                    : c0 + (c2 - c3) * u + (c3 - c0) * v;
        }
        return out;
    }

    /** Base value and gradient of one frame value over one triangle; half 0 is the x &gt;= z triangle. */
    public double[] framePlane(int which, int half) {
        // Call only on a framed shape. The result is {value at corner 0, change per unit u, change
        // per unit v}, the same coefficients frame uses for that triangle.
        double c0 = frame[which], c1 = frame[2 + which], c2 = frame[4 + which], c3 = frame[6 + which];
        return half == 0
                ? new double[]{c0, c1 - c0, c2 - c1}
                : new double[]{c0, c2 - c3, c3 - c0};
    }

    public double bottom(double u, double v) {
        // Uses the same triangle interpolation as height, applied to the bottom corners; the
        // result in blocks lies between -1 and 2.
        double bottom = u >= v
                ? bottomCorners[0] + (bottomCorners[1] - bottomCorners[0]) * u + (bottomCorners[2] - bottomCorners[1]) * v
                : bottomCorners[0] + (bottomCorners[2] - bottomCorners[3]) * u + (bottomCorners[3] - bottomCorners[0]) * v;
        return bottom / (double) SLAB;
    }

    /** With one corner moved, clamped to the allowed range. */
    public RoadShape withCorner(int i, int value) {
        int[] next = corners.clone();
        // The value is clamped here and again in the constructor, so for example 600 becomes 512.
        next[i] = Mth.clamp(value, 0, MAX);
        return withHeights(next);
    }

    /** A copy with new top corners; bottoms, cuts and frame stay. */
    public RoadShape withHeights(int[] heights) {
        return new RoadShape(heights, bottomCorners, cuts, frame);
    }

    /** This shape with the other's cuts added to its own. */
    public RoadShape and(RoadShape other) {
        // The other shape's cuts are appended after this shape's own, so this shape's cuts come
        // first in besides and in equals.
        float[] joined = Arrays.copyOf(cuts, cuts.length + other.cuts.length);
        System.arraycopy(other.cuts, 0, joined, cuts.length, other.cuts.length);
        return new RoadShape(corners, bottomCorners, joined, frame);
    }

    /**
     * The pieces of this shape that lie outside {@code other}, one per cut of
     * {@code other}, kept when their area reaches {@code least}.
     */
    public List<RoadShape> outside(RoadShape other, double least) {
        List<RoadShape> out = new ArrayList<>();
        // A shape without cuts covers the whole square, so nothing lies outside it.
        if (!other.cut) return out;
        for (RoadShape part : other.besides()) {
            // Each piece keeps this shape's heights and combines this shape's cuts with the
            // piece's cuts, so it covers only what both keep.
            RoadShape piece = and(part).withHeights(corners);
            // Area is measured on the clipped outline in the unit square, so least is a fraction
            // of one block's footprint; for example, 0.5 means half.
            if (area(piece.outline()) >= least) out.add(piece);
        }
        return out;
    }

    /**
     * For each cut, a full square keeping what that cut removes while the
     * earlier cuts still hold.
     */
    public List<RoadShape> besides() {
        int[] full = {SLAB, SLAB, SLAB, SLAB};
        if (!cut) return List.of();
        List<RoadShape> out = new ArrayList<>(cuts());
        for (int i = 0; i < cuts(); i++) {
            // Copies cuts 0 to i, leaving the earlier ones as they are.
            float[] one = Arrays.copyOf(cuts, 3 * i + 3);
            // Negating the normal and offset turns n·p <= d into n·p >= d, so this piece holds
            // what cut i removes while earlier cuts still hold. The pieces never overlap, and
            // together they cover everything the cuts remove. For example, two cuts give one piece
            // for what cut 0 removes and one for what cut 0 keeps but cut 1 removes.
            one[3 * i] = -one[3 * i];
            one[3 * i + 1] = -one[3 * i + 1];
            one[3 * i + 2] = -one[3 * i + 2];
            // Each piece is a flat full block one block high, with zero bottoms.
            out.add(new RoadShape(full, one));
        }
        return out;
    }

    /**
     * Returns the top height in blocks at (u, v). Each triangle is a plane through three corners:
     * u >= v uses corners 0, 1 and 2, otherwise 0, 2 and 3. Example: tops {0, 256, 256, 0} at (0.5,
     * 0.25) give 0 + 256 · 0.5 + 0 · 0.25 = 128, which is 0.5 blocks.
     */
    public double height(double u, double v) {
        double top = u >= v
                ? corners[0] + (corners[1] - corners[0]) * u + (corners[2] - corners[1]) * v
                : corners[0] + (corners[2] - corners[3]) * u + (corners[3] - corners[0]) * v;
        return top / (double) SLAB;
    }

    /** Rise per unit of u and of v on the triangle that holds this point. */
    public double[] slope(double u, double v) {
        // The slope is constant over each triangle, in blocks per unit. For example, tops {0, 256,
        // 256, 0} give {1, 0} on both triangles.
        return u >= v
                ? new double[]{(corners[1] - corners[0]) / (double) SLAB, (corners[2] - corners[1]) / (double) SLAB}
                : new double[]{(corners[2] - corners[3]) / (double) SLAB, (corners[3] - corners[0]) / (double) SLAB};
    }

    /** Whether the point lies on the kept side of every cut. */
    public boolean keeps(double u, double v) {
        // The 1e-6 margin makes points lying exactly on a cut line count as kept.
        for (int i = 0; i < cuts.length; i += 3)
            if (cuts[i] * u + cuts[i + 1] * v > cuts[i + 2] + 1e-6) return false;
        return true;
    }

    public int top() {
        // Highest top corner, in 256ths.
        return Math.max(Math.max(corners[0], corners[1]), Math.max(corners[2], corners[3]));
    }

    /** Whether neighbouring corners differ by at most one block. */
    public boolean drivable() {
        // Only the four edges are checked, not the diagonals. Tops {0, 256, 512, 256} pass even
        // though corners 0 and 2 are two blocks apart.
        for (int i = 0; i < 4; i++)
            if (Math.abs(corners[i] - corners[(i + 1) % 4]) > SLAB) return false;
        return true;
    }

    /** The unit square clipped by every cut: the kept region. */
    public List<double[]> outline() {
        // Starts from the full square and clips it once per cut, in stored order.
        List<double[]> out = square();
        for (int i = 0; i < cuts.length; i += 3) {
            // Fewer than three points means nothing is left, so later cuts are skipped and the
            // short list is returned.
            if (out.size() < 3) return out;
            out = clip(out, cuts[i], cuts[i + 1], cuts[i + 2]);
        }
        return out;
    }

    /**
     * Returns the unit square in corner order 0, 1, 2, 3, as a new list on every call.
     */
    public static List<double[]> square() {
        List<double[]> s = new ArrayList<>(4);
        s.add(new double[]{0, 0});
        s.add(new double[]{1, 0});
        s.add(new double[]{1, 1});
        s.add(new double[]{0, 1});
        return s;
    }

    /**
     * Clips a polygon to the half-plane n·p <= d one edge at a time: each kept vertex is copied,
     * and where an edge crosses the line, a vertex is added at the crossing. Example: the unit
     * square clipped by (1, 0, 0.5) gives (0,0), (0.5,0), (0.5,1), (0,1).
     */
    public static List<double[]> clip(List<double[]> poly, double nx, double nz, double d) {
        List<double[]> out = new ArrayList<>(poly.size() + 1);
        for (int i = 0; i < poly.size(); i++) {
            double[] a = poly.get(i), b = poly.get((i + 1) % poly.size());
            double fa = nx * a[0] + nz * a[1] - d, fb = nx * b[0] + nz * b[1] - d;
            // Points on the line count as kept.
            if (fa <= 1e-9) out.add(a);
            // A crossing is added only when the two ends lie strictly on opposite sides beyond the
            // tolerance; an end on the line is already kept as a vertex. t is the fraction from a
            // to b where fa falls to zero.
            if (fa < -1e-9 && fb > 1e-9 || fa > 1e-9 && fb < -1e-9) {
                double t = fa / (fa - fb);
                out.add(new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            }
        }
        return out;
    }

    /** Shoelace area of an outline. */
    public static double area(List<double[]> poly) {
        // The absolute value makes the result independent of winding, and lists of fewer than
        // three points give zero.
        double a = 0;
        for (int i = 0; i < poly.size(); i++) {
            double[] p = poly.get(i), q = poly.get((i + 1) % poly.size());
            a += p[0] * q[1] - q[0] * p[1];
        }
        return Math.abs(a) / 2.0;
    }

    /**
     * Heights are written as ints, since tops are 0..512 and bottoms -256..512. Bottoms are written
     * only when some are non-zero, and load reads a missing entry as zeros.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("H", new int[]{corners[0], corners[1], corners[2], corners[3]});
        if (raisedBottom())
            tag.putIntArray("Lo", new int[]{bottomCorners[0], bottomCorners[1],
                    bottomCorners[2], bottomCorners[3]});
        if (frame != null)
            tag.putIntArray("St", new int[]{Float.floatToIntBits(frame[0]), Float.floatToIntBits(frame[1]),
                    Float.floatToIntBits(frame[2]), Float.floatToIntBits(frame[3]),
                    Float.floatToIntBits(frame[4]), Float.floatToIntBits(frame[5]),
                    Float.floatToIntBits(frame[6]), Float.floatToIntBits(frame[7])});
        for (int i = 0; i < cuts(); i++) {
            // The first cut's keys carry no number.
            String s = i == 0 ? "" : String.valueOf(i + 1);
            // Later cuts use the keys Nx2, Nz2, D2 and so on.
            tag.putFloat("Nx" + s, cuts[3 * i]);
            tag.putFloat("Nz" + s, cuts[3 * i + 1]);
            tag.putFloat("D" + s, cuts[3 * i + 2]);
        }
        return tag;
    }

    public static RoadShape load(CompoundTag tag) {
        // Missing or malformed top data falls back to a full flat block.
        int[] h = tag.getIntArray("H");
        int[] corners = h.length == 4 ? new int[]{h[0], h[1], h[2], h[3]} : new int[]{SLAB, SLAB, SLAB, SLAB};
        List<Float> kept = new ArrayList<>();
        // Cuts are read up to the first missing D key, at most 64. The values pass through the
        // constructor again, which normalises and clamps them.
        for (int i = 0; i < 64; i++) {
            String s = i == 0 ? "" : String.valueOf(i + 1);
            if (!tag.contains("D" + s)) break;
            kept.add(tag.getFloat("Nx" + s));
            kept.add(tag.getFloat("Nz" + s));
            kept.add(tag.getFloat("D" + s));
        }
        float[] cuts = new float[kept.size()];
        for (int i = 0; i < cuts.length; i++) cuts[i] = kept.get(i);
        int[] lo = tag.getIntArray("Lo");
        int[] st = tag.getIntArray("St");
        // Only a complete eight-value frame is restored; anything else means no frame.
        float[] frame = st.length == 8 ? new float[]{Float.intBitsToFloat(st[0]),
                Float.intBitsToFloat(st[1]), Float.intBitsToFloat(st[2]), Float.intBitsToFloat(st[3]),
                Float.intBitsToFloat(st[4]), Float.intBitsToFloat(st[5]), Float.intBitsToFloat(st[6]),
                Float.intBitsToFloat(st[7])} : null;
        // Negative bottoms read back as written.
        return new RoadShape(corners, lo.length == 4 ? new int[]{lo[0], lo[1], lo[2], lo[3]} : new int[4], cuts, frame);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the stored values after clamping and normalising, including cut order.
        // RoadShapeBlock uses shapes as cache keys, so equals and hashCode must agree.
        return o instanceof RoadShape s && Arrays.equals(corners, s.corners) && Arrays.equals(bottomCorners, s.bottomCorners)
                && Arrays.equals(cuts, s.cuts) && Arrays.equals(frame, s.frame);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * (31 * Arrays.hashCode(corners) + Arrays.hashCode(bottomCorners)) + Arrays.hashCode(cuts))
                + Arrays.hashCode(frame);
    }
}
