/*
 * Draws a centred row of dashboard warning lamps, with optional turn-signal arrows beyond its
 * ends. Every glyph is a function over a unit square (u right, v down) that returns a distance
 * which is negative inside its stroke or fill. Each glyph recentres on (0,0) and builds its shape
 * from the private primitives, taking the minimum of them as a union. strip first measures the row
 * from the telltales present, then draws the background, then draws each icon through icon. Each
 * icon is rendered by Gauge under a name prefixed with "dash_".
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.ui.Gauge;
import com.ixrebex.vettura.client.ui.RingIcon;
import com.ixrebex.vettura.client.ui.UiShapes;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The shared telltale engine: every dash's warning strip is the same row of glyphs behind the
 * same background, differing only in which members light and what colours they take.
 */
final class DashTelltales {

    // Status colours, shared by every telltale.
    static final int GREEN = 0x7CC47A, BLUE = 0x5C9BE8, AMBER = 0xE0A84A, RED = 0xCC4A42;
    static final int COLD = 0x6FA3E0;

    /**
     * Alpha for unlit telltales and unlit signal arrows; lit ones draw at full alpha.
     */
    private static final float GHOST = 0.16f;

    /** Strip layout measures. */
    private static final double K = 0.86, Y = 10.32, SPACING = 10.75, GROUP_GAP = 4.3,
            SIZE = 7.052, ARROW = 8.17;

    /**
     * Declaration order is the left-to-right draw order, and the group number only matters where
     * it changes between two present neighbours. At such a change, strip adds GROUP_GAP to the
     * spacing. Each glyph shifts u and v by .5 so that the helper shapes can use coordinates from
     * -.5 to .5.
     */
    enum Telltale {
        // Lighting.
        LOW(0, (u, v) -> lamp(u - .5, v - .5, true)),
        HIGH(0, (u, v) -> lamp(u - .5, v - .5, false)),
        // Engine.
        READY(1, (u, v) -> power(u - .5, v - .5)),
        TEMP(1, (u, v) -> coolant(u - .5, v - .5)),
        ENGINE(1, (u, v) -> engine(u - .5, v - .5)),
        GLOW(1, (u, v) -> glowPlug(u - .5, v - .5)),
        OIL(1, (u, v) -> oil(u - .5, v - .5)),
        BATTERY(1, (u, v) -> battery(u - .5, v - .5)),
        // Access and safety.
        BRAKE(2, (u, v) -> brake(u - .5, v - .5)),
        DOOR(2, (u, v) -> door(u - .5, v - .5)),
        // Drivetrain.
        FOUR(3, (u, v) -> fourHigh(u - .5, v - .5)),
        FOUR_LOW(3, (u, v) -> fourLow(u - .5, v - .5)),
        // Fuel / charge.
        FUEL(3, (u, v) -> pump(u - .5, v - .5)),
        CHARGE(3, (u, v) -> plug(u - .5, v - .5)),
        EV_LOW(3, (u, v) -> lowBattery(u - .5, v - .5));

        final int group;
        final RingIcon.Glyph glyph;

        Telltale(int group, RingIcon.Glyph glyph) {
            this.group = group;
            this.glyph = glyph;
        }
    }

    /**
     * TURN_RIGHT reuses the left-pointing arrow mirrored by .5 - u; BOLT and SHIFT_UP are unions
     * or single convex shapes in raw 0..1 coordinates.
     */
    static final RingIcon.Glyph TURN_LEFT = (u, v) -> arrow(u - .5, v - .5),
            TURN_RIGHT = (u, v) -> arrow(.5 - u, v - .5), BOLT = (u, v) -> Math.min(
                    RingIcon.convex(u, v, .62, .04, .52, .56, .26, .56),
                    RingIcon.convex(u, v, .48, .44, .74, .44, .38, .96)),
            SHIFT_UP = (u, v) -> RingIcon.convex(u, v, .50, .12, .90, .82, .10, .82);

    private DashTelltales() {}

