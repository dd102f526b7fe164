/*
 * Builds tyre meshes procedurally. of either returns a cached model or picks a Tread by name and
 * hands it to build, which calls geometry. geometry takes a half cross-section from profile and
 * sweeps it around the X axis into a floor Part, with the groove depth cut in. It then calls block
 * once per block per pitch to add raised blocks whose tops lie on the uncut profile. Profile and
 * Part are scratch builders used only during one build. CACHE is the only shared state and is
 * touched only under the class lock. obj and main write the same geometry as OBJ text instead of a
 * MeshModel.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.vehicle.physics.TyreSize;
import com.ixrebex.vextris.mesh.CreaseSmoothing;
import com.ixrebex.vextris.mesh.MeshLayer;
import com.ixrebex.vextris.mesh.MeshModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.jetbrains.annotations.Nullable;

/**
 * Tyre mesh models built at runtime from a tyre size and a named tread.
 *
 * <p>Each model has an inner floor following the tyre's cross-section, with
 * the groove depth cut in, and tread blocks standing on it, repeated once per
 * pitch around the circumference.
 *
 * <p>All dimensions in metres, every model centred on the hub, width along +X.
 */
public final class TyreMeshes {
    /**
     * Only static members; no instances are made.
     */
    private TyreMeshes() {}

    /** Texture size of every model. */
    public static final int TEXTURE = 512;

    /** UV cell side length in metres of 3D surface. */
    private static final double TILE = 1.0 / 4.0;

    /** Built models by size, tread and plain flag; a failed build is cached as null. */
    private static final Map<String, MeshModel> CACHE = new HashMap<>();

    /**
     * The model for a catalogue tyre, built once from its size and tread name.
     * {@code null} when the model could not be built.
     */
    public static synchronized @Nullable MeshModel of(TyreSize size, String tread, boolean plain) {
        // The key joins the size text, the tread name and a plain suffix, so the same size with a
        // plain and a grooved tread caches two separate models.
        var key = size.text() + "|" + tread + (plain ? "|plain" : "");
        // containsKey is checked rather than testing get for null, so a build that failed and was
        // stored as null is returned as null again instead of being retried on every call.
        if (CACHE.containsKey(key)) return CACHE.get(key);
        MeshModel m;
        try {
            var t = Tread.of(tread);
            // The bike flag comes from the tread name alone, so a plain "moto" tyre still gets the
            // round crown. Its plain copy keeps the pitch, reach, tread share and crown drop, and
            // drops only the depth and the blocks.
            m = build(size, plain ? t.plain() : t, tread.equals("moto"));
        } catch (RuntimeException e) {
            // the tyre ships without a model; the log says which one failed
            Vettura.LOGGER.error("Built-in tyre {} ({}) could not be made", size.text(), tread, e);
            // Any RuntimeException from Tread.of or build ends here, and the null is cached below.
            m = null;
        }
        // The method is synchronized, so this HashMap is never read or written by two threads at
        // once, and a given key is built at most once.
        CACHE.put(key, m);
        return m;
    }

