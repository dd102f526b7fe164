/*
 * Draws a named round gauge: arc bands around a centre plus glyph icons laid over it, in a square
 * of side twice the radius. When GaugeProgram is ready for the bands they are shaded on the GPU;
 * otherwise they are rastered here. Glyphs are always rastered here. The raster samples every
 * layer's signed distance once per device pixel (the GUI scale rounded, as DashDraw does) and
 * keeps the coverage as runs per row under the gauge's name, rebuilt only when the scale or the
 * geometry changes; colours and alphas are applied when the runs are drawn as GuiGraphics fills.
 */
package com.ixrebex.vettura.client.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The AFL gauge: arcs of bands, lit over a stretch, with icons on top.
 */
public final class Gauge {

    /**
     * One arc of a gauge. Angles are degrees in the dial's frame, 0 straight up and clockwise: the
     * arc starts at {@code start} and sweeps {@code span}. {@code from} and {@code to} are the lit
     * stretch as fractions 0..1 of the span, drawn in {@code rgb}/{@code alpha}; the rest of the
     * arc is drawn in {@code backRgb}/{@code backAlpha}. {@code outer} is the outer radius and
     * {@code width} the ring's thickness, in GUI pixels. With {@code segments} above 1 the arc is
     * cut into that many equal cells, {@code gapGui} GUI pixels apart, and a cell is lit when its
     * middle lies in the lit stretch.
     */
    public record Band(double start, double from, double to, double span, double outer,
            double width, double gapGui, int segments, int rgb, float alpha, int backRgb,
            float backAlpha) {}

    /** An icon centred on the gauge, {@code size} GUI pixels square. */
    public record Glyph(RingIcon.Glyph glyph, double size, int rgb, float alpha) {}

    /** The rastered coverage of each gauge, by name. */
    private static final Map<String, Raster> RASTERS = new HashMap<>();

    private Gauge() {}

    /**
     * Draws the gauge {@code name} centred on (x, y), within {@code radius} of it.
     */
    public static void draw(GuiGraphics g, String name, double x, double y, double radius,
            List<Band> bands, Glyph... glyphs) {
        int s = scale();
        // The square's corner sits on the device-pixel grid; the centre keeps its fraction.
        int x0 = (int) Math.floor((x - radius) * s);
        int y0 = (int) Math.floor((y - radius) * s);
        int size = Math.max((int) Math.ceil((x + radius) * s) - x0,
                (int) Math.ceil((y + radius) * s) - y0);
        if (size <= 0) {
            return;
        }
        double cx = x * s - x0;
        double cy = y * s - y0;
        // An empty band list has nothing for the program to shade.
        boolean gpu = !bands.isEmpty() && GaugeProgram.ready(bands);
        List<Band> cpuBands = gpu ? List.of() : bands;

        Key key = Key.of(s, size, cx, cy, cpuBands, glyphs);
        Raster raster = RASTERS.get(name);
        if (raster == null || !raster.key.equals(key)) {
            raster = Raster.build(key);
            RASTERS.put(name, raster);
        }

        g.pose().pushPose();
        // From here on, coordinates are device pixels.
        g.pose().scale(1f / s, 1f / s, 1f);
        if (gpu) {
            GaugeProgram.draw(g, x0, y0, size, cx, cy, s, bands);
        }
        // Layers come in the key's order: each CPU band's back and lit parts, then the glyphs.
        int layer = 0;
        for (Band b : cpuBands) {
            raster.draw(g, layer++, x0, y0, b.backRgb(), b.backAlpha());
            raster.draw(g, layer++, x0, y0, b.rgb(), b.alpha());
        }
        for (Glyph gl : glyphs) {
            raster.draw(g, layer++, x0, y0, gl.rgb(), gl.alpha());
        }
        g.pose().popPose();
    }

