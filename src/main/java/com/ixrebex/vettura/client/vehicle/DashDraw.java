/*
 * Draws dashboard pieces in the GUI aligned to the device-pixel grid, which scale derives from the
 * rounded GUI scale. Text is placed at snapped coordinates. Shapes are Masks whose Coverage is
 * sampled once per device pixel into a white alpha texture, cached until the scale changes, then
 * drawn as triangles that carry the tint. sector and quad produce the flat x,y triangle lists that
 * Mask.draw takes, and hGradient draws untextured alpha ramps. The Mask and gradient draws flush
 * the GuiGraphics batch first because they switch shaders directly through RenderSystem.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Low-level drawing helpers for the dashboard: pixel-snapped text, coverage
 * masks drawn as triangles, sectors and horizontal gradients.
 */
final class DashDraw {

    private DashDraw() {}

    /** Device pixels per GUI pixel. */
    static int scale() {
        // A fractional GUI scale such as 2.5 rounds to 3. The result is at least 1, so snap and
        // Mask can divide by it.
        return (int) Math.max(1L, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
    }

    // Rounds a GUI coordinate to the nearest device pixel.
    static double snap(double guiUnits) {
        int s = scale();
        // At scale 3, 10.2 becomes round(30.6) = 31 device pixels, returned as 31/3 ≈ 10.333.
        return Math.round(guiUnits * s) / (double) s;
    }

    static void text(GuiGraphics g, Font font, String s, double x, double y,
                     float scale, int rgb, float alpha, int align, boolean shadow) {
        // An alpha of 0.02 or less would come to at most 5 of 255, so the text is skipped.
        if (alpha <= 0.02F) {
            return;
        }
        // Text goes through the number font path.
        Component line = VetturaFonts.number(s);
        double width = font.width(line) * scale;
        // A negative align anchors the left edge at x, zero centres on x, and a positive value
        // puts the right edge at x. width is already multiplied by scale.
        double left = align < 0 ? x : align == 0 ? x - width / 2 : x - width;
        g.pose().pushPose();
        g.pose().translate(snap(left), snap(y), 0);
        g.pose().scale(scale, scale, 1F);
        // Alpha goes in the top byte; rgb is masked to 24 bits so stray high bits cannot alter it.
        g.drawString(font, line, 0, 0,
                (Math.round(alpha * 255F) << 24) | (rgb & 0xFFFFFF), shadow);
        g.pose().popPose();
    }

    /**
     * A shape's coverage at a point, given the size of one device-pixel cell,
     * in the shape's own units.
     */
    @FunctionalInterface
    interface Coverage {
        double at(double x, double y, double cell);
    }

    /** A shape drawn by coverage, built into a texture and rebuilt when the GUI scale changes. */
    static final class Mask {

        private final ResourceLocation id;
        private final double w;
        private final double h;
        private final Coverage coverage;

        private DynamicTexture texture;
        /**
         * No real scale is -1, so the first draw always builds. pw and ph hold the texture size in
         * device pixels for builtScale.
         */
        private int builtScale = -1;
        private int pw;
        private int ph;

        Mask(String name, double w, double h, Coverage coverage) {
            this.id = ResourceLocation.fromNamespaceAndPath("vettura", "dynamic/dash_" + name);
            this.w = w;
            this.h = h;
            this.coverage = coverage;
        }

        private void build() {
            int s = scale();
            if (texture != null && builtScale == s) {
                return;
            }
            // Rounded up so the whole shape fits: w 10.2 at scale 3 gives 31 pixels.
            pw = (int) Math.ceil(w * s);
            ph = (int) Math.ceil(h * s);
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, pw, ph, true);
            for (int py = 0; py < ph; py++) {
                for (int px = 0; px < pw; px++) {
                    // Sample the shape at the centre of each device pixel.
                    double gx = (px + 0.5) / s;
                    double gy = (py + 0.5) / s;
                    // cell is one device pixel in GUI units, 1/3 at scale 3, and the result is
                    // clamped to 0..1.
                    double c = Math.max(0, Math.min(1, coverage.at(gx, gy, 1.0 / s)));
                    int a = (int) Math.round(c * 255);
                    // Pixels are white with coverage as alpha, so the vertex colour alone sets the
                    // hue; empty pixels are stored as all zero.
                    int rgba = a == 0 ? 0 : (a << 24) | 0xFFFFFF;
                    image.setPixelRGBA(px, py, rgba);
                }
            }
            texture = new DynamicTexture(image);
            Minecraft.getInstance().getTextureManager().register(id, texture);
            builtScale = s;
        }

        void draw(GuiGraphics g, double x, double y, double[] vertices, int rgb, float alpha) {
            // Fewer than six numbers is less than one triangle, which also covers sector's empty
            // result.
            if (alpha <= 0 || vertices.length < 6) {
                return;
            }
            build();
            // The shape's own corner lands on the device-pixel grid.
            int s = builtScale;
            // Only the origin is rounded; vertex offsets keep their fractional device-pixel
            // positions.
            double ox = Math.round(x * s);
            double oy = Math.round(y * s);

            g.flush(); // anything buffered must not ride in under our shader
            RenderSystem.setShaderTexture(0, id);
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            // A white shader colour leaves all tinting to the per-vertex colour.
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Triangles may come in either winding.
            RenderSystem.disableCull();

            g.pose().pushPose();
            // After this scale, vertex coordinates are in device pixels, the same units as ox, oy,
            // pw and ph.
            g.pose().scale(1F / s, 1F / s, 1F);
            Matrix4f m = g.pose().last().pose();
            BufferBuilder b = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX_COLOR);
            int r = (rgb >> 16) & 0xFF;
            int gr = (rgb >> 8) & 0xFF;
            int bl = rgb & 0xFF;
            int a = Math.round(Math.min(1F, alpha) * 255F);
            // vertices holds x,y pairs in GUI units relative to (x, y), three pairs per triangle;
            // a trailing odd number is skipped.
            for (int i = 0; i + 1 < vertices.length; i += 2) {
                // Clamp to the mask's bounds so the texture is never sampled outside it.
                double px = Math.max(0, Math.min(pw, vertices[i] * s));
                double py = Math.max(0, Math.min(ph, vertices[i + 1] * s));
                // UV is the clamped position divided by the texture size, so u and v stay in 0..1
                // and each vertex samples the texel under it.
                b.addVertex(m, (float) (ox + px), (float) (oy + py), 0F)
                        .setUv((float) (px / pw), (float) (py / ph))
                        .setColor(r, gr, bl, a);
            }
            BufferUploader.drawWithShader(b.buildOrThrow());
            RenderSystem.enableCull();
            g.pose().popPose();
        }

