/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.NativeImage: an in-memory image of
   ABGR ints (alpha in the top byte, red in the low byte) with real PNG reading/writing through
   javax.imageio; GPU upload/download accept their calls and do nothing. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream in) throws IOException {
        return read(Format.RGBA, in);
    }

    public static NativeImage read(Format format, InputStream in) throws IOException {
        // ImageIO also decodes formats other than PNG, such as JPEG or BMP, which the real class
        // rejects because it checks for a PNG header.
        BufferedImage src = ImageIO.read(in);
        if (src == null) throw new IOException("Could not load image: not a readable PNG");
        NativeImage img = new NativeImage(format == null ? Format.RGBA : format, src.getWidth(), src.getHeight(), false);
        for (int y = 0; y < img.height; y++) {
            for (int x = 0; x < img.width; x++) {
                img.pixels[y * img.width + x] = swapRB(src.getRGB(x, y));
            }
        }
        return img;
    }

    private static int swapRB(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Any format is read as one int per pixel here; the real class accepts only RGBA images in
     * this call and throws for the others.
     */
    public int getPixelRGBA(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        return pixels()[y * width + x];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        }
        pixels()[y * width + x] = abgr;
    }

    public int[] getPixelsRGBA() {
        return pixels().clone();
    }

    public void fillRect(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) setPixelRGBA(i, j, abgr);
        }
    }

    public void flipY() {
        int[] p = pixels();
        for (int y = 0; y < height / 2; y++) {
            int a = y * width;
            int b = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int t = p[a + x];
                p[a + x] = p[b + x];
                p[b + x] = t;
            }
        }
    }

    public void resizeSubRectTo(int x, int y, int w, int h, NativeImage dest) {
        for (int j = 0; j < dest.height; j++) {
            for (int i = 0; i < dest.width; i++) {
                // Nearest-neighbour sampling: with w = 4 and dest.width = 2, destination columns 0
                // and 1 read source columns x and x + 2; the real class resizes with
                // stb_image_resize filtering instead.
                int sx = x + i * w / dest.width;
                int sy = y + j * h / dest.height;
                dest.setPixelRGBA(i, j, getPixelRGBA(sx, sy));
            }
        }
    }

    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        pixels();
    }

    public void upload(int level, int xOffset, int yOffset, int unpackSkipPixels, int unpackSkipRows,
            int w, int h, boolean blur, boolean clamp, boolean mipmap, boolean autoClose) {
        pixels();
        if (autoClose) close();
    }

    public void downloadTexture(int level, boolean opaque) {
        pixels();
    }

    public void writeToFile(File file) throws IOException {
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int[] p = pixels();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) out.setRGB(x, y, swapRB(p[y * width + x]));
        }
        if (!ImageIO.write(out, "png", file)) throw new IOException("No PNG writer");
    }

    @Override
    public void close() {
        pixels = null;
    }

    public enum Format {
        RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE
    }
}
