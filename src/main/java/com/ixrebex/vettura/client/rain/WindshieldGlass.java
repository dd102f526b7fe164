/*
 * Holds the windshield's constants, its sideways curvature profile, and the Wiper record, which
 * maps between glass (u, s) coordinates and each wiper's turning frame. TruckGlass builds the
 * windshield pane and its wiper film tables from these values.
 */
package com.ixrebex.vettura.client.rain;

/**
 * The windshield's geometry: its plane in the model, its curved edges and its wipers.
 */
final class WindshieldGlass {

    /**
     * (UP_X, UP_Y) and (OUT_X, OUT_Y) are perpendicular unit vectors: 0.80658 squared plus
     * 0.591125 squared is 1 to five places.
     */
    static final double UP_X = -0.591125, UP_Y = 0.80658, OUT_X = 0.80658, OUT_Y = 0.591125;
    static final double WS0 = 0.955, BELT = 1.07;
    static final double S0 = 0.03099506558555878, S1 = 0.861662823278534;
    static final double CORNER = 0.07;
    static final double OFF = 0.0015;
    static final Wiper[] WIPERS = {
            new Wiper(-0.47, -0.02134, 0.06473, 0.49, 0.49, 105),
            new Wiper(0.03, -0.02134, 0.06473, 0.465, 0.45, 92) };

    private WindshieldGlass() {
    }

    /**
     * How far the glass curves away from its plane at u: zero across the middle, rising
     * smoothly towards both sides.
     */
    static double bend(double u) {
        // The bend is zero for |u| <= 0.42 and at its full value for |u| >= 0.74. Example: u =
        // 0.58 gives t = 0.5, smoothstep 0.5, and 0.022 * 0.5^1.6, about 0.0073.
        double t = Math.max(0, Math.min(1.0, (Math.abs(u) - 0.42) / 0.32));
        if (t == 0) {
            return 0;
        }
        // Smoothstep has zero slope at both ends, so the curve meets the flat middle without a
        // crease.
        var m = t * t * (3 - 2 * t);
        return 0.022 * Math.pow(m, 1.6);
    }

    /**
     * A wiper pivoting at (pu, ps). Its blade lies rs off the arm line, centred arm along
     * it and len long; park is the rest direction, sense the direction of the sweep.
     */
    record Wiper(double pu, double ps, double rs, double arm, double len, double sweep, double park, double sense) {
        Wiper(double pu, double ps, double rs, double arm, double len, double sweep) {
            // With the defaults park 0 and sense 1, the wiper frame is the glass frame moved to
            // the pivot.
            this(pu, ps, rs, arm, len, sweep, 0, 1);
        }

        /** An offset from the pivot, turned into the wiper's own frame. */
        void local(double du, double ds, double[] out) {
            double c = Math.cos(park);
            double sn = Math.sin(park);
            // This rotates by -park and then flips the second axis by sense, so a point on the
            // resting arm line lands on the positive first axis.
            out[0] = du * c + ds * sn;
            out[1] = sense * (ds * c - du * sn);
        }

        /** The arm's direction after turning by a from rest. */
        void dir(double a, double[] out) {
            double b = park + sense * a;
            out[0] = Math.cos(b);
            out[1] = Math.sin(b);
        }

        /**
         * The angle, in the wiper's frame, of a point at distance rho from the pivot while
         * the blade is at rest; NaN when the blade never passes that distance.
         */
        double restAngle(double rho, double margin) {
            double r2 = rho * rho - rs * rs;
            if (r2 <= 0) {
                return Double.NaN;
            }
            // along is the point's position along the arm, measured from the blade's centre. For
            // the first wiper (arm 0.49, len 0.49), along runs from -0.245 to 0.245, so rho runs
            // from about 0.253 to 0.738.
            double along = Math.sqrt(r2) - arm;
            if (!(along < -len / 2 - margin) && !(along > len / 2 + margin)) {
                // At rest the blade sits rs to the side of the arm line, so its point at this
                // radius lies at angle atan2(rs, distance along the arm).
                return Math.atan2(rs, Math.sqrt(r2));
            }
            return Double.NaN;
        }

        /** The point at fraction t along the blade, turned by a, on the glass. */
        void blade(double t, double a, double[] out) {
            double z = arm + t * len;
            double c = Math.cos(a);
            double sn = Math.sin(a);
            // Rotating (z, rs) by a, applying sense, and then rotating by park undoes local(), so
            // local() of this point minus the pivot gives back (z, rs) turned by a.
            double x = -rs * sn + z * c;
            double y = sense * (rs * c + z * sn);
            double pc = Math.cos(park);
            double psn = Math.sin(park);
            out[0] = pu + x * pc - y * psn;
            out[1] = ps + x * psn + y * pc;
        }
    }
}
