/*
 * Draws a padded hint label, optionally preceded by key glyphs, placed right of and above an
 * anchor and kept within the screen width. The fade value drives both the opacity and a short
 * upward slide.
 */
package com.ixrebex.vettura.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The small hint label drawn beside an anchor. */
public final class HintStyle {
  public static final float FADE_SECONDS = 0.15f;
  private static final float KEY_GAP = 3, PAD_X = 4, HEIGHT = 15;

  private HintStyle() {}

  /**
   * Draws a hint label near the anchor, kept within the screen width.
   */
  public static void draw(GuiGraphics g, Component label, int anchorX, int anchorY, int width, float fade) {
    // Delegates with an empty key list, so the label starts right after the left padding.
    draw(g, java.util.List.of(), label, anchorX, anchorY, width, fade);
  }

  /** The anchored hint with key glyphs ahead of the label. */
  public static void draw(GuiGraphics g, java.util.List<KeyHint> keys, Component label,
      int anchorX, int anchorY, int width, float fade) {
    // Below 0.02 nothing is measured or drawn.
    if (fade <= 0.02f) return;
    var font = VetturaFonts.font();
    float keysWidth = 0;
    for (var key : keys) keysWidth += key.width(font) + KEY_GAP;
    float w = PAD_X * 2 + keysWidth + font.width(label);
    float eased = UiTween.Ease.OUT.apply(fade);
    // Prefers 11 px right of the anchor, clamped to [PAD_X, width - w - PAD_X]. For example, width
    // 320, w 100 and anchor 300 give x 216.
    float x = Math.max(PAD_X, Math.min(width - w - PAD_X, anchorX + 11));
    // Sits 19 px above the anchor but never above y 4, plus a snapped offset of up to 2 px that
    // shrinks to zero as fade reaches 1.
    float y = Math.max(4, anchorY - 19) + UiTween.snap((1 - eased) * 2);
    UiDraw.label(g, x, y, w, HEIGHT, fade);
    // One timestamp is shared by all keys drawn in this call.
    long now = System.nanoTime();
    float at = x + PAD_X;
    for (var key : keys) {
      key.draw(g, font, at, y + 2, fade, now);
      at += key.width(font) + KEY_GAP;
    }
    UiDraw.text(g, font, label, at, y + 4, 0xE8E4DC, fade);
  }
}
