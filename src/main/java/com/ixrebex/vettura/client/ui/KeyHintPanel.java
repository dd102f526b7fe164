/*
 * A HUD panel of key rows: each row shows up to two key glyphs and a label, the labels lined up in
 * one column. The panel sits 4 pixels from the top and from the right edge, or the left one after
 * onLeft(), and is as wide as its widest row. It fades in and out over HintStyle.FADE_SECONDS as
 * shown changes, sliding 2 pixels as it fades; while fading out it keeps drawing the last rows it
 * was shown with. bottom() gives the y just below the panel as last drawn.
 */
package com.ixrebex.vettura.client.ui;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A panel listing keys and what they do, drawn each frame by its owner. */
public final class KeyHintPanel {

    private static final float MARGIN = 4, PAD = 5, ROW = 13, KEY_GAP = 3, LABEL_GAP = 5;
    /** The key glyphs are 11 tall; the rows leave 2 between them. */
    private static final float ROW_GAP = 2;
    private static final int INK = 0xE8E4DC, MUTED = 0xA8A49C;

    /**
     * One line: up to two keys, then the label. A row without keys shows its label alone in the
     * label column, dimmed.
     */
    public record Row(@Nullable KeyHint first, @Nullable KeyHint second, Component label) {
        public Row(KeyHint key, Component label) {
            this(key, null, label);
        }
    }

    private boolean left;
    private float fade;
    /** nanoTime of the previous render; 0 before the first. */
    private long last;
    /** The rows last shown, kept so the panel can fade out with them. */
    private List<Row> rows = List.of();
    private float bottom = MARGIN;

    /** Puts the panel on the left edge instead of the right. */
    public KeyHintPanel onLeft() {
        left = true;
        return this;
    }

    /** The y just below the panel as last drawn, in the caller's GUI coordinates. */
    public float bottom() {
        return bottom;
    }

    /** Advances the fade and draws the panel; call every frame, shown or not. */
    public void render(GuiGraphics g, int screenWidth, List<Row> rows, boolean shown) {
        long now = System.nanoTime();
        // Elapsed seconds, capped at 0.2 so a stall does not skip the fade, over the fade time.
        float step = Math.min(0.2f, (now - last) / 1_000_000_000f) / HintStyle.FADE_SECONDS;
        last = now;
        boolean on = shown && !rows.isEmpty();
        if (on) {
            this.rows = List.copyOf(rows);
        }
        fade = on ? Math.min(1, fade + step) : Math.max(0, fade - step);
        if (fade <= .02f || this.rows.isEmpty()) {
            return;
        }

        Font font = VetturaFonts.font();
        float keysW = 0, labelW = 0;
        for (Row row : this.rows) {
            keysW = Math.max(keysW, keysWidth(row, font));
            labelW = Math.max(labelW, font.width(row.label()));
        }
        float w = PAD * 2 + keysW + (keysW > 0 ? LABEL_GAP : 0) + labelW;
        float h = PAD * 2 + this.rows.size() * ROW - ROW_GAP;
        float eased = UiTween.Ease.OUT.apply(fade);
        float x = left ? MARGIN : screenWidth - MARGIN - w;
        // Drops into place from 2 pixels higher as it fades in.
        float y = MARGIN - UiTween.snap((1 - eased) * 2);
        bottom = y + h;

        UiDraw.panel(g, x, y, w, h, fade);
        float labelX = x + PAD + keysW + (keysW > 0 ? LABEL_GAP : 0);
        float ry = y + PAD;
        for (Row row : this.rows) {
            float kx = x + PAD;
            if (row.first() != null) {
                row.first().draw(g, font, kx, ry, fade, now);
                kx += row.first().width(font) + KEY_GAP;
            }
            if (row.second() != null) {
                row.second().draw(g, font, kx, ry, fade, now);
            }
            boolean bare = row.first() == null && row.second() == null;
            // The label's top lines up with the text inside the key caps.
            UiDraw.text(g, font, row.label(), labelX, ry + 2, bare ? MUTED : INK, fade);
            ry += ROW;
        }
    }

    private static float keysWidth(Row row, Font font) {
        float w = 0;
        if (row.first() != null) {
            w += row.first().width(font);
        }
        if (row.second() != null) {
            w += (w > 0 ? KEY_GAP : 0) + row.second().width(font);
        }
        return w;
    }
}
