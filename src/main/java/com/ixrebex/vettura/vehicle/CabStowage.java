/*
 * Holds fixed cab data: compartment bit flags, a weighted table of places a key can be left, pivot
 * points and swing amounts for moving parts, reach boxes for the compartments and the ignition,
 * and a ray test against the steering wheel. KeySpot ties each spot to the compartment that holds
 * it and to an optional reach box. Its random pick draws by weight. The reach boxes and wheelHit
 * are package-visible and work in VehicleLayout's coordinates; wheelHit remaps the layout's wheel
 * and column values into the ray's frame.
 */
package com.ixrebex.vettura.vehicle;

import net.minecraft.util.RandomSource;

import org.jetbrains.annotations.Nullable;

/**
 * Stowage in the cab: the visors, the glove box and the ashtray, the spots where the key may be
 * left, and the pivots and reach boxes of the dash controls and the steering wheel.
 */
public final class CabStowage {

    private CabStowage() {}

    public enum Compartment {
        VISOR_L, VISOR_R, GLOVEBOX, ASHTRAY;
        /**
         * Each compartment gets a distinct single bit (VISOR_L 1, VISOR_R 2, GLOVEBOX 4, ASHTRAY
         * 8), so a set of compartments fits in one int. Reordering the constants changes their
         * bits.
         */
        public int bit() { return 1 << ordinal(); }
    }

    /**
     * Where the key is left: a weight for random picks, the compartment it sits in, its position
     * and yaw in the cab, and an optional reach box.
     */
    public enum KeySpot {
        /**
         * The weights sum to 100, so in random each weight reads as a percentage chance. Ordinals
         * are looked up through of, so reordering these constants remaps stored values.
         */
        ELSEWHERE(70, null, null, 0, null),
        IGNITION(3, null, null, 0, null),
        SEAT(4, null, new double[] {0.18, 0.838, -0.05}, 25, new VehicleLayout.Box(-0.02, 0.10, 0.13, 0.25, 0.80, 0.88)),
        GLOVEBOX(8, Compartment.GLOVEBOX, new double[] {0.45, 0.848, -0.70}, -20, null),
        ASHTRAY(4, Compartment.ASHTRAY, new double[] {0, 0.808, -0.62}, 35, null),
        VISOR_L(9, Compartment.VISOR_L, new double[] {-0.40, 1.784, -0.29}, 0, null),
        VISOR_R(2, Compartment.VISOR_R, new double[] {0.40, 1.784, -0.29}, 180, null);

        public final int weight;
        /** The compartment that holds the key here, or null. */
        @Nullable public final Compartment in;
        /** Where the key lies in the cab, or null. */
        @Nullable public final double[] at;
        public final float yaw;
        /** Reach box for taking the key from this spot, or null. */
        @Nullable final VehicleLayout.Box box;

        KeySpot(int weight, @Nullable Compartment in, @Nullable double[] at, float yaw,
                @Nullable VehicleLayout.Box box) {
            this.weight = weight;
            this.in = in;
            this.at = at;
            this.yaw = yaw;
            this.box = box;
        }

        public static KeySpot of(int ordinal) {
            KeySpot[] all = values();
            // Any out-of-range ordinal falls back to ELSEWHERE instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : ELSEWHERE;
        }

        /** The spot with the given name, ignoring case, or null if there is none. */
        public static KeySpot byName(String name) {
            // A null name matches nothing, because equalsIgnoreCase returns false for null.
            for (KeySpot s : values()) if (s.name().equalsIgnoreCase(name)) return s;
            return null;
        }

        /** A spot picked at random by weight. */
        public static KeySpot random(net.minecraft.util.RandomSource random) {
            int total = 0;
            for (KeySpot s : values()) total += s.weight;
            int n = random.nextInt(total);
            // n is uniform in 0 to total−1, and each spot's weight is subtracted in order until n
            // goes negative. For n = 72, ELSEWHERE leaves 2 and IGNITION leaves −1, so IGNITION is
            // chosen.
            for (KeySpot s : values()) if ((n -= s.weight) < 0) return s;
            return ELSEWHERE;
        }
    }

    // --- Pivots and angles ---

    /** Pivot of the key in the ignition. */
    public static final float[] KEY_PIVOT = {-0.17f, 0.975f, -0.5725f};
    public static final float KEY_ON = -60f;
    public static final float KEY_START = -90f;
    /** Roll and yaw of a key lying flat. */
    public static final float KEY_FLAT_ROLL = -90f;
    public static final float KEY_FLAT_YAW = 90f;