    /** A tread: the circumferential pitch (which sets the block count on the
     * circumference), the groove depth (floor to block tops), the reach of the
     * grooves as a multiple of the tread edge, the share of the width the
     * crown takes, the crown drop, and the blocks as {@code {s0,f0, s1,f1,
     * s2,f2, s3,f3, [ring]}}: corner positions across as multiples of the
     * tread edge and around as fractions of a pitch, with an optional trailing
     * flag that leaves the walls along the circumference open.*/
    record Tread(double pitch, double depth, double reach, double treadShare,
                 double crownDrop, List<double[]> blocks) {

        /** The same tread with no groove depth and no blocks. */
        Tread plain() { return new Tread(pitch, 0, reach, treadShare, crownDrop, List.of()); }

        /** Named treads; unknown names fall back to the default tread. */
        static Tread of(String name) {
            // Every case fills this list through both or direct adds and passes it to the record,
            // so each call returns fresh block arrays.
            var b = new ArrayList<double[]>();
            return switch (name) {
                case "sport" -> {
                    // Trailing 1 is the ring flag: the rib spans a whole pitch (0 to 1), so copies
                    // in neighbouring pitches meet end to end, and the walls at its start and end
                    // are left out.
                    both(b, 0.0, false, new double[] {-0.14,0, 0.14,0, 0.14,1, -0.14,1, 1});  // centre rib
                    both(b, 0.0, true, new double[] {0.26,0, 0.56,0.12, 0.56,0.90, 0.26,1});
                    both(b, 0.0, true, new double[] {0.66,0, 1.15,0.10, 1.15,0.92, 0.66,0.85});
                    // Arguments in record order: pitch, depth, reach, treadShare, crownDrop,
                    // blocks.
                    yield new Tread(0.045, 0.007, 1.15, 0.86, 0.004, b);
                }
                // off-road: two staggered rows of mirrored pairs
                case "offroad" -> {
                    // A shift of 0.25 puts each mirrored copy a quarter pitch further around, so
                    // the two sides are staggered rather than opposite.
                    both(b, 0.25, true, new double[] {0.05,0, 0.46,0.05, 0.46,0.40, 0.05,0.36});
                    both(b, 0.25, true, new double[] {0.14,0.50, 0.50,0.54, 0.50,0.88, 0.14,0.86});
                    both(b, 0.25, true, new double[] {0.55,0.02, 1.34,0.06, 1.34,0.42, 0.55,0.40});
                    both(b, 0.25, true, new double[] {0.59,0.52, 1.20,0.55, 1.20,0.90, 0.59,0.88});
                    yield new Tread(0.11, 0.014, 1.34, 0.82, 0.006, b);
                }
                // trucks: five ribs across the width, each split into two staggered halves per pitch
                case "truck" -> {
                    // w is the groove width between ribs and gap the sideways swing of each half.
                    // Both are in multiples of the tread edge, like the block corners.
                    var w = 0.07;
                    var gap = 0.035;
                    // Each row holds the rib's start and end across, then two factors saying
                    // whether that side moves with the gap. The outermost sides have factor 0, so
                    // they stay at ±1.12.
                    double[][] ribs = {
                            {-1.12, -0.62 - w / 2, 0, 1},
                            {-0.62 + w / 2, -0.22 - w / 2, 1, 1},
                            {-0.22 + w / 2, 0.22 - w / 2, 1, 1},
                            {0.22 + w / 2, 0.62 - w / 2, 1, 1},
                            {0.62 + w / 2, 1.12, 1, 0}
                    };
                    // For h = 0 the half runs 0 to 0.5 pitch and leans from -gap to +gap; for h =
                    // 1 it runs 0.5 to 1 and leans back. The two halves meet at 0.5 and the next
                    // pitch starts where the last ended, giving a zigzag rib.
                    for (var r : ribs)
                        for (var h = 0; h < 2; h++) {
                            var t0 = h * 0.5;
                            var t1 = t0 + 0.5;
                            var s0 = h == 0 ? -gap : gap;
                            var s1 = -s0;
                            // Corners go start-across then end-across at t0, then end then start
                            // at t1, the same order as the other treads. The trailing 1 leaves out
                            // the walls between the abutting halves.
                            b.add(new double[] {r[0] + s0 * r[2], t0, r[1] + s0 * r[3], t0,
                                    r[1] + s1 * r[3], t1, r[0] + s1 * r[2], t1, 1});
                        }
                    yield new Tread(0.04, 0.015, 1.12, 0.82, 0.008, b);
                }
                // motorcycle: a centre spine and one mirrored pair of lugs
                case "moto" -> {
                    // The spine takes the long overload with once set, so it is added a single
                    // time. With mirror false it would be added once anyway.
                    both(b, 0.5, false, new double[] {-0.18,0, 0.18,0, 0.18,1, -0.18,1, 1}, true);  // the spine, not mirrored
                    // With shift 0.5 the mirrored lug sits half a pitch around from this one, so
                    // lugs alternate sides.
                    both(b, 0.5, true, new double[] {0.18,0, 1.0,0.45, 1.0,1.35, 0.18,0.90});
                    yield new Tread(0.14, 0.005, 1.0, 1.0, 0, b);
                }
                // Used for "default" and any unrecognised name, so a misspelt tread silently gets
                // this pattern.
                default -> {
                    both(b, 0.0, false, new double[] {-0.12,0, 0.12,0, 0.12,1, -0.12,1, 1});  // centre rib
                    both(b, 0.0, true, new double[] {0.2,0, 0.52,0.25, 0.52,1.07, 0.2,0.82});
                    both(b, 0.0, true, new double[] {0.6,0.25, 1.18,0.3, 1.18,1.05, 0.6,1});
                    yield new Tread(0.032, 0.008, 1.18, 0.80, 0.004, b);
                }
            };
        }
        
        /**
         * Short form with once false, so a mirrored block always gets its copy.
         */
        private static void both(List<double[]> b, double shift, boolean mirror, double[] q) { both(b, shift, mirror, q, false); }

        /** Adds the block and, when mirrored, its copy on the other side, shifted around by {@code shift} pitches. */
        private static void both(List<double[]> b, double shift, boolean mirror, double[] q, boolean once) {
            // The original array is added as is, not copied.
            b.add(q);
            if (!mirror || once) return;
            var m = new double[q.length];
            // The ring flag, when present, carries over to the copy.
            if (q.length > 8) m[8] = q[8];
            // Mirrored corner i is corner 3 − i with its across position negated and the shift
            // added around. Reversing the order keeps the corner sequence consistent after the
            // reflection. Example: {0.26,0, 0.56,0.12, 0.56,0.90, 0.26,1} with shift 0 becomes
            // {-0.26,1, -0.56,0.90, -0.56,0.12, -0.26,0}.
            for (var i = 0; i < 4; i++) {
                m[2 * i] = -q[2 * (3 - i)];
                m[2 * i + 1] = q[2 * (3 - i) + 1] + shift;
            }
            b.add(m);
        }
    }

