/*
 * Draws anti-aliased rounded rectangles through plain GuiGraphics fills. Each shape is sampled at
 * the centre of every device pixel (the GUI scale rounded, as DashDraw does) from its signed
 * distance, and each row is drawn as runs of equal alpha. Where a shape is straight, a pixel's
 * value does not depend on one of its coordinates, so the flat middle of a row is one span and
 * the rows between the corners are drawn as full-height strips; only the corners and the edges
 * are sampled pixel by pixel. box layers a soft shadow (sampled per GUI pixel), a fill and a
 * one-pixel edge.
 */
package com.ixrebex.vettura.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Rounded-rectangle fills and framed boxes for the interface. */
public final class UiShapes {

    /** Width of a box's edge, in GUI pixels. */
    private static final float EDGE = 1;
    /** How far a box's shadow reaches past its outline, in GUI pixels. */
    private static final float SHADOW_SPREAD = 3;
    private static final int SHADOW_RGB = 0x000000;

    private UiShapes() {}

    /**
     * Fills a rounded rectangle. The radius is clamped to half the shorter side, so a square with
     * radius half its side is a disc.
     */
    public static void fill(GuiGraphics g, float x, float y, float w, float h, float radius,
            int rgb, float alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int s = scale();
        Rect r = Rect.of(x, y, w, h, radius, s);
        // Coverage is constant more than half a pixel inside the outline.
        raster(g, s, rgb, r, r, 0.5, 0.5, (px, py) -> alpha * cover(r.sdf(px, py)));
    }