    public static final float[] VISOR_L_PIVOT = {-0.72f, 1.772f, -0.36f};
    public static final float[] VISOR_R_PIVOT = {0.72f, 1.772f, -0.36f};
    public static final float[] GLOVEBOX_PIVOT = {0.41f, 0.835f, -0.577f};
    public static final float[] ASHTRAY_PIVOT = {0f, 0.810f, -0.5775f};

    /** Opening angles of the visors and the glove box. */
    public static final float VISOR_OPEN = 80f;
    public static final float GLOVEBOX_OPEN = 75f;

    /** How far the ashtray slides out. */
    public static final float ASHTRAY_OUT = 0.07f;

    /** How far the stalk turns. */
    public static final float STALK_TURN = 12f;
    /** Knob angle when switched on. */
    public static final float KNOB_ON = 80f;

    /** Pivots of the stalk and the knob. */
    public static final float[] STALK_PIVOT = {-0.41f, 1.079601f, -0.489101f};
    public static final float[] KNOB_PIVOT = {-0.54f, 1.055601f, -0.439101f};
    /** Axis the knob turns about. */
    public static final float[] KNOB_AXIS = {-0.96f, -0.144f, 0.24f};

    // --- Reach boxes ---

    /** Reach box of a compartment. */
    static VehicleLayout.Box box(Compartment c) {
        // Each call builds a fresh box. The switch expression has no default, so a compartment
        // added without a case fails to compile.
        return switch (c) {
            case VISOR_L -> new VehicleLayout.Box(0.20, 0.40, -0.71, -0.11, 1.60, 1.80);
            case VISOR_R -> new VehicleLayout.Box(0.20, 0.40, 0.11, 0.71, 1.60, 1.80);
            case GLOVEBOX -> new VehicleLayout.Box(0.44, 0.62, 0.20, 0.62, 0.80, 0.96);
            case ASHTRAY -> new VehicleLayout.Box(0.49, 0.60, -0.09, 0.09, 0.79, 0.83);
        };
    }

    /** Reach box of the ignition. */
    static final VehicleLayout.Box IGNITION_BOX = new VehicleLayout.Box(0.49, 0.585, -0.21, -0.13, 0.935, 1.015);

    // --- The steering wheel ---

    /** Extent of the hub pad and of the spokes, relative to the hub. */
    private static final double PAD_SIDE = 0.105;
    private static final double PAD_DOWN = -0.085;
    private static final double PAD_UP = 0.05;
    private static final double SPOKE = 0.026;
    private static final double SPOKE_UP = -0.033;

    /** Distance along the ray to the wheel's rim, pad or spokes, or -1 if it misses. */
    static double wheelHit(VehicleLayout layout, double[] o, double[] d, double max) {
        // Remaps the layout's wheel centre and column direction into the ray's frame. axis has no
        // middle component, and up is perpendicular to it, since their dot product is
        // columnZ·columnY − columnY·columnZ = 0.
        double[] hub = {-layout.wheelZ, layout.wheelX, layout.wheelY};
        double[] axis = {-layout.columnZ, 0, layout.columnY};
        double[] up = {-layout.columnY, 0, -layout.columnZ};

        double dn = d[0] * axis[0] + d[2] * axis[2];
        // A ray nearly parallel to the wheel plane is treated as a miss rather than dividing by
        // almost zero.
        if (Math.abs(dn) < 1e-6) return -1;
        // t solves (o + d·t − hub)·axis = 0, the ray parameter where it crosses the wheel plane. A
        // crossing behind the origin or beyond max is a miss.
        double t = ((hub[0] - o[0]) * axis[0] + (hub[2] - o[2]) * axis[2]) / dn;
        if (t < 0 || t > max) return -1;

        // p is the crossing point relative to the hub. across is its sideways offset, and high is
        // its offset along up within the wheel plane.
        double[] p = {o[0] + d[0] * t - hub[0], o[1] + d[1] * t - hub[1], o[2] + d[2] * t - hub[2]};
        double across = p[1];
        double high = p[0] * up[0] + p[2] * up[2];
        double r = Math.hypot(across, high);

        // The rim is a ring 0.025 either side of layout.rim; for a rim of 0.2, radii from 0.175 to
        // 0.225 hit.
        boolean rim = Math.abs(r - layout.rim) <= 0.025;
        // The pad reaches 0.105 to either side, and from 0.085 below to 0.05 above the hub.
        boolean pad = Math.abs(across) <= PAD_SIDE && high >= PAD_DOWN && high <= PAD_UP;
        boolean spoke = Math.abs(across) <= layout.rim && Math.abs(high - SPOKE_UP) <= SPOKE;
        return rim || pad || spoke ? t : -1;
    }
}
