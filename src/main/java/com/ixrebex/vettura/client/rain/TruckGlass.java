/*
 * Defines the truck's four glass panes in model coordinates and moves the hinged or sliding ones
 * with the truck's state. Each Pane is a quad in its own (u, s) plane, with left and right bounds
 * linear in s and corners rounded by a radius; inside() gives a signed distance to that outline,
 * optionally limited by a sampled grid. The static block builds the panes, sets the door pivots
 * and damage slots, and calls finish() on each, which counts the area and builds per-wiper tables
 * of the blade angle that sweeps each film cell. turn() and slid() give one pane's rotation or
 * offset at a partial tick.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleDamage;
import com.ixrebex.vettura.vehicle.VehicleLayout;

import java.util.Arrays;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The truck's glass panes in model coordinates, and how hinged and sliding ones move.
 */
final class TruckGlass {

    static final int MAX_PANES = 8;

    /** The right door's hinge point in model coordinates; the left one mirrors it in x. */
    static final float HINGE_X = 0.825f, HINGE_Y = 0.800f, HINGE_Z = -0.916f;

    static final Pane WINDSHIELD;
    static final Pane REAR;
    static final Pane LEFT;
    static final Pane RIGHT;
    static final Pane[] PANES;
    /** The windshield's values, kept as a reference. */
    static final double REF_AREA;
    static final double REF_GRAVITY;
    static final double REF_FACING_UP;

    static {
        // Windshield axes: u is model x, s runs up the glass along (0, UP_Y, -UP_X), and the
        // normal is (0, OUT_Y, -OUT_X).
        double uy = WindshieldGlass.UP_Y;
        double ux = WindshieldGlass.UP_X;
        double oy = WindshieldGlass.OUT_Y;
        double ox = WindshieldGlass.OUT_X;
        // bL = lean and bR = -lean narrow the u range as s rises: lean is about 0.0604, so at s =
        // S1 (about 0.862) u spans about -0.721 to 0.721 instead of -0.773 to 0.773.
        double lean = 0.055 * uy / 0.735;
        WINDSHIELD = new Pane("windshield", Hinge.NONE, -0.773, lean, 0.773, -lean,
                WindshieldGlass.S0, WindshieldGlass.S1, WindshieldGlass.CORNER,
                new double[]{ 0, WindshieldGlass.BELT, -WindshieldGlass.WS0 }, new double[]{ 1, 0, 0 },
                new double[]{ 0, uy, -ux }, new double[]{ 0, oy, -ox }, WindshieldGlass.WIPERS,
                0, 1, 0.4666666666666666, 1);
        // The bend depends on u only, so the windshield curves the same way at every height.
        WINDSHIELD.bend = (u, s) -> WindshieldGlass.bend(u);

        double rb = 0.045454545454545456;
        // The rear pane's axisU is -x, so its u runs opposite to the windshield's.
        REAR = new Pane("rear", Hinge.NONE, -(0.585 + 0.075 * rb), rb, 0.585 + 0.075 * rb, -rb,
                0.075, 0.625, 0.07,
                new double[]{ 0, 1.07, 0.296 }, new double[]{ -1, 0, 0 }, new double[]{ 0, 1, 0 },
                new double[]{ 0, 0, 1 }, new WindshieldGlass.Wiper[0], 0, 0, 0, 0);

        // The side glass leans inward; its s axis is tilted by this slope.
        double k = Math.hypot(1.0, 0.07482993197278912);
        // sy and sz are divided by k, so axisS (-sz, sy, 0) and axisN (sy, sz, 0) are
        // perpendicular unit vectors. s0 and s1 are multiplied by k, so their vertical components
        // are 0.01*k*sy = 0.01 and 0.683 as before.
        double sy = 1 / k;
        double sz = 0.07482993197278912 / k;
        double front = 0.732877 / k;
        // Right pane: u runs along model z from -0.885 + front*s to 0.15.
        RIGHT = new Pane("right", Hinge.DOOR_R, -0.885, front, 0.15, 0, 0.01 * k, 0.683 * k, 0.03,
                new double[]{ 0.819, 1.07, 0 }, new double[]{ 0, 0, 1 }, new double[]{ -sz, sy, 0 },
                new double[]{ sy, sz, 0 }, new WindshieldGlass.Wiper[0], 1, 0.12, 0, 0.8);
        // LEFT mirrors RIGHT: its axisU is -z and its bounds are the right pane's with u negated,
        // so both panes cover the same z range at every s.
        LEFT = new Pane("left", Hinge.DOOR_L, -0.15, 0, 0.885, -front, 0.01 * k, 0.683 * k, 0.03,
                new double[]{ -0.819, 1.07, 0 }, new double[]{ 0, 0, -1 }, new double[]{ sz, sy, 0 },
                new double[]{ -sy, sz, 0 }, new WindshieldGlass.Wiper[0], -1, 0.12, 0, 0.8);
        // Only the door panes get a pivot, so turn() and slid() always return no movement for the
        // windshield and the rear glass.
        RIGHT.pivot = new float[]{ HINGE_X, HINGE_Y, HINGE_Z };
        LEFT.pivot = new float[]{ -HINGE_X, HINGE_Y, HINGE_Z };

        WINDSHIELD.damage = VehicleDamage.Pane.FRONT;
        REAR.damage = VehicleDamage.Pane.REAR;
        LEFT.damage = VehicleDamage.Pane.LEFT;
        RIGHT.damage = VehicleDamage.Pane.RIGHT;

        // finish() must run before the REF_ values are read, because area is set only there.
        PANES = new Pane[]{ WINDSHIELD, REAR, LEFT, RIGHT };
        for (Pane p : PANES) {
            p.finish();
        }
        REF_AREA = WINDSHIELD.area;
        REF_GRAVITY = WINDSHIELD.gravity;
        REF_FACING_UP = WINDSHIELD.facingUp();
    }