    /**
     * Render the strip, centred on {@code width}: each present telltale in group order over a
     * ghosted background, signals as an outer pair.
     */
    static void strip(GuiGraphics g, int width, Set<Telltale> has, int[] colour,
            boolean signals, boolean left, boolean right, boolean pill) {
        // The first pass must exactly match the spacing rule of the draw pass so the row is
        // centred. For example, with LOW, HIGH and READY present, total is 10.75 + (10.75 + 4.3) =
        // 25.8, and x0 lands 12.9 left of centre. A single telltale gives total 0; an empty set
        // draws only the background.
        double cx = width / 2.0;
        double total = 0;
        Telltale last = null;
        for (Telltale t : Telltale.values()) {
            if (has.contains(t)) {
                if (last != null) total += SPACING + (t.group != last.group ? GROUP_GAP : 0);
                last = t;
            }
        }
        double x0 = cx - total / 2.0;

        // Framed strips show as a lit box; open bars get a faded gradient with an underline.
        if (pill) {
            // The box starts 7.74 left of the first icon centre and is 15.48 wider than total,
            // leaving equal 7.74 margins on both sides.
            UiShapes.box(g, (float) (x0 - 7.74), 3.87f, (float) (total + 15.48), 12.9f, 6.45f,
                    0x101010, 0.58f, 0xE8E4DC, 0.28f, 0.22f, 0);
        } else {
            // The gradient reaches 34.4 beyond each end icon and fades to transparent at both
            // ends; the underline below it is 1 / DashDraw.scale() units thick.
            DashDraw.hGradient(g, x0 - 34.4, 3.4400000000000004, x0 + total + 34.4, 17.2, 0x101010,
                    new double[] {0, .18, .82, 1}, new float[] {0f, .60f, .60f, 0f});
            DashDraw.hGradient(g, x0 - 34.4, 17.2, x0 + total + 34.4, 17.2 + 1.0 / DashDraw.scale(),
                    0xE8E4DC, new double[] {0, .5, 1}, new float[] {0f, .28f, 0f});
        }

        double x = x0;
        last = null;
        for (Telltale t : Telltale.values()) {
            if (has.contains(t)) {
                if (last != null) {
                    boolean split = t.group != last.group;
                    x += SPACING + (split ? GROUP_GAP : 0);
                    // A divider is drawn only on framed strips, halfway between this icon and the
                    // previous one. The previous centre is 10.75 + 4.3 = 15.05 back, so the
                    // divider sits at x - 7.525.
                    if (split && pill) {
                        UiShapes.fill(g, (float) (x - 7.525), 6.45f,
                                1.0f / DashDraw.scale(), 7.74f, 0f, 0xE8E4DC, 0.16f);
                    }
                }
                last = t;
                // colour is indexed by ordinal, so it needs an entry for every Telltale, present
                // or not. A negative entry means unlit: the icon is drawn in the pale ghost colour
                // at GHOST alpha.
                int c = colour[t.ordinal()];
                // Locale.ROOT keeps the lower-cased icon name independent of the user's locale, so
                // "tt_four_low" is produced the same way everywhere.
                icon(g, "tt_" + t.name().toLowerCase(Locale.ROOT), t.glyph, x, Y, SIZE,
                        c >= 0 ? c : 0xE8E4DC, c >= 0 ? 1f : GHOST);
            }
        }

        if (signals) {
            // Arrows sit outside the row's half-width by 21 * 0.86 = 18.06 on framed strips and 34
            // * 0.86 = 29.24 on open bars.
            double ax = total / 2.0 + (pill ? 21 : 34) * K;
            icon(g, "tt_turn_left", TURN_LEFT, cx - ax, Y, ARROW,
                    left ? GREEN : 0xE8E4DC, left ? 1f : GHOST);
            icon(g, "tt_turn_right", TURN_RIGHT, cx + ax, Y, ARROW,
                    right ? GREEN : 0xE8E4DC, right ? 1f : GHOST);
        }
    }

    /** A telltale glyph drawn as its own named dash icon, with a one-unit margin. */
    static void icon(GuiGraphics g, String name, RingIcon.Glyph glyph, double x, double y,
            double size, int rgb, float alpha) {
        // The radius is half the glyph size plus one, which gives the one-unit margin; the empty
        // list leaves the Gauge with no entries besides the glyph.
        Gauge.draw(g, "dash_" + name, x, y, size / 2 + 1, List.of(),
                new Gauge.Glyph(glyph, size, rgb, alpha));
    }

    // --- Primitives (fractions, +u right, +v down) ------------------------------------------

    private static double seg(double u, double v, double ax, double ay, double bx, double by) {
        // Subtracting .045 turns a centreline distance into a stroke of half-width .045, and most
        // outline primitives here share that width.
        return RingIcon.segment(u, v, ax, ay, bx, by) - .045;
    }

