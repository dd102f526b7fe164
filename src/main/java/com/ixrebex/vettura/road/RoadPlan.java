/*
 * Builds the block-level footprint of one road whose centreline is a list of samples. The static
 * factories `ramp` and `bend` produce the samples: a straight sloping spine, or a cubic Bezier
 * with Hermite heights. The private constructor then derives running lengths, end planes and
 * anchors, and last calls `build`. `build` indexes segments into buckets and walks every column in
 * a padded bounding box, measuring each column against the nearest centreline point. The road's
 * two sides bound every column, and the end planes bound only columns near or past an end. `cut`
 * turns those corner distances into a shape clipped by up to two lines. `point`, `halfAt`,
 * `across`, `on` and `tight` later read the same samples.
 */
package com.ixrebex.vettura.road;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The shape of a road whose centreline is a list of samples, not a straight line.
 *
 * <p>The plan is cut into the block cells the road covers, each measured against the nearest
 * point of the sampled curve. One plan holds one road.
 */
public final class RoadPlan {
    /** Cap on one plan's cells. */
    public static final int MAX_CELLS = 32768;
    /** Cap on the number of columns in the plan's bounding box. */
    private static final long MAX_BOX = 16_000_000L;
    /** Size of a lookup bucket, in blocks. */
    private static final int BUCKET = 8;
    /** Tolerance for a corner counting as on the road, and for snapping a crossing onto a corner. */
    private static final double ON = 0.0001, SNAP = 0.03;
    /** Slack below the lowest corner when placing a cell's floor. */
    private static final double THIN = 0.125;

    /**
     * One block column of the road: its floor position, its clipped shape, and the fraction along
     * the road of its middle. `steep` is set when any corner rises more than two blocks above the
     * floor or the shape is not drivable. `s` and `t` hold the four corners' signed distances
     * across and along the road in blocks, and `sMid` and `tMid` hold the same for the middle.
     */
    public record Cell(BlockPos pos, RoadShape shape,
                       double along, boolean steep,
                       double[] s, double[] t, double sMid, double tMid) {
        /** How far along the road, either side of the cell's middle, its span may reach. */
        public static final double REACH = 2.5;

        /**
         * Spans the lowest to highest corner distance along the road, but never further than REACH
         * either side of the middle, then shifts both ends by phase. Corners spanning 10 to 16
         * with tMid 13 give 10.5 to 15.5 before the shift.
         */
        public double[] alongSpan(double phase) {
            double lo = Math.min(Math.min(t[0], t[1]), Math.min(t[2], t[3]));
            double hi = Math.max(Math.max(t[0], t[1]), Math.max(t[2], t[3]));
            return new double[] {Math.max(lo, tMid - REACH) + phase, Math.min(hi, tMid + REACH) + phase};
        }
    }

    // Centreline samples: position, half-width, and running length along the road.
    private final double[] sx, sy, sz, sHalf, sLen;
    // The facing of the two end planes, snapped to an axis where the heading is diagonal.
    private final double t0x, t0z, t1x, t1z;
    // Points the two end planes pass through.
    private final double a0x, a0z, a1x, a1z;
    // Unit directions out of the two ends, unsnapped.
    private final double u0x, u0z, u1x, u1z;
    /**
     * Never below 1e-6, so the fractions along the road can always divide by it.
     */
    private final double length;
    // Curvature at the start and at the end, used to bend the reading beyond an end.
    private final double k0, k1;

    /**
     * Filled by build during construction and then sorted by along; if build stops at MAX_CELLS it
     * holds the cells made up to that point.
     */
    public final List<Cell> cells = new ArrayList<>();
    /**
     * Set when build gave up because the bounding box or the cell count exceeded its cap.
     */
    public final boolean tooLong;
    /** Stands in for a distance that never bounds a cell. */
    private static final double AWAY = -1000.0;
    /** A shape with less area than this is dropped. */
    private static final double MIN_AREA = 0.01;

    public double length() {
        return length;
    }

    /**
     * Reads the first or last sample, so at least one sample is required.
     */
    public double half(boolean atEnd) {
        return sHalf[atEnd ? sHalf.length - 1 : 0];
    }

