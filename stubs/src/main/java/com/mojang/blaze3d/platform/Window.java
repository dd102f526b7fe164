/* Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.Window: a window with a settable
   framebuffer size and GUI scale; the scaled GUI size is computed from them. There is no GLFW
   window, so the handle is 0. */
package com.mojang.blaze3d.platform;

public final class Window {
    private int width;
    private int height;
    private double guiScale = 1.0;

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getWindow() {
        return 0L;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getGuiScale() {
        return guiScale;
    }

    public void setGuiScale(double scale) {
        this.guiScale = scale;
    }

    public int getGuiScaledWidth() {
        int w = (int) (width / guiScale);
        return width / guiScale > w ? w + 1 : w;
    }

    public int getGuiScaledHeight() {
        int h = (int) (height / guiScale);
        return height / guiScale > h ? h + 1 : h;
    }
}