        /** The whole mask as an axis-aligned quad. */
        void draw(GuiGraphics g, double x, double y, int rgb, float alpha) {
            // The two triangles (0,0),(0,h),(w,h) and (0,0),(w,h),(w,0) cover the w by h
            // rectangle.
            draw(g, x, y, new double[]{0, 0, 0, h, w, h, 0, 0, w, h, w, 0}, rgb, alpha);
        }
    }

    /**
     * A sector as a fan, in the dial's own frame: 0 degrees straight up,
     * clockwise. Each link spans no more than four degrees.
     */
    static double[] sector(double cx, double cy, double radius,
                           double fromDegrees, double toDegrees) {
        if (toDegrees <= fromDegrees) {
            return new double[0];
        }
        // Every triangle gets an equal share of the arc, no wider than 4 degrees: 0 to 90 gives
        // ceil(22.5) = 23 links of about 3.91 degrees.
        int links = (int) Math.ceil((toDegrees - fromDegrees) / 4.0);
        double[] t = new double[links * 6];
        for (int i = 0; i < links; i++) {
            double a0 = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * i / links);
            double a1 = Math.toRadians(fromDegrees + (toDegrees - fromDegrees) * (i + 1) / links);
            t[i * 6]     = cx;
            t[i * 6 + 1] = cy;
            // sin for x and minus cos for y put 0 degrees straight up and turn clockwise, since
            // GUI y grows downward; 90 degrees lands at (cx + radius, cy).
            t[i * 6 + 2] = cx + Math.sin(a0) * radius;
            t[i * 6 + 3] = cy - Math.cos(a0) * radius;
            t[i * 6 + 4] = cx + Math.sin(a1) * radius;
            t[i * 6 + 5] = cy - Math.cos(a1) * radius;
        }
        return t;
    }

    /** A quad as two triangles, corners in order around the shape. */
    static double[] quad(double ax, double ay, double bx, double by,
                         double cx, double cy, double dx, double dy) {
        // Both triangles share corner a and the diagonal from a to c.
        return new double[]{
                ax, ay, bx, by, cx, cy,
                ax, ay, cx, cy, dx, dy,
        };
    }

    /**
     * A horizontal gradient as coloured quads, one between each pair of
     * neighbouring stops.
     */
    static void hGradient(GuiGraphics g, double x0, double y0, double x1, double y1,
                          int rgb, double[] stops, float[] alphas) {
        g.flush();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int r = (rgb >> 16) & 0xFF;
        int gr = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        // stops are fractions of the x0..x1 span, and alphas gives one alpha per stop at the same
        // index. Fewer than two stops adds no quad.
        for (int i = 0; i + 1 < stops.length; i++) {
            float xa = (float) (x0 + (x1 - x0) * stops[i]);
            float xb = (float) (x0 + (x1 - x0) * stops[i + 1]);
            int aa = Math.round(alphas[i] * 255F);
            int ab = Math.round(alphas[i + 1] * 255F);
            // Each quad ramps from stop i's alpha on its left edge to stop i+1's alpha on its
            // right.
            b.addVertex(m, xa, (float) y0, 0F).setColor(r, gr, bl, aa);
            b.addVertex(m, xa, (float) y1, 0F).setColor(r, gr, bl, aa);
            b.addVertex(m, xb, (float) y1, 0F).setColor(r, gr, bl, ab);
            b.addVertex(m, xb, (float) y0, 0F).setColor(r, gr, bl, ab);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
    }
}