    /**
     * The point {@code s} across from the centreline at distance {@code t} along it, with the
     * heading there: {x, y, z, dirX, dirZ}. Null for a road of fewer than two samples.
     */
    @Nullable
    public double[] point(double t, double s) {
        // Horizontal position and height are interpolated on the segment holding t; the heading is
        // that segment's unit direction.
        int n = sx.length;
        if (n < 2) return null;
        t = Mth.clamp(t, 0, sLen[n - 1]);
        // Binary search for the last segment starting at or before t, with hi capped at n-2 so i+1
        // is always a sample. For sLen {0, 1, 3, 6} and t 4, lo ends at 2.
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int m = (lo + hi + 1) >>> 1;
            if (sLen[m] <= t) lo = m;
            else hi = m - 1;
        }
        int i = lo;
        double seg = sLen[i + 1] - sLen[i];
        // A zero-length segment is read at its start rather than divided by zero.
        double f = seg < 1e-9 ? 0 : (t - sLen[i]) / seg;
        double dx = sx[i + 1] - sx[i], dz = sz[i + 1] - sz[i];
        double l = Math.max(Math.hypot(dx, dz), 1e-9);
        double x = sx[i] + dx * f, z = sz[i] + dz * f, y = sy[i] + (sy[i + 1] - sy[i]) * f;
        // Positive s moves along (dz, -dx)/l, so heading +x it points toward -z; this matches the
        // sign of the across distance in nearest. The height stays the centreline's.
        return new double[] {x + dz / l * s, y, z - dx / l * s, dx / l, dz / l};
    }

    /** The half-width at distance {@code t} along the road. */
    public double halfAt(double t) {
        int n = sx.length;
        // With a single sample the width is constant; with none it is 0.
        if (n < 2) return sHalf.length > 0 ? sHalf[0] : 0;
        t = Mth.clamp(t, 0, sLen[n - 1]);
        // Same search as in point.
        int lo = 0, hi = n - 2;
        while (lo < hi) {
            int m = (lo + hi + 1) >>> 1;
            if (sLen[m] <= t) lo = m;
            else hi = m - 1;
        }
        double seg = sLen[lo + 1] - sLen[lo];
        double f = seg < 1e-9 ? 0 : (t - sLen[lo]) / seg;
        // Half-width is linear between the two samples around t.
        return sHalf[lo] + (sHalf[lo + 1] - sHalf[lo]) * f;
    }

    /**
     * No anchors, so the end planes pass through the end samples, and zero curvature keeps
     * readings past an end straight.
     */
    private RoadPlan(double[] x, double[] y, double[] z, double[] half,
                     double startX, double startZ, double endX, double endZ) {
        this(x, y, z, half, startX, startZ, endX, endZ, null, 0, 0);
    }

    /**
     * Every field that build reads (samples, lengths, planes, anchors, endReach) must be set
     * before the call on the last line.
     */
    private RoadPlan(double[] x, double[] y, double[] z, double[] half,
                     double startX, double startZ, double endX, double endZ,
                     @Nullable double[] anchor, double curve0, double curve1) {
        k0 = curve0;
        k1 = curve1;
        sx = x;
        sy = y;
        sz = z;
        sHalf = half;
        // This is -1 for an empty array; every use of it below is guarded by the length check.
        int lastSample = x.length - 1;
        // Where the end planes sit: the given anchor, or else the end samples themselves.
        a0x = anchor != null ? anchor[0] : (x.length > 0 ? x[0] : 0);
        a0z = anchor != null ? anchor[1] : (x.length > 0 ? z[0] : 0);
        a1x = anchor != null ? anchor[2] : (x.length > 0 ? x[lastSample] : 0);
        a1z = anchor != null ? anchor[3] : (x.length > 0 ? z[lastSample] : 0);
        // The start heading points into the road and the end heading points out of it, so parts
        // measures both planes as positive beyond the road.
        double[] p0 = plane(startX, startZ);
        double[] p1 = plane(endX, endZ);
        double l0 = Math.max(Math.hypot(startX, startZ), 1e-9), l1 = Math.max(Math.hypot(endX, endZ), 1e-9);
        u0x = startX / l0;
        u0z = startZ / l0;
        u1x = endX / l1;
        u1z = endZ / l1;
        t0x = p0[0];
        t0z = p0[1];
        t1x = p1[0];
        t1z = p1[1];
        int n = x.length;
        sLen = new double[n];
        // Running lengths are horizontal only; height changes add nothing to them.
        for (int i = 1; i < n; i++) sLen[i] = sLen[i - 1] + Math.hypot(sx[i] - sx[i - 1], sz[i] - sz[i - 1]);
        length = Math.max(n > 0 ? sLen[n - 1] : 0, 1e-6);
        // How far back from an end its band reaches, sized by the widest part of the road.
        double w = 0;
        for (double h : half) w = Math.max(w, h);
        // For a widest half-width of 4, each end's band reaches 8 blocks back along the road.
        endReach = w * 1.5 + 2;
        // Runs last because it reads every field above.
        tooLong = !build();
    }

    /**
     * The facing of an end plane: a diagonal heading is snapped to its dominant axis, an
     * axis-aligned one is kept as a unit vector.
     */
    private static double[] plane(double x, double z) {
        // Heading (3, -1) has both components non-zero and |3| ≥ |-1|, so it gives (1, 0); (0, -2)
        // is axis-aligned and gives (0, -1). The 1e-6 slack sends an exact diagonal such as (1, 1)
        // to the x axis.
        if (Math.abs(x) > 1e-6 && Math.abs(z) > 1e-6) {
            return Math.abs(x) >= Math.abs(z) - 1e-6 ? new double[] {Math.signum(x), 0} : new double[] {0, Math.signum(z)};
        }
        double l = Math.max(Math.hypot(x, z), 1e-9);
        return new double[] {x / l, z / l};
    }

    /**
     * Handle length for one end of a bend: 45% of the distance, at least 1, scaled by the
     * pull and kept at least 0.3.
     */
    public static double handle(double dist, double pull) {
        // For dist 10 and pull 1 this is max(1, 4.5) = 4.5; for dist 1 and pull 0.2 it is 1·0.2 =
        // 0.2, raised to 0.3.
        return Math.max(0.3, Math.max(1.0, dist * 0.45) * pull);
    }

    /**
     * The curvature {@code k} carried over to a line offset by {@code offset}; 0 when
     * {@code k} is not finite or the offset line folds over.
     */
    private static double moved(double k, double offset) {
        // Shifting by offset along the normal turns radius 1/k into 1/k − offset, hence k/(1 −
        // k·offset). For k 0.1 and offset 2, d is 0.8 and the result 0.125. When d falls below 0.2
        // the shifted radius is under a fifth of the original, and 0 is returned instead.
        if (!Double.isFinite(k)) return 0;
        double d = 1.0 - k * offset;
        return d < 0.2 ? 0 : k / d;
    }

    /**
     * The two handle lengths of a bend. When the start has a curvature, its handle is fitted
     * so the bend leaves the start at that curvature, held near the plain handle length.
     */
    private static double[] handles(RoadSurvey.End a, RoadSurvey.End b, double pullA, double pullB) {
        // kb is always the plain handle; only ka may be refitted to a's curvature.
        double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
        double ka = handle(dist, pullA);
        double kb = handle(dist, pullB);
        if (Double.isFinite(a.curve())) {
            // A cubic leaves its start at curvature (2/3)·C/h², C being the far control point's
            // offset across the start heading; solve that for the handle h.
            double la = Math.hypot(a.dx(), a.dz()), lb = Math.hypot(b.dx(), b.dz());
            // The far control point: b's landing moved by its handle along b's heading, taken
            // relative to a.
            double vx = b.x() + b.dx() / lb * kb - a.x(), vz = b.z() + b.dz() / lb * kb - a.z();
            // The offset of that point across a's unit heading, already multiplied by 2/3, with
            // the same sign convention as the across distance in nearest.
            double c = (vx * a.dz() / la - vz * a.dx() / la) * 2 / 3;
            // Kept between 0.6 and 1.5 of the plain handle; the longest when the curvature
            // cannot be reached.
            double base = handle(dist, 1), q = c / a.curve();
            double m;
            // With the far point straight ahead, the start curvature is 0 whatever the handle, so
            // the plain length is kept.
            if (Math.abs(c) < 1e-9) m = base;
            else if (q > 0 && Double.isFinite(q)) m = Mth.clamp(Math.sqrt(q), base * 0.6, base * 1.5);
            else m = base * 1.5;
            // The pull is applied after the fit, and the 0.3 floor still holds.
            ka = Math.max(0.3, m * pullA);
        }
        return new double[] {ka, kb};
    }

    /** The curvature a bend from {@code a} to {@code b} leaves {@code a} with. */
    public static double curveOut(RoadSurvey.End a, RoadSurvey.End b, double pullA, double pullB) {
        // Evaluates the same start-curvature formula with the final handles. With pullA 1 and no
        // clamping on the fit, it gives back a.curve().
        double[] hk = handles(a, b, pullA, pullB);
        double la = Math.hypot(a.dx(), a.dz()), lb = Math.hypot(b.dx(), b.dz());
        double vx = b.x() + b.dx() / lb * hk[1] - a.x(), vz = b.z() + b.dz() / lb * hk[1] - a.z();
        return (vx * a.dz() / la - vz * a.dx() / la) * 2 / 3 / (hk[0] * hk[0]);
    }

    /** The curvature a bend from {@code a} to {@code b} arrives at {@code b} with. */
    public static double curveInto(RoadSurvey.End a, RoadSurvey.End b, double pullA, double pullB) {
        double[] hk = handles(a, b, pullA, pullB);
        double la = Math.hypot(a.dx(), a.dz()), lb = Math.hypot(b.dx(), b.dz());
        // The near control point, seen from b: a's landing moved by its handle along a's heading.
        double vx = a.x() + a.dx() / la * hk[0] - b.x(), vz = a.z() + a.dz() / la * hk[0] - b.z();
        // The same cubic, read from the end it arrives at.
        return (vx * b.dz() / lb - vz * b.dx() / lb) * 2 / 3 / (hk[1] * hk[1]);
    }

    /** The plan for a ramp: a straight board that slopes, along its own spine. */
    public static RoadPlan ramp(RoadSurvey.Ramp r) {
        // Four samples per block of the run, and at least two; a run from 0 to 3 gives 13.
        int n = Math.max(2, (int) Math.ceil((r.to() - r.from()) * 4) + 1);
        double[] x = new double[n], y = new double[n], z = new double[n], half = new double[n];
        // The spine runs down the middle between the ramp's left and right edges.
        double bx = -r.uz(), bz = r.ux(), off = (r.left() + r.right()) / 2.0;
        for (int i = 0; i < n; i++) {
            double s = r.from() + (r.to() - r.from()) * i / (n - 1);
            x[i] = r.ux() * s + bx * off;
            z[i] = r.uz() * s + bz * off;
            y[i] = r.height(s);
            // The width is constant, half the distance between the right and left edges.
            half[i] = (r.right() - r.left()) / 2.0;
        }
        // Since the start heading points into the road and the end heading out, a forward run
        // passes u for both ends.
        return new RoadPlan(x, y, z, half, r.ux(), r.uz(), r.ux(), r.uz());
    }

    /** The bed a curve follows between two landings: a cubic Bezier eased to fit both. */
    public static RoadPlan bend(RoadSurvey.End a, RoadSurvey.End b) {
        return bend(a, b, 0.0, 0);
    }

    /** A bend shifted sideways by {@code offset} and widened by {@code extra}. */
    public static RoadPlan bend(RoadSurvey.End a, RoadSurvey.End b, double offset, int extra) {
        return bend(a, b, offset, extra, 1.0, 1.0);
    }

    /** A bend shaped by how hard each landing pulls; {@code 1} is the plain handle length. */
    public static RoadPlan bend(RoadSurvey.End a, RoadSurvey.End b, double offset, int extra,
                                double pullA, double pullB) {
        return bend(a, b, offset, extra, pullA, pullB, 0.0, 0.0);
    }

    /** A bend that leaves and arrives at the given grades. */
    public static RoadPlan bend(RoadSurvey.End a, RoadSurvey.End b, double offset, int extra,
                                double pullA, double pullB, double gradeA, double gradeB) {
        double dist = Math.hypot(b.x() - a.x(), b.z() - a.z());
        double[] hk = handles(a, b, pullA, pullB);
        double ka = hk[0];
        double kb = hk[1];

        // Control points along each end's heading.
        double la = Math.hypot(a.dx(), a.dz()), lb = Math.hypot(b.dx(), b.dz());
        // a's handle runs along its heading, and b's handle runs along b's heading, which points
        // back into the bend.
        double[] p1 = {a.x() + a.dx() / la * ka, a.z() + a.dz() / la * ka};
        double[] p2 = {b.x() + b.dx() / lb * kb, b.z() + b.dz() / lb * kb};
        // Four samples a block, over the distance plus both handles, and never fewer than 16.
        int n = Math.max(16, (int) Math.ceil((dist + ka + kb) * 4));
        double[] x = new double[n + 1], y = new double[n + 1], z = new double[n + 1], half = new double[n + 1], len = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, u = 1 - t;
            // Cubic Bernstein blend of the landings and the two control points, at evenly spaced
            // parameters rather than even lengths.
            x[i] = u * u * u * a.x() + 3 * u * u * t * p1[0] + 3 * u * t * t * p2[0] + t * t * t * b.x();
            z[i] = u * u * u * a.z() + 3 * u * u * t * p1[1] + 3 * u * t * t * p2[1] + t * t * t * b.z();
            if (i > 0) len[i] = len[i - 1] + Math.hypot(x[i] - x[i - 1], z[i] - z[i - 1]);
        }
        // A width of zero or less counts as unset. a borrows b's width, or 4 when both are unset,
        // and b falls back to a's.
        double wa = a.width() > 0 ? a.width() : (b.width() > 0 ? b.width() : 4);
        double wb = b.width() > 0 ? b.width() : wa;
        // The average pull leans the height profile: below 1 it flattens toward the ends,
        // above 1 it steepens there, capped either way.
        double pull = (pullA + pullB) / 2;
        // Pull 0.6 gives -2, and pull 2 gives 1.5; the clamp then keeps the factor between -4 and
        // 3.
        double c = pull < 1 ? -5 * (1 - pull) : 1.5 * (pull - 1);
        // The factor scales only the rise that the two end grades do not already cover.
        double ease = Mth.clamp(c, -4, 3) * (b.y() - a.y() - len[n] * (gradeA + gradeB) / 2);
        for (int i = 0; i <= n; i++) {
            // Heights follow a cubic Hermite over the length, meeting both grades.
            double f = len[n] < 1e-9 ? 0 : len[i] / len[n], f2 = f * f, f3 = f2 * f;
            // Heights are parameterised by length, not by the Bezier parameter. The last term is
            // zero with zero slope at both ends and crosses zero at the midpoint, so end heights
            // and grades are unchanged.
            y[i] = (2 * f3 - 3 * f2 + 1) * a.y() + (f3 - 2 * f2 + f) * len[n] * gradeA
                    + (3 * f2 - 2 * f3) * b.y() + (f3 - f2) * len[n] * gradeB
                    + ease * f2 * (1 - f) * (1 - f) * (2 * f - 1);
            // The width eases from one end's to the other's.
            f = f2 * (3 - 2 * f);
            half[i] = (wa + (wb - wa) * f) / 2.0;
        }
        if (offset != 0 || extra != 0) {
            // Normals from the chord through the neighbouring samples; at the ends, from the
            // ends' own headings.
            double[] nx = new double[n + 1], nz = new double[n + 1];
            for (int i = 0; i <= n; i++) {
                // Central difference on interior samples and one-sided at the ends; the ends are
                // then overridden by the landing headings.
                int i0 = Math.max(0, i - 1), i1 = Math.min(n, i + 1);
                double tx = x[i1] - x[i0], tz = z[i1] - z[i0], l = Math.hypot(tx, tz);
                if (i == 0) {
                    tx = a.dx();
                    tz = a.dz();
                    l = Math.hypot(tx, tz);
                } else if (i == n) {
                    // b's heading points back into the road, so it is negated to run the same way
                    // as the other samples.
                    tx = -b.dx();
                    tz = -b.dz();
                    l = Math.hypot(tx, tz);
                }
                // The normal is (tz, -tx), the same side as positive s in point; a degenerate
                // tangent gets no shift.
                nx[i] = l < 1e-9 ? 0 : tz / l;
                nz[i] = l < 1e-9 ? 0 : -tx / l;
            }
            for (int i = 0; i <= n; i++) {
                x[i] += nx[i] * offset;
                z[i] += nz[i] * offset;
                // The extra width is split evenly over both sides.
                half[i] += extra / 2.0;
            }
        }
        // Anchors are taken after the offset, so a snapped plane passes through the shifted end
        // sample's rounded coordinate, while the other coordinate stays at the landing.
        double[] ea = anchor(a.dx(), a.dz(), x[0], z[0], a.x(), a.z());
        double[] eb = anchor(-b.dx(), -b.dz(), x[n], z[n], b.x(), b.z());
        // The end curvature is negated because the end is read facing out of the road, and both
        // curvatures are carried over to the offset line.
        return new RoadPlan(x, y, z, half, a.dx(), a.dz(), -b.dx(), -b.dz(),
            new double[] {ea[0], ea[1], eb[0], eb[1]}, moved(a.curve(), offset), moved(-b.curve(), offset));
    }

    /**
     * Where an end's plane is anchored. For a diagonal heading, the end sample is snapped to a
     * block edge along the axis the plane faces; otherwise the landing point is kept.
     */
    private static double[] anchor(double wx, double wz, double lx, double lz, double ex, double ez) {
        // Heading (2, 1) faces x, so its plane passes through rint(lx) with lz's counterpart kept
        // at ez; an lx of 10.4 gives x 10.
        if (Math.abs(wx) < 1e-6 || Math.abs(wz) < 1e-6) return new double[] {ex, ez};
        if (Math.abs(wx) >= Math.abs(wz) - 1e-6) return new double[] {Math.rint(lx), ez};
        return new double[] {ex, Math.rint(lz)};
    }

    /**
     * The nearest point of the centreline to a point: {fraction along, signed distance across,
     * distance past an end, sample index, plain distance}. The point's own bucket is searched
     * first and trusted within its reach; otherwise every segment is searched.
     */
    private double[] nearest(double x, double z) {
        // A bucket lists every segment whose padded box covers it. Any segment within bucketReach
        // of the point is therefore listed, and a hit that close is final. A farther hit might be
        // beaten by an unlisted segment, so every segment is searched.
        var seed = bucketAt(x, z);
        if (seed == null) return nearest(x, z, null);
        var n = nearest(x, z, seed);
        if (n[4] <= bucketReach) return n;
        return nearest(x, z, null);
    }

    // Nearest among the segments in {@code only}, or among all of them when it is null.
    private double[] nearest(double x, double z, @Nullable int[] only) {
        double best = Double.POSITIVE_INFINITY, bt = 0, bs = 0, past = 0, bi = 0;
        // last is the final segment's index; with no subset, all last + 1 segments are scanned.
        int last = sx.length - 2, m = only != null ? only.length : last + 1;
        for (int k = 0; k < m; k++) {
            int i = only != null ? only[k] : k;
            double dx = sx[i + 1] - sx[i], dz = sz[i + 1] - sz[i];
            double l2 = dx * dx + dz * dz;
            // The raw projection is kept unclamped so the overshoot past an end can be measured.
            double raw = l2 < 1e-12 ? 0 : ((x - sx[i]) * dx + (z - sz[i]) * dz) / l2;
            double t = Mth.clamp(raw, 0, 1);
            double px = sx[i] + dx * t, pz = sz[i] + dz * t;
            double d2 = (x - px) * (x - px) + (z - pz) * (z - pz);
            // Strict comparison, so on a tie the earlier segment wins.
            if (d2 < best) {
                best = d2;
                double l = Math.sqrt(l2);
                // The fraction is of the total length; bi below is the fractional sample index.
                bt = (sLen[i] + l * t) / length;
                bs = l < 1e-9 ? 0 : ((x - px) * dz - (z - pz) * dx) / l;
                // How far beyond the first or last sample the point lies, along that segment.
                past = (i == 0 && raw < 0) ? -raw * l : i == last && raw > 1 ? (raw - 1) * l : 0;
                bi = i + t;
            }
        }
        if (past > 0) {
            // Past a curving end, measure along the circle the end's curvature continues on.
            double k = past > 0 ? (bi < 1 ? k0 : k1) : 0;
            if (k != 0) {
                // r is the signed radius, and in is the point's distance toward the circle's
                // centre.
                double r = 1 / k, in = Math.signum(r) * (r - bs);
                // Only where the point lies well inside that circle.
                if (in > Math.abs(r) * .25) {
                    // With k 0.1 (r 10), bs 0 and past 5, in is 10, so bs becomes 10 − √125 ≈
                    // -1.18 and past becomes 10·atan2(5, 10) ≈ 4.64.
                    bs = r - Math.signum(r) * Math.hypot(past, in);
                    past = Math.abs(r) * Math.atan2(past, in);
                }
            }
        }
        return new double[] {bt, bs, past, bi, Math.sqrt(best)};
    }

    private static double at(double[] v, double index) {
        // Linear read at a fractional index; an index at or beyond the last entry returns that
        // entry.
        int i = Mth.clamp((int) Math.floor(index), 0, v.length - 1);
        int j = Math.min(i + 1, v.length - 1);
        return v[i] + (v[j] - v[i]) * (index - i);
    }

    /** How far outside the road a point stands: the largest of its side and live end distances. */
    private double outside(double x, double z, double[] n) {
        double[] p = parts(x, z, n);
        // An end plane that does not apply counts as AWAY, far inside, so it never decides the
        // result.
        return Math.max(Math.max(p[0], p[1]), Math.max(p[4] > 0 ? p[2] : AWAY, p[5] > 0 ? p[3] : AWAY));
    }

    public boolean on(double x, double z) {
        // A point exactly on a bound counts as on the road.
        return outside(x, z, nearest(x, z)) <= 0;
    }

    /**
     * The signed distances a point measures: out past each side, past the start plane and past
     * the end plane, followed by whether each end plane applies there (1) or not (0).
     */
    private double[] parts(double x, double z, double[] n) {
        // The half-width is interpolated at the nearest point's fractional sample index.
        double half = at(sHalf, n[3]);
        int last = sx.length - 1;
        // Both plane distances are positive beyond the road and negative inside it.
        double start = -((x - a0x) * t0x + (z - a0z) * t0z);
        double end = (x - a1x) * t1x + (z - a1z) * t1z;
        // The nearest fraction decides which end an overshoot belongs to: below half it is the
        // start.
        return new double[] {
            n[1] - half, -n[1] - half, start, end,
            // An end plane applies beyond that end, or in the band just around it.
            (n[2] > 0 && n[0] < .5) || nearEnd(x - sx[0], z - sz[0], -u0x, -u0z, sHalf[0]) ? 1 : 0,
            (n[2] > 0 && n[0] >= .5) || nearEnd(x - sx[last], z - sz[last], u1x, u1z, sHalf[last]) ? 1 : 0
        };
    }

    /** Whether an offset from an end sample lies in the band around that end. */
    private boolean nearEnd(double dx, double dz, double ux, double uz, double half) {
        // out is measured along the outward heading and across as its perpendicular. For half 2,
        // the band runs from endReach behind the end sample to 4 beyond it, and 3.5 to either
        // side.
        double out = dx * ux + dz * uz;
        double across = Math.abs(dx * uz - dz * ux);
        return out >= -endReach && out <= half * 1.5 + 1.0 && across <= half + 1.5;
    }

    private final double endReach;

    /**
     * Flat grid indexed as a·bh + c, with a along x and c along z.
     */
    private int[][] buckets; // [bucket] segment indices, null where nothing crosses
    private int bx0, bz0, bw, bh; // bucket grid origin and size, in buckets
    private double bucketReach;   // how far around its segments a bucket lists them, in blocks

    /** Indexes the segments by the buckets that lie within {@code reach} of them. */
    private void bucket(double reach) {
        bucketReach = reach;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY,
               minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < sx.length; i++) {
            minX = Math.min(minX, sx[i]); maxX = Math.max(maxX, sx[i]);
            minZ = Math.min(minZ, sz[i]); maxZ = Math.max(maxZ, sz[i]);
        }
        // floorDiv keeps negative coordinates in the right bucket: -1 falls in bucket -1, not 0.
        bx0 = Math.floorDiv(Mth.floor(minX - reach), BUCKET);
        bz0 = Math.floorDiv(Mth.floor(minZ - reach), BUCKET);
        bw = Math.floorDiv(Mth.floor(maxX + reach), BUCKET) - bx0 + 1;
        bh = Math.floorDiv(Mth.floor(maxZ + reach), BUCKET) - bz0 + 1;
        // Two passes into exact-size arrays: count first, then fill.
        int[] count = new int[bw * bh];
        // Each segment's bucket range, worked out once and used by both passes.
        int[][] range = new int[sx.length - 1][];
        for (int i = 0; i + 1 < sx.length; i++) {
            // A segment is listed in every bucket its own box, grown by reach, touches. This
            // over-covers a diagonal segment but never misses a bucket within reach.
            int a0 = Math.floorDiv(Mth.floor(Math.min(sx[i], sx[i + 1]) - reach), BUCKET) - bx0;
            int a1 = Math.floorDiv(Mth.floor(Math.max(sx[i], sx[i + 1]) + reach), BUCKET) - bx0;
            int c0 = Math.floorDiv(Mth.floor(Math.min(sz[i], sz[i + 1]) - reach), BUCKET) - bz0;
            int c1 = Math.floorDiv(Mth.floor(Math.max(sz[i], sz[i + 1]) + reach), BUCKET) - bz0;
            range[i] = new int[] {a0, a1, c0, c1};
            for (int a = a0; a <= a1; a++) for (int c = c0; c <= c1; c++)
                count[a * bh + c]++;
        }
        buckets = new int[bw * bh][];
        // Buckets that no segment touches stay null, which bucketAt reports as nothing near.
        for (int b = 0; b < count.length; b++) if (count[b] > 0) buckets[b] = new int[count[b]];
        // Per-bucket write cursors for the second pass.
        int[] fill = new int[bw * bh];
        for (int i = 0; i < range.length; i++) {
            int[] r = range[i];
            for (int a = r[0]; a <= r[1]; a++) for (int c = r[2]; c <= r[3]; c++)
                buckets[a * bh + c][fill[a * bh + c]++] = i;
        }
    }

    @Nullable
    private int[] bucketAt(double x, double z) {
        // Null until bucket has run, which sends nearest to a full search.
        if (buckets == null) return null;
        int a = Math.floorDiv(Mth.floor(x), BUCKET) - bx0;
        int c = Math.floorDiv(Mth.floor(z), BUCKET) - bz0;
        // Outside the grid counts as nothing near.
        return a < 0 || c < 0 || a >= bw || c >= bh ? null : buckets[a * bh + c];
    }

    /** Cuts the road into cells; false when it covers too large an area or too many cells. */
    private boolean build() {
        // Fewer than two samples give no cells but do not count as too long.
        if (sx.length < 2) return true;
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY, minZ = Double.POSITIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY, half = 0;
        for (int i = 0; i < sx.length; i++) {
            minX = Math.min(minX, sx[i]);
            maxX = Math.max(maxX, sx[i]);
            minZ = Math.min(minZ, sz[i]);
            maxZ = Math.max(maxZ, sz[i]);
            half = Math.max(half, sHalf[i]);
        }
        // Matches how far nearEnd's band reaches beyond an end.
        double reach = half * 1.5 + 1;
        int x0 = Mth.floor(minX - reach), x1 = Mth.floor(maxX + reach);
        int z0 = Mth.floor(minZ - reach), z1 = Mth.floor(maxZ + reach);
        // Multiplied as long so a huge box cannot overflow; a 4000 by 4001 box is just over the
        // cap.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > MAX_BOX) return false;
        // The buckets reach two blocks further than the cells do.
        bucket(reach + 2);
        // A corner is shared by up to four columns, so each is measured once.
        Map<Long, double[][]> corners = new HashMap<>();
        // The same corner order as in line: -x-z, +x-z, +x+z, -x+z.
        int[][] off = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            int[] near = bucketAt(x + 0.5, z + 0.5);
            if (near == null) {
                // No segment near this bucket: skip to its end.
                z = Math.min(z1, (Math.floorDiv(z, BUCKET) + 1) * BUCKET - 1);
                continue;
            }
            // The column's middle decides which end planes apply and whether the column is
            // skipped.
            double[] mid = nearest(x + 0.5, z + 0.5);
            double[] pm = parts(x + 0.5, z + 0.5, mid);
            // An end plane that does not apply here never bounds the column.
            for (int c = 2; c < 4; c++) if (pm[c + 2] == 0) pm[c] = AWAY;
            double far = Math.max(Math.max(pm[0], pm[1]), Math.max(pm[2], pm[3]));
            if (far > 0.75) continue; // Too far outside the road to touch the column
            double[][] corner = new double[4][], g = new double[4][];
            for (int k = 0; k < 4; k++) {
                int cx = x + off[k][0], cz = z + off[k][1];
                // Corner parts keep their real end-plane distances, since the AWAY mark on the
                // middle is what switches a bound off in cut.
                double[][] at = corners.computeIfAbsent(ChunkPos.asLong(cx, cz), key -> {
                    double[] c = nearest(cx, cz);
                    return new double[][] {c, parts(cx, cz, c)};
                });
                corner[k] = at[0];
                g[k] = at[1];
            }
            // Heights at the corners; past an end they carry on at the end segment's grade.
            double[] hc = new double[4];
            double lo = Double.POSITIVE_INFINITY;
            for (int k = 0; k < 4; k++) {
                // Height at the corner's fractional sample index.
                hc[k] = at(sy, corner[k][3]);
                double over = corner[k][2];
                int n = sy.length;
                // A corner 3 blocks past the end, on a last segment rising 0.5 over 2 blocks,
                // gains 0.75.
                if (over > 0 && n > 1) {
                    boolean start = corner[k][3] < 1;
                    double seg = start ? sLen[1] - sLen[0] : sLen[n - 1] - sLen[n - 2];
                    if (seg > 1e-9) hc[k] += start
                        ? -over * (sy[1] - sy[0]) / seg
                        : over * (sy[n - 1] - sy[n - 2]) / seg;
                }
                lo = Math.min(lo, hc[k]);
            }
            // The lowest corner sits more than THIN and at most 1 + THIN above the floor. lo 64.3
            // gives floor 64, and lo 64.1 gives 63.
            int floor = Mth.ceil(lo - THIN) - 1;
            int[] h = new int[4];
            boolean steep = false;
            for (int k = 0; k < 4; k++) {
                // Heights are in 1/256 of a block above the floor.
                double v = (hc[k] - floor) * 256;
                if (v > 512.5) steep = true; // More than two blocks above the floor
                h[k] = (int) Math.round(v);
            }
            // The cell's shape: corner heights in 1/256 of a block above the floor, cut by the
            // road's edges. May come up empty, and the column is then left out.
            RoadShape shape = cut(h, g, pm);
            if (shape != null) {
                steep |= !shape.drivable();
                double[] cs = new double[4], ct = new double[4];
                for (int k = 0; k < 4; k++) {
                    cs[k] = corner[k][1];
                    // Distance along the road, carried on past either end.
                    ct[k] = corner[k][2] <= 0 ? corner[k][0] * length
                        : corner[k][3] < 1 ? -corner[k][2] : length + corner[k][2];
                }
                cells.add(new Cell(new BlockPos(x, floor, z), shape, mid[0], steep, cs, ct, mid[1], mid[0] * length));
                // Checked after adding, so the plan fails on cell MAX_CELLS + 1.
                if (cells.size() > MAX_CELLS) return false;
            }
        }
        // Cells in order along the road.
        cells.sort(Comparator.comparingDouble(Cell::along));
        return true;
    }

    /**
     * A cell's shape: its corner heights, cut by at most two of the road's bounding lines, the
     * two that remove the most of the block. Null when the column is wholly outside the road
     * or nearly nothing of it is left.
     */
    @Nullable
    private static RoadShape cut(int[] h, double[][] g, double[] middle) {
        // Candidate lines and the fraction of the unit square each removes, per bound: two sides,
        // then the two end planes.
        double[][] lines = new double[4][];
        double[] removed = new double[4];
        for (int c = 0; c < 4; c++) {
            // Only end planes are ever marked AWAY, by build.
            if (middle[c] <= AWAY) continue; // This bound does not apply
            double[] gc = {g[0][c], g[1][c], g[2][c], g[3][c]};
            int out = 0;
            // A corner counts as outside only when more than ON past the bound.
            for (double v : gc) if (v > ON) out++;
            if (out == 0) continue;
            if (out == 4) {
                // Otherwise the middle is inside although all four corners are out, and this bound
                // is ignored.
                if (middle[c] > 0) return null; // Every corner and the middle lie outside
            } else {
                // Without a usable line, the bound is ignored if the middle is inside, and the
                // column is dropped if it is outside.
                double[] line = line(gc, middle[c] <= 0);
                if (line == null) {
                    if (middle[c] > 0) return null;
                    continue;
                }
                // A line is only kept if it cuts anything off.
                double r = 1 - RoadShape.area(RoadShape.clip(RoadShape.square(), line[0], line[1], line[2]));
                if (r < 1e-3) continue;
                lines[c] = line;
                removed[c] = r;
            }
        }
        // The line removing the most, then the next.
        int a = -1, b = -1;
        for (int c = 0; c < 4; c++) {
            if (lines[c] == null) continue;
            // A new best pushes the previous best into second place.
            if (a < 0 || removed[c] > removed[a]) {
                b = a;
                a = c;
            } else if (b < 0 || removed[c] > removed[b]) {
                b = c;
            }
        }
        // Without lines the shape is the full square; with one or two, both are stored as floats.
        RoadShape shape = a < 0 ? new RoadShape(h, false, 0, 0, 0)
            : b < 0 ? new RoadShape(h, true, (float) lines[a][0], (float) lines[a][1], (float) lines[a][2])
            : new RoadShape(h, true, (float) lines[a][0], (float) lines[a][1], (float) lines[a][2],
                true, (float) lines[b][0], (float) lines[b][1], (float) lines[b][2]);
        // Shapes with almost no area are dropped so no sliver cells are made.
        return RoadShape.area(shape.outline()) < MIN_AREA ? null : shape;
    }

    /**
     * Where a bound crosses the unit square, from its values at the four corners, as
     * {nx, nz, d} with the deepest corner on the side n·p &lt;= d. Null when it crosses nowhere
     * usable.
     */
    @Nullable
    static double[] line(double[] g, boolean middleOn) {
        double[][] at = {{0, 0}, {1, 0}, {1, 1}, {0, 1}}; // -x-z, +x-z, +x+z, -x+z
        double[][] cross = new double[4][];
        int count = 0;
        for (int k = 0; k < 4; k++) {
            int m = (k + 1) % 4;
            // An edge whose ends fall on opposite sides of the bound.
            if ((g[k] <= ON) != (g[m] <= ON)) {
                // g -0.3 at one end and 0.1 at the other give t 0.75.
                double t = Mth.clamp(g[k] / (g[k] - g[m]), 0, 1);
                // Crossings close to a corner are snapped onto it.
                if (t < SNAP) t = 0;
                else if (t > 1 - SNAP) t = 1;
                cross[k] = new double[] {at[k][0] + (at[m][0] - at[k][0]) * t, at[k][1] + (at[m][1] - at[k][1]) * t};
                count++;
            }
        }
        // Sign changes around a closed loop come in pairs, so count is 0, 2 or 4.
        if (count == 0) return null;
        // A saddle with the middle on the road has no single line.
        if (count == 4 && middleOn) return null;
        // The corner furthest inside the bound
        int deepest = 0;
        for (int k = 1; k < 4; k++) if (g[k] < g[deepest]) deepest = k;
        double[] a = null, b = null;
        if (count == 2) {
            for (double[] c : cross) {
                if (c == null) continue;
                if (a == null) a = c;
                else b = c;
            }
        } else {
            // The two crossings on the edges beside the deepest corner.
            a = cross[(deepest + 3) % 4];
            b = cross[deepest];
        }
        if (a == null || b == null) return null;
        // A line lying along one of the square's edges cuts nothing.
        if (Math.abs(a[0] - b[0]) < ON && (a[0] < ON || a[0] > 1 - ON)
                || Math.abs(a[1] - b[1]) < ON && (a[1] < ON || a[1] > 1 - ON)) return null;
        // (nx, nz) is perpendicular to the segment from a to b.
        double nx = -(b[1] - a[1]), nz = b[0] - a[0];
        if (nx * nx + nz * nz < 1e-8) return null; // The crossings meet at one point
        double dd = nx * a[0] + nz * a[1];
        // Flipped if needed so the deepest corner lands on the n·p ≤ d side.
        if (nx * at[deepest][0] + nz * at[deepest][1] > dd) {
            nx = -nx;
            nz = -nz;
            dd = -dd;
        }
        return new double[] {nx, nz, dd};
    }

    /**
     * Whether the centreline bends tighter than its own half-width anywhere, or folds back
     * over one of its ends.
     */
    public boolean tight() {
        for (int i = 1; i + 1 < sx.length; i++) {
            double ax = sx[i] - sx[i - 1], az = sz[i] - sz[i - 1];
            double bx = sx[i + 1] - sx[i], bz = sz[i + 1] - sz[i];
            double la = Math.hypot(ax, az), lb = Math.hypot(bx, bz);
            if (la < 1e-6 || lb < 1e-6) continue;
            // The turn angle between consecutive segments, from their cross and dot products.
            double theta = Math.abs(Math.atan2(ax * bz - az * bx, ax * bx + az * bz));
            if (theta <= 1e-9) continue;
            // The turn's radius against the half-width there.
            if ((la + lb) / 2 / theta < sHalf[i]) return true;
        }
        return foldsBack();
    }

    /**
     * Whether a cross-section away from an end reaches beyond that end's plane while inside
     * its band.
     */
    private boolean foldsBack() {
        int last = sx.length - 1;
        // How far along the road a sample must be to count as away from an end; further when
        // the end plane is snapped off the heading and anchored away from the end sample.
        double away0 = sHalf[0] + 1 + (Math.abs(u0x * t0z - u0z * t0x) > 1e-6
            ? Math.hypot(a0x - sx[0], a0z - sz[0]) : 0);
        double away1 = sHalf[last] + 1 + (Math.abs(u1x * t1z - u1z * t1x) > 1e-6
            ? Math.hypot(a1x - sx[last], a1z - sz[last]) : 0);
        for (int i = 1; i < last; i++) {
            // The heading at a sample is taken from its two neighbours.
            double dx = sx[i + 1] - sx[i - 1], dz = sz[i + 1] - sz[i - 1], l = Math.hypot(dx, dz);
            if (l < 1e-9) continue;
            double ax = -dz / l * sHalf[i], az = dx / l * sHalf[i]; // This sample's half-width, across
            // Points across the section lie no more than half a block apart; half-width 2 gives k
            // 4 and nine points.
            int k = Math.max(1, (int) Math.ceil(sHalf[i] / .5));
            for (int j = -k; j <= k; j++) {
                double x = sx[i] + ax * j / k, z = sz[i] + az * j / k;
                // The point must be more than half a block past the start plane and inside the
                // start's band.
                if (sLen[i] > away0 && -((x - a0x) * t0x + (z - a0z) * t0z) > .5
                    && nearEnd(x - sx[0], z - sz[0], -u0x, -u0z, sHalf[0])) return true;
                if (length - sLen[i] > away1 && (x - a1x) * t1x + (z - a1z) * t1z > .5
                    && nearEnd(x - sx[last], z - sz[last], u1x, u1z, sHalf[last])) return true;
            }
        }
        return false;
    }

    public boolean anySteep() {
        for (Cell c : cells) if (c.steep) return true;
        return false;
    }

    /** Signed distance across the curve from its centreline, in blocks. */
    public double across(double x, double z) {
        // Fewer than two samples read as on the centreline.
        return sx.length < 2 ? 0 : nearest(x, z)[1];
    }

    /** The curve's own line, for drawing and picking. */
    public List<Vec3> middle() {
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < sx.length; i++) out.add(new Vec3(sx[i], sy[i], sz[i]));
        return out;
    }
}