    /**
     * Half of a tyre's cross-section as a polyline (x across, r from the axis),
     * from the crown centre over the shoulder and the flank down to the rim.
     * {@code s} holds the cumulative arc length of each point, {@code nx} and
     * {@code nr} its unit normal.
     */
    private static final class Profile {
        /**
         * Points run outward from x = 0 on the crown; entries are {x, r}.
         */
        final List<double[]> pts = new ArrayList<>();

        /**
         * s, nx and nr are null until finish runs, and must be refreshed by calling finish again
         * after more points are added.
         */
        double[] s;
        double[] nx;
        double[] nr;

        /** Arc length from the crown centre to the tread edge. */
        double edge;

        /**
         * A point within 1e-5 m of the previous one is dropped, so joins between sections that
         * land on the same spot do not create zero-length segments.
         */
        void add(double x, double r) { if (pts.isEmpty() || Math.hypot(x - pts.get(pts.size() - 1)[0], r - pts.get(pts.size() - 1)[1]) >= 1e-5) pts.add(new double[] {x, r}); }

        /**
         * Recomputes all three arrays from scratch, so it can be called again after more points
         * are added.
         */
        void finish() {
            var n = pts.size();
            s = new double[n];
            nx = new double[n];
            nr = new double[n];
            for (var i = 1; i < n; i++)
                s[i] = s[i - 1] + Math.hypot(pts.get(i)[0] - pts.get(i - 1)[0], pts.get(i)[1] - pts.get(i - 1)[1]);
            for (var i = 0; i < n; i++) {
                // The tangent is a central difference of the neighbours, one-sided at the two
                // ends. The normal is the tangent turned a quarter turn: (−tr, tx)/l. On the
                // crown, where x grows and r is flat, that gives (0, 1), pointing radially out.
                var a = pts.get(Math.max(0, i - 1));
                var b = pts.get(Math.min(n - 1, i + 1));
                var tx = b[0] - a[0];
                var tr = b[1] - a[1];
                var l = Math.hypot(tx, tr);
                nx[i] = -tr / l;
                nr[i] = tx / l;
            }
        }

        /** Profile point (x, r) and unit normal (nx, nr) at signed arc length.
         * Negative arc lengths mirror the point and normal to the −X side.*/
        double[] at(double sv) {
            // Only the magnitude is looked up, since the profile holds one half; the sign is
            // applied at the end.
            var a = Math.abs(sv);
            var n = pts.size();
            var i = 1;
            while (i < n - 1 && s[i] < a) i++;
            // The fraction is clamped to [0, 1], so an arc length past the end returns the last
            // point. The 1e-9 floor guards a zero-length segment.
            var f = Math.max(0., Math.min(1., (a - s[i - 1]) / Math.max(1e-9, s[i] - s[i - 1])));
            var p = pts.get(i - 1);
            var q = pts.get(i);
            var x = p[0] + (q[0] - p[0]) * f;
            var r = p[1] + (q[1] - p[1]) * f;
            // Normals are interpolated linearly and then renormalised, so they stay unit length
            // between points.
            var ex = nx[i - 1] + (nx[i] - nx[i - 1]) * f;
            var er = nr[i - 1] + (nr[i] - nr[i - 1]) * f;
            var l = Math.hypot(ex, er);
            var sign = sv < 0 ? -1. : 1.;
            // Returns {x, r, nx, nr}; x and nx flip sign on the mirrored side, while r and nr do
            // not.
            return new double[] {x * sign, r, ex / l * sign, er / l};
        }
    }

