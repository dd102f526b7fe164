/*
 * Packs a 0xRRGGBB colour and a 0..1 opacity into the ARGB int that GuiGraphics takes for text,
 * fills and gradients.
 */
package com.ixrebex.vettura.client.ui;

/** Colour packing shared by the mod's screens and HUD pieces. */
public final class UiStyle {

    private UiStyle() {}

    /**
     * The colour {@code rgb} at opacity {@code alpha}, as ARGB. Alpha is clamped to 0..1 and
     * rounded to a byte, so .5 gives 0x80; high bits in {@code rgb} are dropped.
     */
    public static int argb(int rgb, float alpha) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
