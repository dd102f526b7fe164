/*
 * A key glyph for the interface: a key cap with the binding's name, or a small mouse with the
 * bound button lit. of() keeps the mapping and reads its key at draw time, so a rebinding shows at
 * once. The scroll-wheel glyph rolls for a moment after scrolled() is called.
 */
package com.ixrebex.vettura.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A drawable key or mouse-button glyph, 11 GUI pixels tall. */
public final class KeyHint {

    /** The mouse wheel, scrolled. */
    public static final KeyHint MOUSE_SCROLL = new KeyHint(null, Mouse.SCROLL);
    /** The middle mouse button. */
    public static final KeyHint MOUSE_MIDDLE = new KeyHint(null, Mouse.MIDDLE);

    private static final float HEIGHT = 11, PAD = 3, MOUSE_W = 8;
    private static final int CAP = 0x1E2124, INK = 0xE8E4DC, LIT = 0xE0A84A;
    /** How long the wheel rolls after a scroll, and how long one roll of its mark takes. */
    private static final long ROLL_NANOS = 400_000_000L, TURN_NANOS = 200_000_000L;

    /** nanoTime of the last scroll; 0 before any. */
    private static volatile long scrolledAt;

    private enum Mouse { LEFT, RIGHT, MIDDLE, SCROLL }

    @Nullable private final KeyMapping key;
    @Nullable private final Mouse mouse;

    private KeyHint(@Nullable KeyMapping key, @Nullable Mouse mouse) {
        this.key = key;
        this.mouse = mouse;
    }

    /** The glyph for a binding: a mouse for the three main buttons, otherwise a key cap. */
    public static KeyHint of(KeyMapping key) {
        return new KeyHint(key, null);
    }

    /** Starts the scroll glyph's roll; called when a scroll was used. */
    public static void scrolled() {
        scrolledAt = System.nanoTime();
    }

    /** Width in GUI pixels: a mouse is narrow, a cap fits its name and is at least square. */
    public float width(Font font) {
        if (mouse() != null) {
            return MOUSE_W;
        }
        return Math.max(HEIGHT, font.width(name()) + PAD * 2);
    }

    /** Draws the glyph with its top left at (x, y), at opacity {@code alpha}. */
    public void draw(GuiGraphics g, Font font, float x, float y, float alpha, long nowNanos) {
        if (alpha <= .02f) {
            return;
        }
        Mouse m = mouse();
        if (m != null) {
            mouse(g, m, x, y, alpha, nowNanos);
            return;
        }
        Component name = name();
        float w = Math.max(HEIGHT, font.width(name) + PAD * 2);
        UiShapes.box(g, x, y, w, HEIGHT, 2, CAP, .85f * alpha, INK, .55f * alpha, 0, 0);
        // The font's capitals are 7 pixels tall, which leaves 2 above and below in the cap.
        UiDraw.text(g, font, name, x + (w - font.width(name)) / 2f, y + 2, INK, alpha);
    }

    /** The mouse button this glyph shows, or null for a key cap. */
    @Nullable
    private Mouse mouse() {
        if (mouse != null || key == null) {
            return mouse;
        }
        InputConstants.Key k = key.getKey();
        if (k.getType() != InputConstants.Type.MOUSE) {
            return null;
        }
        // GLFW numbers the left, right and middle buttons 0, 1 and 2; other buttons get a cap.
        return switch (k.getValue()) {
            case 0 -> Mouse.LEFT;
            case 1 -> Mouse.RIGHT;
            case 2 -> Mouse.MIDDLE;
            default -> null;
        };
    }

    private Component name() {
        return key != null ? key.getTranslatedKeyMessage() : Component.empty();
    }

    /** A mouse outline split into two buttons, the bound one or the wheel lit. */
    private static void mouse(GuiGraphics g, Mouse m, float x, float y, float a, long now) {
        UiShapes.box(g, x, y, MOUSE_W, HEIGHT, 4, CAP, .85f * a, INK, .8f * a, 0, 0);
        // The split between the buttons, and the buttons' lower edge.
        UiShapes.fill(g, x + 3.75f, y + .5f, .5f, 4, 0, INK, .6f * a);
        UiShapes.fill(g, x + .5f, y + 4.25f, MOUSE_W - 1, .5f, 0, INK, .6f * a);
        switch (m) {
            case LEFT -> UiShapes.fill(g, x + 1.25f, y + 1.25f, 2.25f, 2.75f, 1, LIT, a);
            case RIGHT -> UiShapes.fill(g, x + 4.5f, y + 1.25f, 2.25f, 2.75f, 1, LIT, a);
            case MIDDLE -> UiShapes.fill(g, x + 3, y + 1.5f, 2, 3.5f, 1, LIT, a);
            case SCROLL -> {
                UiShapes.fill(g, x + 3, y + 1.5f, 2, 3.5f, 1, LIT, a);
                long since = now - scrolledAt;
                if (scrolledAt != 0 && since >= 0 && since < ROLL_NANOS) {
                    // A dark tread mark runs down the wheel, again and again until the roll ends.
                    float k = (since % TURN_NANOS) / (float) TURN_NANOS;
                    UiShapes.fill(g, x + 3, y + 1.5f + k * 3, 2, .5f, 0, CAP, a);
                }
            }
        }
    }
}