    /**
     * Builds the half section in metres from the TyreSize: the crown out to the tread edge sets
     * p.edge, then the shoulder, the flank and the rim run back to x = 0.
     */
    private static Profile profile(TyreSize size, Tread tread, boolean bike) {
        var w = size.width();
        var h = size.sidewall();
        var rim = size.rim() / 2;
        // out is the crown radius at the centre plane: half the rim plus the sidewall height.
        var out = rim + h;
        var p = new Profile();
        // where the flank meets the rim; narrower on tall tyres
        var bead = w * (size.aspect() >= 0.65 ? 0.37 : 0.42);
        // radius at the widest point of the flank
        double wr;
        if (bike) {
            // a round crown: a circular arc from the centre to the tread edge
            var rho = 0.52 * w;
            // With rho = 0.52·w, the sine argument is 0.47/0.52 ≈ 0.904, so th ≈ 1.13 rad and the
            // tread edge lands at x = 0.47·w, below the 0.99 clamp.
            var th = Math.asin(Math.min(0.99, 0.47 * w / rho));
            for (var i = 0; i <= 10; i++) {
                var a = th * i / 10;
                p.add(rho * Math.sin(a), out - rho * (1 - Math.cos(a)));
            }
            // On the round crown the edge is the exact arc length rho·th, so finish is not needed
            // yet.
            p.edge = rho * th;
            var ex = rho * Math.sin(th);
            var er = out - rho * (1 - Math.cos(th));
            // shoulder from the tread edge out to the widest point
            wr = er - 0.30 * (er - rim);
            for (var i = 1; i <= 8; i++) {
                var a = Math.PI / 2 * i / 8;
                // A quarter sine and cosine ease from (ex, er) to (w/2, wr): at a = π/2 the point
                // is exactly (w/2, wr).
                p.add(ex + (w / 2 - ex) * Math.sin(a), er - (er - wr) * (1 - Math.cos(a)));
            }
        } else {
            // a flat crown dropping parabolically towards the tread edge
            var half = w * tread.treadShare() / 2;
            var drop = tread.crownDrop();
            for (var i = 0; i <= 6; i++) {
                var x = half * i / 6;
                // Seven points with r dropping by crownDrop·(x/half)², so the last one is
                // crownDrop below out at x = half.
                p.add(x, out - drop * (x / half) * (x / half));
            }
            // shoulder from the tread edge out to the widest point
            var er = out - drop;
            // The shoulder falls half the sidewall height, but never more than 0.06 m.
            wr = er - Math.min(0.5 * h, 0.06);
            for (var i = 1; i <= 8; i++) {
                var a = Math.PI / 2 * i / 8;
                // The same quarter-sine ease as the bike shoulder, from (half, er) to (w/2, wr).
                p.add(half + (w / 2 - half) * Math.sin(a), er - (er - wr) * (1 - Math.cos(a)));
            }
            // the tread edge is the last crown point
            p.finish();
            p.edge = p.s[6];
        }
        // flank
        for (var i = 1; i <= 8; i++) {
            // q goes 7/8 down to 0, so r falls from just under wr to the rim, and x narrows from
            // near w/2 to the bead. The 0.7 power keeps the flank fuller near the top.
            var q = 1 - i / 8.;
            var r = rim + (wr - rim) * q;
            p.add(bead + (w / 2 - bead) * Math.pow(Math.sin(q * Math.PI / 2), 0.7), r);
        }
        // along the rim back to the centre plane
        p.add(bead * 0.5, rim);
        p.add(0, rim);
        var edge = p.edge;
        // The final finish covers every point, including the flank and rim points, for at.
        p.finish();
        p.edge = edge;
        return p;
    }

    /** Part geometry: vertices with UVs and optional normals, and triangles
     * wound to face a given outward direction.*/
    private static final class Part {
        /**
         * Each vertex is {x, y, z, u, v}. n runs parallel to v, with a null entry where no normal
         * was given.
         */
        final List<float[]> v = new ArrayList<>();
        final List<float[]> n = new ArrayList<>();
        /**
         * Triangles index into v within this part only.
         */
        final List<int[]> f = new ArrayList<>();

        /** A vertex with UVs clamped to [0, 1]; {@code un} is its normal, or
         * null to leave it to the model's smoothing.*/
        int vertex(double[] p, double u, double vv, double[] un) {
            // Positions and UVs are narrowed to float here.
            v.add(new float[] {(float) p[0], (float) p[1], (float) p[2], (float) Math.max(0, Math.min(1, u)), (float) Math.max(0, Math.min(1, vv))});
            n.add(un == null
                    ? null
                    : new float[] {(float) un[0], (float) un[1], (float) un[2]});
            return v.size() - 1;
        }