    enum Hinge { NONE, DOOR_L, DOOR_R, PART }

    /** Offset of a curved pane's surface from its flat plane. */
    interface Bend {
        /** Offset of the surface at (u, s). */
        double at(double u, double s);
    }

    /**
     * One glass pane: a rounded quad in its own (u, s) plane, placed in the model by
     * its origin o and its axes.
     */
    static final class Pane {
        final String name;
        /** NONE for fixed glass. */
        final Hinge hinge;

        /** Bounds as affines of s: u runs from aL+bL*s to aR+bR*s. */
        final double aL, bL, aR, bR, s0, s1, corner;
        final double[] o, axisU, axisS, axisN;
        /** The wipers that sweep this pane. */
        final WindshieldGlass.Wiper[] wipers;
        final double windU, windS, spread;
        final double windK;
        final double uMin, uMax, gravity;
        double area;
        /** Hinge point in model coordinates, or null when the pane does not move. */
        float[] pivot;
        /**
         * Index into the layout's openings for PART panes; -1 or any index out of range makes
         * turn() and slid() return no movement.
         */
        int opening = -1;

        /** The damage slot this pane belongs to, or null. */
        VehicleDamage.Pane damage;
        /** Non-null where the surface is curved. */
        Bend bend;
        /** Direction along which the bend displaces the surface. */
        double[] bendAxis = { 0, 0, 1 };
        double slack;
        boolean cut;
        double[][] packViews;

        /** The (u, s) rectangle the wiper film grid covers. */
        double fu0 = -0.8;
        double fs0 = 0;
        double fu1 = 0.8;
        double fs1 = 0.88;

        /**
         * An sdfW by sdfH grid of cells of size sdfCell, starting at (sdfU0, sdfS0) in (u, s).
         * While it is null, inside() uses only the rounded quad.
         */
        float[] sdf;
        double sdfU0, sdfS0, sdfCell;
        int sdfW, sdfH;

        /**
         * Per wiper, the blade angle from rest at which it passes each film cell, sorted,
         * with the matching cell indices.
         */
        float[][] filmTurn;
        int[][] filmCell;

        /**
         * The shrunk quad's vertices, edge vectors, and the reciprocals of each edge's length and
         * squared length, cached by the constructor for inside().
         */
        private final double[] qu = new double[4];
        private final double[] qs = new double[4];
        private final double[] eu = new double[4], es = new double[4], inv = new double[4], inv2 = new double[4];

        Pane(String name, Hinge hinge, double aL, double bL, double aR, double bR,
             double s0, double s1, double corner,
             double[] o, double[] axisU, double[] axisS, double[] axisN,
             WindshieldGlass.Wiper[] wipers, double windU, double windS, double spread, double windK) {
            this.name = name;
            this.hinge = hinge;
            this.aL = aL;
            this.bL = bL;
            this.aR = aR;
            this.bR = bR;
            this.s0 = s0;
            this.s1 = s1;
            this.corner = corner;
            this.o = o;
            this.axisU = axisU;
            this.axisS = axisS;
            this.axisN = axisN;
            this.wipers = wipers;
            this.windU = windU;
            this.windS = windS;
            this.spread = spread;
            this.windK = windK;

            // Exact: u is affine in s on every edge, so the extremes are on the vertices.
            uMin = Math.min(aL + bL * s0, aL + bL * s1);
            uMax = Math.max(aR + bR * s0, aR + bR * s1);
            // gravity is the upward component of the s axis: 1 when s points straight up, 0 when s
            // is horizontal.
            gravity = axisS[1];

            // The quad, pulled in by its own corner radius: inside() adds the radius
            // back, which rounds the corners by exactly that much.
            double r = corner, lo = s0 + r, hi = s1 - r;
            // Moving an edge u = a + b*s inward along u by r*sqrt(1 + b*b) moves it by r along its
            // normal; with b = 0 the shift is exactly r.
            double la = aL + r * Math.sqrt(1 + bL * bL), ra = aR - r * Math.sqrt(1 + bR * bR);
            // The vertex order (left, lo), (right, lo), (right, hi), (left, hi) winds the edges so
            // the inside lies on each edge's negative side, as inside() expects.
            double[] cu = { la + bL * lo, ra + bR * lo, ra + bR * hi, la + bL * hi };
            double[] cs = { lo, lo, hi, hi };
            for (int i = 0; i < 4; i++) {
                // The & 3 wraps the successor of vertex 3 back to 0.
                int j = (i + 1) & 3;
                qu[i] = cu[i];
                qs[i] = cs[i];
                eu[i] = cu[j] - cu[i];
                es[i] = cs[j] - cs[i];
                double len = Math.hypot(eu[i], es[i]);
                inv[i] = 1 / len;
                inv2[i] = 1 / (len * len);
            }
        }