    /** Device pixels per GUI pixel: the GUI scale rounded, at least 1. */
    private static int scale() {
        return (int) Math.max(1L, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    /** Share of a pixel covered at signed distance {@code d} (device pixels) from an outline. */
    private static double cover(double d) {
        return Math.max(0, Math.min(1, 0.5 - d));
    }

    /**
     * What a raster depends on: the scale, the square, the centre within it and the shapes with
     * their colours left out, so a colour change reuses the raster.
     */
    private record Key(int s, int size, double cx, double cy, List<Band> bands,
            List<Glyph> glyphs) {

        static Key of(int s, int size, double cx, double cy, List<Band> bands, Glyph[] glyphs) {
            List<Band> shapes = new ArrayList<>();
            for (Band b : bands) {
                shapes.add(new Band(b.start(), b.from(), b.to(), b.span(), b.outer(), b.width(),
                        b.gapGui(), b.segments(), 0, 0f, 0, 0f));
            }
            List<Glyph> icons = new ArrayList<>();
            for (Glyph gl : glyphs) {
                icons.add(new Glyph(gl.glyph(), gl.size(), 0, 0f));
            }
            return new Key(s, size, cx, cy, shapes, icons);
        }
    }

    /**
     * Coverage runs per layer. A run is four ints: row, first column, end column (exclusive) and
     * coverage 1..255.
     */
    private static final class Raster {
        final Key key;
        final List<int[]> layers = new ArrayList<>();

        private Raster(Key key) {
            this.key = key;
        }

        static Raster build(Key key) {
            Raster r = new Raster(key);
            int n = key.size();
            double[] back = new double[n * n], lit = new double[n * n];
            for (Band b : key.bands()) {
                band(key, b, back, lit);
                r.layers.add(runs(back, n));
                r.layers.add(runs(lit, n));
            }
            double[] icon = new double[n * n];
            for (Glyph gl : key.glyphs()) {
                glyph(key, gl, icon);
                r.layers.add(runs(icon, n));
            }
            return r;
        }

        void draw(GuiGraphics g, int layer, int x0, int y0, int rgb, float alpha) {
            if (alpha <= 0) {
                return;
            }
            int[] runs = layers.get(layer);
            float a = Math.min(1f, alpha);
            for (int i = 0; i < runs.length; i += 4) {
                int alphaByte = Math.round(runs[i + 3] * a);
                if (alphaByte > 0) {
                    g.fill(x0 + runs[i + 1], y0 + runs[i], x0 + runs[i + 2], y0 + runs[i] + 1,
                            (alphaByte << 24) | (rgb & 0xFFFFFF));
                }
            }
        }

        /** Merges each row of a coverage grid into runs of equal coverage byte. */
        private static int[] runs(double[] cov, int n) {
            List<Integer> out = new ArrayList<>();
            for (int row = 0; row < n; row++) {
                int start = 0, value = 0;
                for (int col = 0; col <= n; col++) {
                    int v = col < n ? (int) Math.round(cov[row * n + col] * 255) : 0;
                    if (v != value) {
                        if (value > 0) {
                            out.add(row);
                            out.add(start);
                            out.add(col);
                            out.add(value);
                        }
                        start = col;
                        value = v;
                    }
                }
            }
            int[] a = new int[out.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = out.get(i);
            }
            return a;
        }

        /** Fills the back and lit coverage of one band. */
        private static void band(Key key, Band b, double[] back, double[] lit) {
            int n = key.size();
            double s = key.s();
            double outer = b.outer() * s, inner = (b.outer() - b.width()) * s;
            double span = Math.min(360, Math.max(0, b.span()));
            int cells = Math.max(1, b.segments());
            double cell = span / cells;
            double gap = b.gapGui() * s;
            double from = Math.max(0, Math.min(1, b.from())), to = Math.max(0, Math.min(1, b.to()));
            for (int row = 0; row < n; row++) {
                for (int col = 0; col < n; col++) {
                    double dx = col + 0.5 - key.cx(), dy = row + 0.5 - key.cy();
                    double rr = Math.hypot(dx, dy);
                    // sin for x and minus cos for y put 0 degrees straight up, turning clockwise.
                    double rel = mod(Math.toDegrees(Math.atan2(dx, -dy)) - b.start(), 360);
                    double radial = Math.max(rr - outer, inner - rr);
                    // A full circle has no ends.
                    double d = span >= 360 ? radial : Math.max(radial, arc(rel, 0, span, rr));
                    double litD;
                    if (cells > 1) {
                        // Pixels in a gap between two cells fall outside the band.
                        int k = (int) Math.max(0, Math.min(cells - 1, Math.floor(rel / cell)));
                        double into = rel - k * cell;
                        double edge = Math.min(k > 0 ? into : Double.MAX_VALUE,
                                k < cells - 1 ? cell - into : Double.MAX_VALUE);
                        if (edge < Double.MAX_VALUE) {
                            d = Math.max(d, gap / 2 - Math.toRadians(edge) * rr);
                        }
                        double middle = (k + 0.5) / cells;
                        litD = middle >= from && middle <= to ? d : Double.MAX_VALUE;
                    } else {
                        litD = to > from ? Math.max(d, arc(rel, from * span, to * span, rr))
                                : Double.MAX_VALUE;
                    }
                    double all = cover(d), on = cover(litD);
                    lit[row * n + col] = on;
                    back[row * n + col] = Math.max(0, all - on);
                }
            }
        }

        /** Fills the coverage of one glyph, centred in the square. */
        private static void glyph(Key key, Glyph gl, double[] icon) {
            int n = key.size();
            double side = gl.size() * key.s();
            double left = key.cx() - side / 2, top = key.cy() - side / 2;
            for (int row = 0; row < n; row++) {
                for (int col = 0; col < n; col++) {
                    double u = (col + 0.5 - left) / side, v = (row + 0.5 - top) / side;
                    // Glyph distances are in units of the icon's side.
                    icon[row * n + col] = side > 0 ? cover(gl.glyph().at(u, v) * side) : 0;
                }
            }
        }

        /**
         * Signed distance along the circle of radius {@code rr}, in device pixels, from the angle
         * {@code rel} to the stretch a..b (degrees past the band's start), negative inside.
         */
        private static double arc(double rel, double a, double b, double rr) {
            double deg;
            if (rel >= a && rel <= b) {
                deg = -Math.min(rel - a, b - rel);
            } else {
                // Outside, the nearer end counts, going either way round the circle.
                deg = Math.min(mod(a - rel, 360), mod(rel - b, 360));
            }
            return Math.toRadians(deg) * rr;
        }
    }

    private static double mod(double v, double m) {
        return ((v % m) + m) % m;
    }
}