        /** Triangle wound so its facet normal points along {@code out};
         * degenerate triangles are skipped.*/
        void tri(int a, int b, int c, double[] out) {
            // The cross product of (q − p) and (r − p) is the facet normal at twice the triangle's
            // area.
            var p = v.get(a);
            var q = v.get(b);
            var r = v.get(c);
            var ux = q[0] - p[0];
            var uy = q[1] - p[1];
            var uz = q[2] - p[2];
            var wx = r[0] - p[0];
            var wy = r[1] - p[1];
            var wz = r[2] - p[2];
            var cx = uy * wz - uz * wy;
            var cy = uz * wx - ux * wz;
            var cz = ux * wy - uy * wx;
            var len = Math.sqrt(cx * cx + cy * cy + cz * cz);
            // The area test drops slivers where two corners coincide, as happens when a profile
            // mark clamps to the end point.
            if (len < 1e-12) return;
            // If the facet normal points against out, b and c are swapped to flip the winding.
            f.add(cx * out[0] + cy * out[1] + cz * out[2] >= 0
                    ? new int[] {a, b, c}
                    : new int[] {a, c, b});
        }

        /**
         * Split along the a–c diagonal, so both halves get the same out.
         */
        void quad(int a, int b, int c, int d, double[] out) { tri(a, b, c, out); tri(a, c, d, out); }
    }

    /** Cross-section point (x, r) at azimuth φ: y = r·cosφ, z = r·sinφ. */
    private static double[] spin(double x, double r, double phi) { return new double[] {x, r * Math.cos(phi), r * Math.sin(phi)}; }