    /**
     * A framed box: a soft shadow of opacity {@code shadow} around the outline, dropped
     * {@code shadowY} GUI pixels down, then the fill, then a one-pixel edge just inside the
     * outline. Any part with zero alpha is skipped, so a zero fill gives a bare outline.
     */
    public static void box(GuiGraphics g, float x, float y, float w, float h, float radius,
            int fillRgb, float fillAlpha, int edgeRgb, float edgeAlpha, float shadow,
            float shadowY) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (shadow > 0) {
            // A soft shadow needs no device pixels, so it is sampled per GUI pixel. It shows only
            // outside the box, so it never darkens a see-through fill; it is full at its own
            // outline and fades out over the spread.
            Rect gui = Rect.of(x, y, w, h, radius, 1);
            Rect sh = gui.down(shadowY);
            raster(g, 1, SHADOW_RGB, sh, gui, SHADOW_SPREAD, 0.5, (px, py) -> {
                double d = sh.sdf(px, py);
                double k = d <= 0 ? 1 : d >= SHADOW_SPREAD ? 0
                        : (1 - d / SHADOW_SPREAD) * (1 - d / SHADOW_SPREAD);
                return (float) (shadow * k * (1 - cover(gui.sdf(px, py))));
            });
        }
        int s = scale();
        Rect r = Rect.of(x, y, w, h, radius, s);
        if (fillAlpha > 0) {
            raster(g, s, fillRgb, r, r, 0.5, 0.5, (px, py) -> fillAlpha * cover(r.sdf(px, py)));
        }
        if (edgeAlpha > 0) {
            // The edge is the shape less the shape inset by the edge width, kept no thicker than
            // the box is deep.
            double e = Math.min(EDGE * s, Math.min(r.hx, r.hy));
            raster(g, s, edgeRgb, r, r, 0.5, e + 0.5, (px, py) -> {
                double d = r.sdf(px, py);
                return (float) (edgeAlpha * (cover(d) - cover(d + e)));
            });
        }
    }

    /** Device pixels per GUI pixel: the GUI scale rounded, at least 1. */
    private static int scale() {
        return (int) Math.max(1L, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    /** Share of a pixel covered at signed distance {@code d} (device pixels) from an outline. */
    private static float cover(double d) {
        return (float) Math.max(0, Math.min(1, 0.5 - d));
    }

    /** Alpha, 0..1, at a device-pixel centre. */
    @FunctionalInterface
    private interface Pixel {
        float at(double x, double y);
    }

    /**
     * A rounded rectangle in device pixels: centre, half extents and corner radius.
     */
    private record Rect(double cx, double cy, double hx, double hy, double r) {

        static Rect of(float x, float y, float w, float h, float radius, int s) {
            double hx = w * s / 2.0, hy = h * s / 2.0;
            return new Rect(x * s + hx, y * s + hy, hx, hy,
                    Math.max(0, Math.min(radius * s, Math.min(hx, hy))));
        }

        Rect down(double dy) {
            return new Rect(cx, cy + dy, hx, hy, r);
        }

        /** Signed distance to the outline, negative inside. */
        double sdf(double x, double y) {
            double qx = Math.abs(x - cx) - hx + r;
            double qy = Math.abs(y - cy) - hy + r;
            return Math.hypot(Math.max(qx, 0), Math.max(qy, 0)) + Math.min(Math.max(qx, qy), 0) - r;
        }

        /**
         * Half the width of the straight middle, where a pixel's distance is set by the top or
         * bottom edge alone, for a value that stops changing {@code depth} inside the outline.
         * Negative when there is none.
         */
        double flatX(double depth) {
            return hx - Math.max(r, depth);
        }

        double flatY(double depth) {
            return hy - Math.max(r, depth);
        }
    }

    /**
     * Draws {@code f} over {@code area} grown by {@code reach}. {@code f} must only depend on the
     * row inside the straight middle columns of {@code area}, and only on the column inside the
     * straight middle rows of both {@code area} and {@code box} (they share their x extent), with
     * {@code depth} the distance inside the outline past which the value stops changing.
     */
    private static void raster(GuiGraphics g, int s, int rgb, Rect area, Rect box, double reach,
            double depth, Pixel f) {
        int c0 = (int) Math.floor(area.cx - area.hx - reach);
        int c1 = (int) Math.ceil(area.cx + area.hx + reach);
        int r0 = (int) Math.floor(Math.min(area.cy, box.cy) - area.hy - reach);
        int r1 = (int) Math.ceil(Math.max(area.cy, box.cy) + area.hy + reach);
        // A pixel column c is in the middle when its centre c + .5 lies within the flat span.
        double fx = area.flatX(depth);
        int mc0 = (int) Math.ceil(area.cx - fx - 0.5);
        int mc1 = (int) Math.floor(area.cx + fx - 0.5);
        // The middle rows must be flat for both shapes, so their spans are intersected.
        double fy = Math.min(area.flatY(depth), box.flatY(depth));
        int mr0 = (int) Math.ceil(Math.max(area.cy, box.cy) - fy - 0.5);
        int mr1 = (int) Math.floor(Math.min(area.cy, box.cy) + fy - 0.5);
        if (fx < 0 || mc0 > mc1) {
            mc0 = Integer.MAX_VALUE;
            mc1 = Integer.MIN_VALUE;
        }
        if (fy < 0 || mr0 > mr1) {
            mr0 = Integer.MAX_VALUE;
            mr1 = Integer.MIN_VALUE;
        }

        g.pose().pushPose();
        // From here on, coordinates are device pixels.
        g.pose().scale(1f / s, 1f / s, 1f);
        for (int row = r0; row < r1; row++) {
            if (row == mr0) {
                // The middle rows share one sample per column, drawn as strips of their height.
                runs(g, rgb, f, row, mr1 + 1, c0, c1, mc0, mc1);
                row = mr1;
            } else {
                runs(g, rgb, f, row, row + 1, c0, c1, mc0, mc1);
            }
        }
        g.pose().popPose();
    }

    /**
     * One band of rows from {@code top} to {@code bottom}, sampled on the top row's centres,
     * merged into runs of equal alpha. The middle columns are one sample.
     */
    private static void runs(GuiGraphics g, int rgb, Pixel f, int top, int bottom, int c0, int c1,
            int mc0, int mc1) {
        double y = top + 0.5;
        int start = c0, alpha = 0;
        int c = c0;
        while (c < c1) {
            int next = c == mc0 ? mc1 + 1 : c + 1;
            int a = Math.round(Math.max(0f, Math.min(1f, f.at(c + 0.5, y))) * 255f);
            if (a != alpha) {
                if (alpha > 0) {
                    g.fill(start, top, c, bottom, (alpha << 24) | (rgb & 0xFFFFFF));
                }
                start = c;
                alpha = a;
            }
            c = next;
        }
        if (alpha > 0) {
            g.fill(start, top, c1, bottom, (alpha << 24) | (rgb & 0xFFFFFF));
        }
    }
}
