/*
 * Computes where each glass pane goes in a 2048x3072 texture atlas, placing every pane once in
 * each of two row slots. Layout's constructor fills slot 0 first, then slot 1, whose search starts
 * from half of slot 0's result. Each pack call tries ever lower densities until fits places every
 * pane. Layouts are cached per pane array in a shared map.
 */
package com.ixrebex.vettura.client.rain;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Packs the glass panes into the two slots of one 2048x3072 atlas.
 *
 * Slot 0 takes the top 2048 rows and slot 1 the remaining 1024. Each
 * slot gets the largest density (texels per unit) at which every pane
 * still fits, searched downwards in 1% steps.
 */
final class GlassAtlas {

    static final int W = 2048, H = 3072, SLOTS = 2;
    /** Texels of padding on each side of a pane. */
    static final int PAD = 16;
    /** Growth added around a pane's bounds, except along a cut edge. */
    static final double MARGIN = 0.01;

    /** Highest density tried for the first slot. */
    static final double MAX_DENSITY = 1250.0;
    static final int LEVELS = 5;
    /** Share of the density given to a pane without damage. */
    static final double OTHER = 0.5;

    /** A pane's bounds, grown by the margin. */
    static double u0(TruckGlass.Pane p) { return p.uMin - (p.cut ? 0 : MARGIN); }
    static double u1(TruckGlass.Pane p) { return p.uMax + (p.cut ? 0 : MARGIN); }
    static double s0(TruckGlass.Pane p) { return p.s0 - MARGIN; }
    static double s1(TruckGlass.Pane p) { return p.s1 + MARGIN; }

    /** Damaged panes get the full density, the others a reduced share. */
    private static double share(TruckGlass.Pane p) { return p.damage == null ? OTHER : 1.0; }

    static final class Layout {
        /** [slot][pane][px, py, w, h] in atlas texels. */
        final int[][][] texels;
        /** Normalised rect over the whole atlas, same order. */
        final float[][][] rect;
        final double[] density = new double[SLOTS];

        private Layout(TruckGlass.Pane[] panes) {
            texels = new int[SLOTS][panes.length][4];
            rect = new float[SLOTS][panes.length][4];
            // Slot 0 covers rows 0 to 2047, so y0 is 0 and its height is 2048.
            density[0] = pack(panes, 0, 0, W, 2048, MAX_DENSITY);
            // The second slot starts its search at half the first slot's density.
            density[1] = pack(panes, 1, 2048, W, H - 2048, density[0] / 2);
        }

        private double pack(TruckGlass.Pane[] panes, int slot, int y,
                            int w, int h, double max) {
            // Densities drop geometrically, e.g. 1250, 1237.5, 1225.1, and the search gives up
            // once k reaches 50 or less. The first k that fits wins.
            for (double k = max; k > 50; k *= 0.99) if (fits(panes, slot, y, w, h, k)) return k;
            throw new IllegalStateException("glass atlas: the panes do not fit");
        }

        /** Shelf-packs the panes, tallest first, at density k. */
        private boolean fits(TruckGlass.Pane[] panes, int slot, int y0, int w, int h, double k) {
            int n = panes.length;
            Integer[] order = new Integer[n];
            for (int i = 0; i < n; i++) order[i] = i;
            // Sorts indices, not panes, so texels and rect stay in the caller's pane order. The
            // key is scaled height, the tallest first.
            Arrays.sort(order, (a, b) -> Double.compare(
                (s1(panes[b]) - s0(panes[b])) * share(panes[b]),
                (s1(panes[a]) - s0(panes[a])) * share(panes[a])));
            int x = 0, y = 0, shelf = 0;
            for (int i : order) {
                TruckGlass.Pane p = panes[i];
                double kp = k * share(p);
                // Undamaged panes shrink in both axes. For example, s from 0.2 to 0.4 grows to
                // 0.19 to 0.41, and at k = 1000 with share 0.5 gives ph = 110 and bh = 142.
                int pw = (int) Math.ceil((u1(p) - u0(p)) * kp);
                int ph = (int) Math.ceil((s1(p) - s0(p)) * kp);
                int bw = pw + 2 * PAD, bh = ph + 2 * PAD;
                if (bw > w) return false;        // one pane wider than its slot
                // Starts a new shelf below the tallest box on the current one.
                if (x + bw > w) { x = 0; y += shelf; shelf = 0; }
                if (y + bh > h) return false;    // slot full at this density
                int[] t = texels[slot][i];
                // A failed attempt leaves partial entries, but the next call that returns true
                // rewrites every pane's entry.
                t[0] = x + PAD; t[1] = y0 + y + PAD; t[2] = pw; t[3] = ph;
                float[] r = rect[slot][i];
                // Divides by the whole atlas, so slot 1 rects begin at or below 2048/3072
                // vertically.
                r[0] = t[0] / (float) W;          r[1] = t[1] / (float) H;
                r[2] = (t[0] + pw) / (float) W;   r[3] = (t[1] + ph) / (float) H;
                x += bw; shelf = Math.max(shelf, bh);
            }
            return true;
        }
    }

    /**
     * Array keys match by identity, and an entry can be dropped once its array is no longer
     * strongly reachable.
     */
    private static final Map<TruckGlass.Pane[], Layout> LAYOUTS = new WeakHashMap<>();

    /** The layout for a pane array, computed once per array and shared. */
    static Layout of(TruckGlass.Pane[] panes) {
        // WeakHashMap is not thread-safe, so both lookup and insertion happen under this lock.
        synchronized (LAYOUTS) {
            return LAYOUTS.computeIfAbsent(panes, Layout::new);
        }
    }

    /**
     * Built during class initialisation, so a pane set that never fits makes the class fail to
     * load.
     */
    static final int[][][] TEXELS = of(TruckGlass.PANES).texels;

    private GlassAtlas() {}
}