    /**
     * Returns {floor, blocks}. The floor is the profile sunk by the groove depth; the blocks add
     * the tread pattern on top.
     */
    private static Part[] geometry(TyreSize size, Tread tread, boolean bike) {
        var p = profile(size, tread, bike);
        var out = size.radius();
        // The pitch count is the circumference over the pitch, at least 8. Example: radius 0.3 and
        // pitch 0.045 give 2π·0.3/0.045 ≈ 41.9, so 42.
        var pitches = Math.max(8, (int) Math.round(2 * Math.PI * out / tread.pitch()));
        // more segments around when there are blocks to meet
        var segments = tread.blocks().isEmpty()
                ? Math.max(40, Math.min(64, (int) Math.round(out * 120 / 8) * 8))
                : Math.max(72, Math.min(128, (int) Math.round(out * 240 / 8) * 8));
        // reachS and fade are arc lengths along the profile, scaled from the tread edge.
        var reachS = tread.reach() * p.edge;
        var fade = Math.max(0.25 * p.edge, 4.0 * tread.depth());
        // groove depth along the profile: full within the reach, eased to zero across the fade
        DoubleUnaryOperator depth = sv -> {
            var a = Math.abs(sv);
            if (a <= reachS) return tread.depth();
            var k = Math.min(1, (a - reachS) / fade);
            // Smoothstep falloff 3k² − 2k³ over the fade. Example: halfway across the fade, k =
            // 0.5 gives half the full depth. A plain tread has depth 0, so the floor then lies on
            // the profile.
            return tread.depth() * (1 - k * k * (3 - 2 * k));
        };

        var floor = new Part();
        // inner floor: the profile points of both halves plus extra samples across the fade
        var n = p.pts.size();
        List<double[]> line = new ArrayList<>();
        var total = p.s[n - 1];
        List<Double> marks = new ArrayList<>();
        // Both halves go in, the right side as positive arc lengths. Zero appears only once,
        // because the negative loop stops before index 0.
        for (var i = n - 1; i > 0; i--) marks.add(-p.s[i]);
        for (var i = 0; i < n; i++) marks.add(p.s[i]);
        // Extra marks at 0, a third, two thirds and all of the fade on each side, so the eased
        // depth is sampled where it changes.
        for (var f : new double[] {0., .33, .67, 1})
            for (var side : new int[] {-1, 1})
                marks.add(side * (reachS + f * fade));
        // Sorting and distinct give one monotonic line from the −X rim, over the crown, to the +X
        // rim.
        var fine = marks.stream().sorted().distinct().toList();
        for (var sv : fine) {
            var e = p.at(sv);
            var d = depth.applyAsDouble(sv);
            // Each line entry is {x, r, nx, nr, sv}, with the point pushed inward along its normal
            // by the local depth.
            line.add(new double[] {e[0] - d * e[2], e[1] - d * e[3], e[2], e[3], sv});
        }
        for (var i = 0; i < segments; i++) {
            var f0 = 2 * Math.PI * i / segments;
            var f1 = 2 * Math.PI * (i + 1) / segments;
            // Arc is measured at the tyre's outer radius for every quad, whatever its own radius.
            var arc = (f1 - f0) * out / TILE; // the segment's length, in UV cells
            var v0 = i * arc % 1.;
            // Example: radius 0.3 with 72 segments gives arc ≈ 0.105. At i = 9, v0 ≈ 0.942 would
            // cross the cell edge, so it moves back to ≈ 0.895. This leaves a small seam in the
            // texture instead of wrapping mid-quad.
            if (v0 + arc > 1) v0 = 1 - arc; // keep the segment inside one cell

            for (var j = 0; j + 1 < line.size(); j++) {
                var a = line.get(j);
                var b = line.get(j + 1);
                // quads wholly beyond the fade are sidewall
                var side = Math.abs(a[4]) > reachS + fade && Math.abs(b[4]) > reachS + fade;
                var du = Math.hypot(b[0] - a[0], b[1] - a[1]) / TILE; // this quad's run, in UV cells
                // Based on |sv|, so both halves map the same texture mirrored about the centre
                // line.
                var u0 = Math.abs(a[4]) / TILE % 1.;

                // If the run alone exceeds one cell, u0 becomes 0 and the UV clamp in vertex cuts
                // off the excess.
                if (u0 + du > 1) u0 = Math.max(0, 1 - du); // keep the quad inside one cell

                // tread uses the top right quarter of the texture, sidewall the bottom half
                var uo = side ? 0. : .5;
                var us = side ? 1. : .5;
                var vo = side ? .5 : 0.;
                var vs = .5;
                // Per-vertex normals are the profile normal spun to each edge azimuth, so the
                // floor shades smoothly around.
                var na0 = new double[] {a[2], a[3] * Math.cos(f0), a[3] * Math.sin(f0)};
                var na1 = new double[] {a[2], a[3] * Math.cos(f1), a[3] * Math.sin(f1)};
                var nb0 = new double[] {b[2], b[3] * Math.cos(f0), b[3] * Math.sin(f0)};
                var nb1 = new double[] {b[2], b[3] * Math.cos(f1), b[3] * Math.sin(f1)};
                var q0 = floor.vertex(spin(a[0], a[1], f0), uo + us * u0, vo + vs * v0, na0);
                var q1 = floor.vertex(spin(a[0], a[1], f1), uo + us * u0, vo + vs * (v0 + arc), na1);
                var q2 = floor.vertex(spin(b[0], b[1], f1), uo + us * (u0 + du), vo + vs * (v0 + arc), nb1);
                var q3 = floor.vertex(spin(b[0], b[1], f0), uo + us * (u0 + du), vo + vs * v0, nb0);
                var fm = (f0 + f1) / 2;
                var mx = (a[2] + b[2]) / 2;
                var mr = (a[3] + b[3]) / 2;
                // The facing direction is the mean normal of the two edges at the segment's
                // mid-azimuth.
                floor.quad(q0, q1, q2, q3, new double[] {mx, mr * Math.cos(fm), mr * Math.sin(fm)});
            }
        }

        var blocks = new Part();
        // Every block is repeated once per pitch, and block places it from k onward around the
        // circumference.
        for (var k = 0; k < pitches; k++)
            for (var q : tread.blocks())
                block(blocks, p, q, k, pitches, depth, out);
        return new Part[] {floor, blocks};
    }

    /**
     * Package-level entry point used by of. Exceptions propagate to the caller, where of logs and
     * caches them.
     */
    static MeshModel build(TyreSize size, Tread tread, boolean bike) {
        var g = geometry(size, tread, bike);
        var b = MeshModel.builder().textureSize(TEXTURE, TEXTURE);
        // The floor carries the explicit normals from geometry.
        b.part("tyre_floor", "tyre", MeshLayer.CUTOUT, g[0].v.toArray(float[][]::new), g[0].f.toArray(int[][]::new), g[0].n.toArray(float[][]::new));
        // The tread part has no normals and is handed CreaseSmoothing.of(35.0F). It is skipped
        // when a plain tread produced no faces.
        if (!g[1].f.isEmpty()) b.part("tyre_tread", "tyre", MeshLayer.CUTOUT, g[1].v.toArray(float[][]::new), g[1].f.toArray(int[][]::new),null, CreaseSmoothing.of(35.0F));
        return b.build();
    }


