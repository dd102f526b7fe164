/*
 * Static drawing helpers for the interface. Panels, labels and buttons all go through
 * UiShapes.box, with every alpha multiplied by the caller's fade value a. Text is drawn at the
 * origin of a pose translated to the snapped position. note lays out a multi-line box beside the
 * cursor and keeps it inside a 4-pixel screen margin. button returns its sink so the caller can
 * shift its label by the same amount.
 */
package com.ixrebex.vettura.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class UiDraw {

    private UiDraw() {}

    /**
     * panel and label pass identical arguments to UiShapes.box except the fifth, which is 4 here
     * and 3 for label.
     */
    public static void panel(GuiGraphics g, float x, float y, float w, float h, float a) {
        UiShapes.box(g, x, y, w, h, 4, 0x101010, .62f * a, 0xE8E4DC, .28f * a,
                .22f * a, 0);
    }

    public static void label(GuiGraphics g, float x, float y, float w, float h, float a) {
        UiShapes.box(g, x, y, w, h, 3, 0x101010, .62f * a, 0xE8E4DC, .28f * a,
                .22f * a, 0);
    }

    /**
     * Returns the press depth the label should be drawn at (0 unheld, 1 fully sunk).
     */
    public static float button(GuiGraphics g, float x, float y, float w, float h, boolean hover,
            boolean down, boolean enabled, float a) {
        // The box is drawn shifted down by sink, and the same value is returned so the label
        // follows it; an unpressed button returns 0.
        float sink = down ? UiTween.snap(1f) : 0f;
        // A press takes precedence over hover, and hover only changes the fill when the button is
        // enabled.
        int v = down ? 0x08090A : hover && enabled ? 0x1E2124 : 0x101010;
        float fill = down ? .80f : hover && enabled ? .72f : .62f;
        // The disabled check comes first, so hovering a disabled button keeps the faint edge of
        // .14.
        float edge = !enabled ? .14f : hover ? .55f : .28f;
        UiShapes.box(g, x, y + sink, w, h, 3, v, fill * a, 0xE8E4DC, edge * a, 0, 0);
        return sink;
    }

    /**
     * Draws text at the given screen coordinates, snapped through UiTween.snap.
     */
    public static void text(GuiGraphics g, Font font, Component text, float x, float y, int rgb,
            float a) {
        // Near-invisible text (alpha at or below .02) is skipped before any pose push.
        if (a <= .02f) {
            return;
        }
        // drawString takes int coordinates, so the fractional snapped position goes into the pose
        // instead; the push/pop pair keeps that translation out of later draws.
        g.pose().pushPose();
        g.pose().translate(UiTween.snap(x), UiTween.snap(y), 0);
        g.drawString(font, text, 0, 0, UiStyle.argb(rgb, a), false);
        g.pose().popPose();
    }

    public static void centred(GuiGraphics g, Font font, Component text, float cx, float y,
            int rgb, float a) {
        // Example: text 40 wide centred at cx 100 starts at x 80.
        text(g, font, text, cx - font.width(text) / 2f, y, rgb, a);
    }

    /** The cursor note: dark panel, light type, kept inside the screen edges. */
    public static void note(GuiGraphics g, Font font, List<FormattedCharSequence> lines, int mx,
            int my, int screenW, int screenH) {
        // An empty list draws nothing, not even the box.
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        float pad = 5;
        float lineHeight = font.lineHeight + 2;
        float w = width + pad * 2;
        // A 2-pixel gap follows every line but the last. Example: with font.lineHeight 9 and 3
        // lines, 3*11 - 2 + 10 = 41.
        float h = lines.size() * lineHeight - 2 + pad * 2;
        // The note starts 10 right of the cursor and 4 above it.
        float x = mx + 10;
        float y = my - 4;
        // If it would pass the right margin, it flips to end 10 left of the cursor.
        if (x + w > screenW - 4) {
            x = mx - 10 - w;
        }
        // If it would pass the bottom margin, it moves up to end exactly at the margin.
        if (y + h > screenH - 4) {
            y = screenH - 4 - h;
        }
        // These clamps run last, so a note larger than the screen overflows right and down, never
        // past the left or top edge.
        x = Math.max(4, x);
        y = Math.max(4, y);
        UiShapes.box(g, x, y, w, h, 3, 0x101010, .92f, 0xE8E4DC, .28f, .22f, 0);
        float ty = y + pad;
        for (FormattedCharSequence line : lines) {
            // Positions are rounded because drawString takes ints; unlike text, these lines are
            // not snapped through UiTween.
            g.drawString(font, line, Math.round(x + pad), Math.round(ty), UiStyle.argb(
                    0xE8E4DC, 1f), false);
            ty += lineHeight;
        }
    }
}