    private static double poly(double u, double v, boolean closed, double... p) {
        double d = Double.MAX_VALUE;
        int n = p.length / 2;
        // Open polylines skip the closing edge from the last point back to the first; j wraps to 0
        // only on that closing edge.
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            int j = (i + 1) % n;
            d = Math.min(d, RingIcon.segment(u, v, p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1]));
        }
        return d - .045;
    }

    private static double circle(double u, double v, double cx, double cy, double r) {
        return Math.abs(Math.hypot(u - cx, v - cy) - r) - .045;
    }

    private static double disc(double u, double v, double cx, double cy, double r) {
        return Math.hypot(u - cx, v - cy) - r;
    }

    /** Ring arc between two angles (standard convention: x right, y down, 0° = east). */
    private static double arc(double u, double v, double cx, double cy, double r,
            double a0, double a1) {
        // atan2 is taken with v pointing down, so 90° is straight down. rel is the angle past a0
        // normalised into [0, 360). For example, glowPlug's 135..405 spans 270°, and the gap from
        // 45° to 135° faces downward.
        double a = Math.toDegrees(Math.atan2(v - cy, u - cx));
        double rel = ((a - a0) % 360 + 360) % 360;
        if (rel <= a1 - a0) {
            return Math.abs(Math.hypot(u - cx, v - cy) - r) - .045;
        }
        // Points outside the swept range measure to the nearer arc endpoint, which gives the arc
        // round caps.
        double e0 = Math.toRadians(a0), e1 = Math.toRadians(a1);
        return Math.min(Math.hypot(u - cx - r * Math.cos(e0), v - cy - r * Math.sin(e0)),
                Math.hypot(u - cx - r * Math.cos(e1), v - cy - r * Math.sin(e1))) - .045;
    }

    /**
     * Unlike the outline helpers, this is a filled rectangle, negative anywhere inside, with no
     * stroke offset.
     */
    private static double box(double u, double v, double x0, double y0, double x1, double y1) {
        double qx = Math.abs(u - (x0 + x1) / 2) - (x1 - x0) / 2;
        double qy = Math.abs(v - (y0 + y1) / 2) - (y1 - y0) / 2;
        return Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0);
    }

    private static double roundBox(double u, double v, double x0, double y0, double x1, double y1,
            double r) {
        // The rectangle is inset by r, its distance is then grown back by r to round the corners,
        // and abs minus .045 keeps only the outline.
        double qx = Math.abs(u - (x0 + x1) / 2) - (x1 - x0) / 2 + r;
        double qy = Math.abs(v - (y0 + y1) / 2) - (y1 - y0) / 2 + r;
        double d = Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0) - r;
        return Math.abs(d) - .045;
    }

    /**
     * The head's tip is at u = -.5, so the bare arrow points left.
     */
    private static double arrow(double u, double v) {
        double head = RingIcon.convex(u, v, -.04, -.42, -.04, .42, -.50, 0);
        double shaft = RingIcon.convex(u, v, -.05, -.17, .48, -.17, .48, .17, -.05, .17);
        return Math.min(head, shaft);
    }

    // --- The shared icons -------------------------------------------------------------------

    /** Headlamp: half-ellipse lens with a straight back edge and four rays, dipped or level. */
    private static double lamp(double u, double v, boolean dip) {
        // The .02 shift puts the flat back edge at u = -.02. Left of it, only the distances to the
        // two lens corners at v = ±.32 count, which keeps the ellipse from closing on that side.
        double lx = u + .02;
        double d;
        if (lx >= 0) {
            // Right half of an ellipse (squashed circle), straight back edge.
            d = Math.abs(Math.hypot(lx / .44, v / .32) - 1) * .32 - .045;
        } else {
            d = Math.min(Math.hypot(lx, v - .32), Math.hypot(lx, v + .32)) - .045;
        }
        d = Math.min(d, seg(u, v, -.02, -.32, -.02, .32));
        for (double k : new double[] {-.22, -.075, .075, .22}) {
            // The rays run outward to the left from u = -.14 to -.48; for the dipped lamp, the far
            // end drops by .15, which is downward since v points down.
            d = Math.min(d, seg(u, v, -.14, k, -.48, k + (dip ? .15 : 0)));
        }
        return d;
    }

    /** Coolant temperature: thermometer with three ticks over two wavy water lines. */
    private static double coolant(double u, double v) {
        double d = Math.min(seg(u, v, 0, -.44, 0, .04), disc(u, v, 0, .10, .10));
        for (double k : new double[] {-.34, -.21, -.08}) {
            d = Math.min(d, seg(u, v, .07, k, .20, k));
        }
        for (double base : new double[] {.27, .41}) {
            double[] p = new double[18];
            // Nine points spread evenly from -.44 to .44 carry a sine of amplitude .035 through
            // 3π, that is one and a half waves per line.
            for (int i = 0; i <= 8; i++) {
                p[2 * i] = -.44 + .88 * i / 8.0;
                p[2 * i + 1] = base + Math.sin(i / 8.0 * Math.PI * 3) * .035;
            }
            d = Math.min(d, poly(u, v, false, p));
        }
        return d;
    }

    /** Check engine: a side-profile engine outline. */
    private static double engine(double u, double v) {
        // A single closed outline; its vertex order traces the engine profile, so reordering pairs
        // changes the drawn shape.
        return poly(u, v, true,
                -.30, -.12, -.12, -.12, -.12, -.24, -.26, -.24, -.26, -.32, .12, -.32, .12, -.24,
                -.02, -.24, -.02, -.12, .22, -.12,
                .30, -.04, .42, -.04, .42, -.20, .47, -.20, .47, .24, .42, .24, .42, .10, .30, .10,
                .18, .28, -.24, .28,
                -.30, .18, -.40, .18, -.40, .30, -.46, .30, -.46, -.04, -.40, -.04, -.40, .06,
                -.30, .06);
    }

    /** Glow plug: a straight bar over three coil loops joined by one wire. */
    private static double glowPlug(double u, double v) {
        double d = seg(u, v, -.4, -.3, .4, -.3);
        // Three loops open at the bottom, joined by short links, with leads out to both ends.
        double r = .11;
        for (int k = 0; k < 3; k++) {
            d = Math.min(d, arc(u, v, -.24 + .24 * k, .02, r, 135, 405));
        }
        // (c, s) is the offset of the 45° point on a loop, its lower-right end since v points
        // down. The lower-left end sits at (-c, s).
        double c = Math.cos(Math.toRadians(45)) * r, s = Math.sin(Math.toRadians(45)) * r;
        d = Math.min(d, seg(u, v, -.47, .20, -.24 - c, .02 + s));
        for (int k = 0; k < 2; k++) {
            // Each link joins the lower-right end of loop k to the lower-left end of loop k + 1,
            // whose centre is .24 further right.
            d = Math.min(d, seg(u, v, -.24 + .24 * k + c, .02 + s, .24 * k - c, .02 + s));
        }
        d = Math.min(d, seg(u, v, .24 + c, .02 + s, .47, .20));
        return d;
    }

    /** Oil pressure: an oil can with a drip at the spout. */
    private static double oil(double u, double v) {
        double d = poly(u, v, true,
                -.44, -.06, -.20, -.06, -.20, -.16, .02, -.16, .02, -.06, .12, -.06, .40, -.20,
                .20, .22, -.36, .22, -.36, .04, -.44, .0);
        // The drip is a filled disc, not a ring, so it has no stroke offset.
        return Math.min(d, disc(u, v, .42, .16, .055));  // drip
    }

    /** Battery: casing, terminal posts, minus and plus signs. */
    private static double battery(double u, double v) {
        double d = roundBox(u, v, -.44, -.20, .44, .28, .03);
        // The terminal posts are filled boxes sitting on top of the casing outline.
        d = Math.min(d, Math.min(box(u, v, -.32, -.31, -.16, -.20), box(u, v, .16, -.31, .32, -.20)));
        d = Math.min(d, seg(u, v, -.31, .04, -.15, .04));                        // minus
        d = Math.min(d, Math.min(seg(u, v, .15, .04, .31, .04), seg(u, v, .23, -.04, .23, .12))); // plus
        return d;
    }

    /** Brake: circle between two side arcs, with a P inside. */
    private static double brake(double u, double v) {
        // The outer arcs run from 130° to 230° on the left and from -50° to 50° on the right, each
        // 100° and centred on the horizontal axis.
        double d = Math.min(circle(u, v, 0, 0, .30),
                Math.min(arc(u, v, 0, 0, .44, 130, 230), arc(u, v, 0, 0, .44, -50, 50)));
        d = Math.min(d, seg(u, v, -.08, -.15, -.08, .16));                       // P stem
        d = Math.min(d, Math.min(seg(u, v, -.08, -.15, .0, -.15), seg(u, v, -.08, .03, .0, .03)));
        // The bowl is the right half of a ring centred at v = -.06 with radius .09, so its ends
        // meet the P's bars at v = -.15 and .03.
        d = Math.min(d, arc(u, v, 0, -.06, .09, -90, 90));                       // P bowl
        return d;
    }

    /** Door: frame with a swing line to its slightly open leaf. */
    private static double door(double u, double v) {
        // The swing line leaves the frame's left edge and runs down and outward to the open leaf.
        double d = roundBox(u, v, -.16, -.44, .16, .44, .10);
        return Math.min(d, Math.min(seg(u, v, -.16, -.08, -.42, .14), seg(u, v, -.16, -.16, .16, -.16)));
    }

    /** 4WD high: rounded frame around a 4 and an H. */
    private static double fourHigh(double u, double v) {
        // The 4 is drawn with a diagonal from (-.13, -.16) down to (-.30, .06), a crossbar, and a
        // vertical stroke at u = -.11.
        double d = roundBox(u, v, -.47, -.30, .47, .30, .12);
        d = Math.min(d, Math.min(seg(u, v, -.13, -.16, -.30, .06), seg(u, v, -.30, .06, -.04, .06)));
        d = Math.min(d, seg(u, v, -.11, -.16, -.11, .16));                       // 4
        d = Math.min(d, Math.min(seg(u, v, .07, -.16, .07, .16), seg(u, v, .28, -.16, .28, .16)));
        return Math.min(d, seg(u, v, .07, 0, .28, 0));
    }

    /** 4WD low: the same frame and 4, with an L. */
    private static double fourLow(double u, double v) {
        double d = roundBox(u, v, -.47, -.30, .47, .30, .12);
        d = Math.min(d, Math.min(seg(u, v, -.13, -.16, -.30, .06), seg(u, v, -.30, .06, -.04, .06)));
        d = Math.min(d, seg(u, v, -.11, -.16, -.11, .16));                       // 4
        return Math.min(d, Math.min(seg(u, v, .09, -.16, .09, .16), seg(u, v, .09, .16, .29, .16)));
    }

    /** System power: ring open at the top with a vertical tick through the gap. */
    private static double power(double u, double v) {
        // Covering -50° to 230° leaves an 80° gap centred on 270°, which is straight up, and the
        // tick runs through that gap.
        return Math.min(arc(u, v, 0, .04, .36, -50, 230), seg(u, v, 0, -.46, 0, -.04));
    }

    /** Charging: plug body, two prongs, cable stub. */
    private static double plug(double u, double v) {
        double d = roundBox(u, v, -.24, -.16, .24, .16, .06);
        d = Math.min(d, Math.min(seg(u, v, -.11, -.16, -.11, -.42), seg(u, v, .11, -.16, .11, -.42)));
        // The cable leaves the body's bottom centre, bends once, and runs out to the right edge.
        return Math.min(d, poly(u, v, false, 0, .16, 0, .30, .20, .44, .42, .44)); // cable to the right
    }

    /** EV low battery: battery outline, terminal nub, one low cell. */
    private static double lowBattery(double u, double v) {
        double d = roundBox(u, v, -.44, -.24, .36, .24, .05);
        d = Math.min(d, box(u, v, .36, -.10, .46, .10));                         // terminal nub
        // The low cell is a filled box at the left end of the casing.
        return Math.min(d, box(u, v, -.33, -.13, -.17, .13));                    // one low cell
    }

    /** Fuel: pump body, display and a hose with nozzle. */
    private static double pump(double u, double v) {
        double d = poly(u, v, true, -.34, -.40, .12, -.40, .12, .42, -.34, .42);  // body
        d = Math.min(d, box(u, v, -.25, -.30, .03, -.10));                       // display
        // The hose leaves the body's right side, runs down, up the far side, and ends in a short
        // diagonal nozzle.
        return Math.min(d, poly(u, v, false, .12, 0, .30, 0, .30, .28, .40, .28, .40, -.22,
                .26, -.36));                              // hose + nozzle
    }
}