    /**
     * Writes OBJ text with one object per part, named by its face count.
     */
    static String obj(TyreSize size, String tread) {
        var sb = new StringBuilder();
        var base = 1;
        for (var part : geometry(size, Tread.of(tread), tread.equals("moto"))) {
            sb.append("o ").append(part == null ? "" : part.f.size()).append('\n');
            for (var v : part.v) sb.append("v ").append(v[0]).append(' ').append(v[1]).append(' ').append(v[2]).append('\n');
            // v is written as 1 − v, flipping between the texture's top-down V and OBJ's bottom-up
            // V.
            for (var v : part.v) sb.append("vt ").append(v[3]).append(' ').append(1 - v[4]).append('\n');
            for (var f : part.f) {
                sb.append('f');
                // OBJ indices are 1-based and global. base counts every vertex of earlier parts,
                // so a floor with 1000 vertices makes the tread's first vertex 1001.
                for (var i : f) sb.append(' ').append(i + base).append('/').append(i + base);
                sb.append('\n');
            }
            base += part.v.size();
        }
        return sb.toString();
    }

    /** {@code java TyreMeshes <size> <tread> <out.obj>} - writes one built
     * tyre as an OBJ file for inspection.*/
    public static void main(String[] args) throws IOException {
        // args: the size text for TyreSize.parse, the tread name, and the output path.
        Files.writeString(Path.of(args[2]), obj(TyreSize.parse(args[0]), args[1]));
    }