        /** Computes the pane's area and the wiper film tables. */
        void finish() {
            // Area, counted on a 2mm grid.
            int n = 0;
            // Each cell is sampled at its centre and counts for 0.002 * 0.002 = 4e-6 square units,
            // so a pane covering 250000 cells has area 1.
            for (double s = s0; s < s1; s += 0.002) {
                for (double u = uMin; u < uMax; u += 0.002) {
                    if (inside(u + 0.001, s + 0.001) > 0) {
                        n++;
                    }
                }
            }
            area = n * 4e-6;

            filmTurn = new float[wipers.length][];
            filmCell = new int[wipers.length][];
            double[] l = new double[2];
            for (int w = 0; w < wipers.length; w++) {
                WindshieldGlass.Wiper wp = wipers[w];
                // A 192 x 112 grid over the film rectangle; NaN where the blade never reaches.
                float[] turn = new float[192 * 112];
                for (int fs = 0; fs < 112; fs++) {
                    for (int fu = 0; fu < 192; fu++) {
                        // Cell centres: with the default film bounds, each cell spans 1.6 / 192,
                        // about 0.0083, in u.
                        double uu = fu0 + (fu + 0.5) * (fu1 - fu0) / 192;
                        double ss = fs0 + (fs + 0.5) * (fs1 - fs0) / 112;
                        wp.local(uu - wp.pu(), ss - wp.ps(), l);
                        // Only the distance from the pivot decides whether the blade reaches a
                        // cell; margin 0 uses the blade's exact length.
                        double rest = wp.restAngle(Math.hypot(l[0], l[1]), 0);
                        // The value is the cell's angle in the wiper frame minus the blade's rest
                        // angle at that distance, which is the turn from rest needed to reach the
                        // cell.
                        turn[fs * 192 + fu] = Double.isNaN(rest) ? Float.NaN : (float) (Math.atan2(l[1], l[0]) - rest);
                    }
                }
                Integer[] order = new Integer[turn.length];
                int k = 0;
                for (int c = 0; c < turn.length; c++) {
                    if (!Float.isNaN(turn[c])) {
                        order[k++] = c;
                    }
                }
                // NaN cells were left out because they have no order. After sorting by angle, the
                // cells passed between any two blade angles form one contiguous run of filmTurn
                // and filmCell.
                Arrays.sort(order, 0, k, (a, b) -> Float.compare(turn[a], turn[b]));
                filmTurn[w] = new float[k];
                filmCell[w] = new int[k];
                for (int i = 0; i < k; i++) {
                    // A cell index c is row c / 192 in s and column c % 192 in u.
                    filmCell[w][i] = order[i];
                    filmTurn[w][i] = turn[order[i]];
                }
            }
        }

        double uMid() {
            return 0.5 * (uMin + uMax);
        }

        double sMid() {
            return 0.5 * (s0 + s1);
        }

        double facingForward() {
            return -axisN[2];
        }

        double facingUp() {
            return axisN[1];
        }

