/*
 * Signed-distance primitives for the ring icons: glyphs are functions over a unit square (u right,
 * v down) returning a distance that is negative inside the shape, and icons are built by taking
 * the minimum of these primitives as a union. Gauge rasters a Glyph by sampling it per device
 * pixel.
 */
package com.ixrebex.vettura.client.ui;

/** Distance primitives and the glyph type shared by the dash telltales and the action wheel. */
public final class RingIcon {

    private RingIcon() {}

    /**
     * An icon shape in unit icon space: the signed distance at (u, v), negative inside, in units
     * of the icon's size.
     */
    @FunctionalInterface
    public interface Glyph {
        double at(double u, double v);
    }

    /**
     * Signed distance from (x, y) to a filled convex polygon given as x, y pairs, negative inside.
     * The corners may wind either way.
     */
    public static double convex(double x, double y, double... polygon) {
        int n = polygon.length / 2;
        double d = Double.MAX_VALUE;
        // The point is inside when it lies on the same side of every edge; the side is the sign
        // of the cross product of the edge with the corner-to-point vector.
        boolean left = true, right = true;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            double ax = polygon[2 * i], ay = polygon[2 * i + 1];
            double bx = polygon[2 * j], by = polygon[2 * j + 1];
            d = Math.min(d, segment(x, y, ax, ay, bx, by));
            double cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross < 0) left = false;
            if (cross > 0) right = false;
        }
        return left || right ? -d : d;
    }

    /**
     * Distance from (x, y) to the segment from (ax, ay) to (bx, by); never negative, so callers
     * subtract a half-width to make a stroke.
     */
    public static double segment(double x, double y, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment is its one point.
        double t = len2 > 0 ? ((x - ax) * dx + (y - ay) * dy) / len2 : 0;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - ax - t * dx, y - ay - t * dy);
    }
}