    /**
     * One tread block in pitch {@code k}: its top following the profile and
     * walls down past the groove floor.
     */
    private static void block(Part part, Profile p, double[] q, int k, int pitches, DoubleUnaryOperator depth, double out) {
        // corners: arc length across and azimuth in radians
        double[] cs = new double[4];
        // cs holds arc lengths across the profile, cf azimuths in radians. A corner's around
        // fraction adds to k, so fractions above 1 reach into the next pitch.
        double[] cf = new double[4];
        for (var i = 0; i < 4; i++) {
            cs[i] = q[2 * i] * p.edge;
            cf[i] = 2 * Math.PI * (k + q[2 * i + 1]) / pitches;
        }
        var across = Math.max(Math.abs(cs[1] - cs[0]), Math.abs(cs[2] - cs[3]));
        // The around length uses the tyre's outer radius for the whole block.
        var round = Math.max(Math.abs(cf[3] - cf[0]), Math.abs(cf[2] - cf[1])) * out;
        // blocks reaching over the shoulder get a finer grid across
        var outer = Math.max(Math.max(Math.abs(q[0]), Math.abs(q[2])), Math.max(Math.abs(q[4]), Math.abs(q[6])));
        // A block reaching past 0.9 of the tread edge gets 12 mm cells instead of 30 mm, so its
        // top follows the shoulder curve. Example: a 0.049 m run gives ceil(4.08) = 5 cells.
        var na = Math.max(1, (int) Math.ceil(across / (outer > 0.9 ? 0.012 : 0.03)));
        // Roughly 4 cm per cell around. Example: a 0.045 m pitch gives ceil(1.125) = 2.
        var nt = Math.max(1, (int) Math.ceil(round / 0.04));
        // a trailing 1 leaves out the walls along the circumference
        var ring = q.length > 8 && q[8] == 1;
        var top = new double[na + 1][nt + 1][];
        // Grid index i runs across (u) and j runs around (v). Corners 0 and 1 are the v = 0 side;
        // corners 3 and 2 are the v = 1 side.
        var idx = new int[na + 1][nt + 1];
        double sMin = Math.min(Math.min(cs[0], cs[1]), Math.min(cs[2], cs[3]));
        double fMin = Math.min(Math.min(cf[0], cf[1]), Math.min(cf[2], cf[3]));
        // The grid is (na + 1) × (nt + 1) points. Each top entry is {x, r, nx, nr, sv, fv}, and
        // the top lies on the uncut profile.
        for (var i = 0; i <= na; i++)
            for (var j = 0; j <= nt; j++) {
                var u = (double) i / na;
                var v = (double) j / nt;
                // bilinear between the four corners
                var sv = (cs[0] * (1 - u) + cs[1] * u) * (1 - v) + (cs[3] * (1 - u) + cs[2] * u) * v;
                var fv = (cf[0] * (1 - u) + cf[1] * u) * (1 - v) + (cf[3] * (1 - u) + cf[2] * u) * v;
                var e = p.at(sv);
                top[i][j] = new double[] {e[0], e[1], e[2], e[3], sv, fv};
                // UVs are measured from the block's lowest corner at half scale, then clamped by
                // vertex.
                idx[i][j] = part.vertex(spin(e[0], e[1], fv), 0.5 * (sv - sMin) / TILE, 0.5 * (fv - fMin) * out / TILE, null);
            }
        // the top, facing out along the profile normal
        for (var i = 0; i < na; i++)
            for (var j = 0; j < nt; j++) {
                var c = top[i][j];
                var fm = c[5];
                // Each quad faces along the normal at its first corner.
                part.quad(idx[i][j], idx[i + 1][j], idx[i + 1][j + 1], idx[i][j + 1], new double[] {c[2], c[3] * Math.cos(fm), c[3] * Math.sin(fm)});
            }
        // the boundary of the top, in order around it
        List<List<double[]>> edges = new ArrayList<>();
        List<double[]> e0 = new ArrayList<>();
        List<double[]> e1 = new ArrayList<>();
        List<double[]> e2 = new ArrayList<>();
        List<double[]> e3 = new ArrayList<>();
        // e0 runs across at v = 0, e1 around at u = 1, e2 back across at v = 1, and e3 back at u =
        // 0, giving one closed loop.
        for (var i = 0; i <= na; i++) e0.add(top[i][0]);
        for (var j = 0; j <= nt; j++) e1.add(top[na][j]);
        for (var i = na; i >= 0; i--) e2.add(top[i][nt]);
        for (var j = nt; j >= 0; j--) e3.add(top[0][j]);
        // Ring blocks drop the two across edges at their ends, where they meet the neighbouring
        // block or pitch.
        if (!ring) edges.add(e0);
        edges.add(e1);
        if (!ring) edges.add(e2);
        edges.add(e3);
        // a point inside the block, half the groove depth down; walls face away from it
        var mid = top[na / 2][nt / 2];
        // The reference point is pushed half the local depth inward along the mid normal, so it
        // lies inside the block's volume.
        var centre = spin(mid[0] - 0.5 * depth.applyAsDouble(mid[4]) * mid[2], mid[1] - 0.5 * depth.applyAsDouble(mid[4]) * mid[3], mid[5]);

        // walls from each boundary edge down to just below the groove floor
        var run = 0.;
        for (var edge : edges)
            for (var e = 0; e + 1 < edge.size(); e++) {
                var a = edge.get(e);
                var b = edge.get(e + 1);
                // 1.5 mm past the groove floor, so walls overlap the floor with no visible gap.
                var da = depth.applyAsDouble(a[4]) + 1.5e-3;
                var db = depth.applyAsDouble(b[4]) + 1.5e-3;
                var at = spin(a[0], a[1], a[5]);
                var bt = spin(b[0], b[1], b[5]);
                var ab = spin(a[0] - da * a[2], a[1] - da * a[3], a[5]);
                var bb = spin(b[0] - db * b[2], b[1] - db * b[3], b[5]);
                var len = Math.sqrt(sq(bt[0] - at[0]) + sq(bt[1] - at[1]) + sq(bt[2] - at[2]));
                // Skips coincident boundary points, for example where two corners share a
                // position.
                if (len < 1e-6) continue;
                // walls map into the top right quarter, continuing along the boundary
                var u0 = 0.5 + 0.5 * Math.min(0.9, (run % TILE) / TILE);
                var u1 = Math.min(1, u0 + 0.5 * len / TILE);
                run += len;
                var vt = 0.;
                // Example: depth 0.007 + 0.0015 over 0.25 gives 0.034, so vb = 0.017. vb never
                // exceeds 0.1.
                var vb = 0.5 * Math.min(0.2, Math.max(da, db) / TILE);
                var i0 = part.vertex(at, u0, vt, null);
                var i1 = part.vertex(bt, u1, vt, null);
                var i2 = part.vertex(bb, u1, vb, null);
                var i3 = part.vertex(ab, u0, vb, null);
                // The facing direction runs from the inner point to the top edge's midpoint, so
                // each wall faces away from the block.
                var m = new double[] { (at[0] + bt[0]) / 2 - centre[0], (at[1] + bt[1]) / 2 - centre[1], (at[2] + bt[2]) / 2 - centre[2] };
                part.quad(i0, i1, i2, i3, m);
            }
    }

    /**
     * Squares its argument, for the edge lengths in block.
     */
    private static double sq(double v) { return v * v; }
}