        /**
         * Signed distance to the pane's rounded outline, positive inside; further limited
         * by the glass SDF when one is loaded.
         */
        double inside(double u, double s) {
            double out = -Double.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                // Each term is the signed distance to one edge line, positive on the outer side;
                // the largest term is negative exactly when the point is inside the shrunk quad.
                out = Math.max(out, ((u - qu[i]) * es[i] - (s - qs[i]) * eu[i]) * inv[i]);
            }
            double quad;
            if (out <= 0) {
                // Inside, the result is the corner radius plus the depth: corner 0.07 and depth
                // 0.1 give 0.17.
                quad = corner - out;
            } else {
                // Outside the inner quad: distance to its nearest edge.
                double near = Double.MAX_VALUE;
                for (int i = 0; i < 4; i++) {
                    double wu = u - qu[i];
                    double ws = s - qs[i];
                    // t is the projection onto edge i clamped to [0, 1], so the nearest point
                    // stays on the segment and the distance rounds around the vertices.
                    double t = Math.max(0, Math.min(1, (wu * eu[i] + ws * es[i]) * inv2[i]));
                    double nu = wu - eu[i] * t;
                    double ns = ws - es[i] * t;
                    near = Math.min(near, nu * nu + ns * ns);
                }
                // Points within corner of the shrunk quad stay positive, which rounds the outline
                // by exactly that radius.
                quad = corner - Math.sqrt(near);
            }
            // The SDF is consulted only where the rounded quad is not already outside and not NaN,
            // and it can only lower the value.
            return sdf != null && !(quad < 0) ? Math.min(quad, glass(u, s)) : quad;
        }

        /** Bilinear sample of the SDF. */
        private double glass(double u, double s) {
            // The -0.5 places sample i at the cell centre sdfU0 + (i + 0.5)*sdfCell.
            double x = (u - sdfU0) / sdfCell - 0.5;
            double y = (s - sdfS0) / sdfCell - 0.5;
            int x0 = (int) Math.floor(x);
            int y0 = (int) Math.floor(y);
            double fx = x - x0;
            double fy = y - y0;
            return (1 - fy) * ((1 - fx) * cell(x0, y0) + fx * cell(x0 + 1, y0))
                    + fy * ((1 - fx) * cell(x0, y0 + 1) + fx * cell(x0 + 1, y0 + 1));
        }

        /** One SDF cell, clamped to the grid. */
        private float cell(int x, int y) {
            // Indices are clamped, so points beyond the grid reuse the edge values.
            return sdf[Math.max(0, Math.min(sdfH - 1, y)) * sdfW + Math.max(0, Math.min(sdfW - 1, x))];
        }

        double bendAt(double u, double s) {
            return bend == null ? 0 : bend.at(u, s);
        }

        /** Model-space point at (u, s), off along the normal, written into out at index at. */
        void model(double u, double s, double off, float[] out, int at) {
            double b = bendAt(u, s);
            for (int i = 0; i < 3; i++) {
                // The bend is added along bendAxis, which defaults to model z.
                out[at + i] = (float) (o[i] + u * axisU[i] + s * axisS[i] + off * axisN[i] + b * bendAxis[i]);
            }
        }
    }

    /**
     * Rotation of a hinged pane at this partial tick, written into {@code into}; returns
     * the angle in degrees, or 0 for panes that do not turn.
     */
    static float turn(Pane seg, PickupTruckEntity t, float pt, Quaternionf into) {
        // Reset first so that every early return leaves an identity rotation.
        into.identity();
        if (seg.pivot == null) {
            return 0;
        }
        float deg;
        float ax, ay, az;
        switch (seg.hinge) {
            case DOOR_L, DOOR_R -> {
                boolean right = seg.hinge == Hinge.DOOR_R;
                // The left door's angle is negated, so it turns the opposite way to the right door
                // about its axis.
                deg = right ? t.doorAngle(true, pt) : -t.doorAngle(false, pt);
                float[] a = t.layout().doorAxis(right);
                ax = a[0];
                ay = a[1];
                az = a[2];
            }
            case PART -> {
                List<VehicleLayout.Opening> open = t.layout().openings;
                // Sliding openings are left to slid(), which accepts exactly the openings this
                // check rejects.
                if (seg.opening < 0 || seg.opening >= open.size() || open.get(seg.opening).slides()) {
                    return 0;
                }
                deg = t.partAngle(seg.opening, pt);
                double[] a = open.get(seg.opening).axis();
                ax = (float) a[0];
                ay = (float) a[1];
                az = (float) a[2];
            }
            default -> {
                return 0;
            }
        }
        // A closed panel stays EXACTLY as authored.
        if (deg != 0) {
            into.rotationAxis((float) Math.toRadians(deg), ax, ay, az);
        }
        return deg;
    }

    /** Offset of a sliding pane at this partial tick, written into {@code into}. */
    static Vector3f slid(Pane seg, PickupTruckEntity t, float pt, Vector3f into) {
        into.zero();
        // Only PART panes with a pivot can slide; doors and fixed glass get a zero offset.
        if (seg.pivot == null || seg.hinge != Hinge.PART) {
            return into;
        }
        List<VehicleLayout.Opening> open = t.layout().openings;
        if (seg.opening < 0 || seg.opening >= open.size() || !open.get(seg.opening).slides()) {
            return into;
        }
        // The opening's own offset() maps its current angle from partAngle to a displacement.
        double[] m = open.get(seg.opening).offset(t.partAngle(seg.opening, pt));
        return into.set((float) m[0], (float) m[1], (float) m[2]);
    }

    private TruckGlass() {
    }
}
