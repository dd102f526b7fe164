/*
 * Screen for the road planner's shapes tab. The player picks a kind (bridge, turn, loop,
 * roundabout), adjusts that kind's numeric rows and places the result from the planner's start.
 * All values live in RoadShapes' static fields, so they persist between openings, and
 * RoadShapes.begin reads the same fields when Place is pressed. render recomputes the panel
 * position every frame, and mouseClicked repeats the same layout arithmetic using the position
 * from the last frame. The two must stay in step or clicks will miss the buttons.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.road.RoadPlannerItem;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/** Shape builder: pick a kind, adjust its parameters and place it from the
 *  planner's start. While shift is held the numeric rows step by five. */
public final class RoadShapeScreen extends Screen {
    private static final String LANG = "screen.vettura.road_shapes.";
    private static final float PANEL_W = 300;
    private static final float PANEL_H = 176;
    private static final float PAD = 10;
    private static final float BUTTON_H = 16;
    private static final float ROW_H = 20;
    private static final float STEP_W = 16;
    private static final float VALUE_W = 64;

    private float panelX;
    private float panelY;

    public RoadShapeScreen() {
        super(Component.translatable(LANG + "title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private static Component t(String key, Object... args) {
        return Component.translatable(LANG + key, args);
    }

    /**
     * These are row identifiers, not positions. rows() decides which of them a kind shows and in
     * what order.
     */
    private static final int LENGTH = 0, RADIUS = 1, ANGLE = 2, HEIGHT = 3, SIDE = 4;

    /**
     * The switch covers every Kind with no default, so adding a kind without a row list will not
     * compile.
     */
    private static int[] rows() {
        return switch (RoadShapes.kind) {
            case BRIDGE -> new int[]{LENGTH, HEIGHT};
            case TURN -> new int[]{RADIUS, ANGLE, HEIGHT, SIDE};
            case LOOP -> new int[]{RADIUS, HEIGHT, SIDE};
            case ROUNDABOUT -> new int[]{RADIUS, SIDE};
        };
    }

    private static Component label(int row) {
        return t(switch (row) {
            case LENGTH -> "length";
            case RADIUS -> "radius";
            case ANGLE -> "angle";
            case HEIGHT -> "height";
            default -> "side";
        });
    }

    private static Component value(int row) {
        return switch (row) {
            case LENGTH -> t("blocks", RoadShapes.length);
            case RADIUS -> t("blocks", RoadShapes.radius);
            case ANGLE -> Component.literal(RoadShapes.angle + "°");
            case HEIGHT -> t("blocks", (RoadShapes.height > 0 ? "+" : "") + RoadShapes.height);
            default -> t(RoadShapes.right ? "right" : "left");
        };
    }

    /**
     * Each call moves a value by one notch and clamps it: length and radius move by 4, angle by
     * 45, height by 1. A value at its limit stays put, for example radius 160 plus one notch is
     * still 160.
     */
    private static void step(int row, int by) {
        switch (row) {
            case LENGTH -> RoadShapes.length = Mth.clamp(RoadShapes.length + 4 * by, 4, 192);
            case RADIUS -> RoadShapes.radius = Mth.clamp(RoadShapes.radius + 4 * by, 8, 160);
            case ANGLE -> RoadShapes.angle = Mth.clamp(RoadShapes.angle + 45 * by, 45, 180);
            case HEIGHT -> {
                // A bridge never has a height of zero.
                int h = Mth.clamp(RoadShapes.height + by, -RoadShapes.MOST_HEIGHT, RoadShapes.MOST_HEIGHT);
                // Stepping onto zero jumps past it in the step's direction, so a bridge at +1
                // stepped down lands on −1. A zero step, used when the kind changes, lifts a zero
                // height to +1.
                if (h == 0 && RoadShapes.kind == RoadShapes.Kind.BRIDGE) h = by != 0 ? Integer.signum(by)
                        : (RoadShapes.height < 0 ? -1 : 1);
                RoadShapes.height = h;
            }
            default -> RoadShapes.right = !RoadShapes.right;
        }
    }

    /**
     * Kind buttons sit below the title line, the rows below the kind buttons, and the Place button
     * is pinned to the panel's bottom padding.
     */
    private float kindsY() { return panelY + PAD + font.lineHeight + 8; }
    private float rowsY() { return kindsY() + BUTTON_H + PAD; }
    private float placeY() { return panelY + PANEL_H - PAD - BUTTON_H; }

    /**
     * Place is enabled only when the item in the main hand reports a start. Both render and
     * mouseClicked check this.
     */
    private boolean hasStart() {
        return minecraft != null && minecraft.player != null
                && RoadPlannerItem.start(minecraft.player.getMainHandItem()) != null;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height,
                UiStyle.argb(658188, 0.35f), UiStyle.argb(658188, 0.6f));
        panelX = (width - PANEL_W) / 2f;
        // The top is held at least 24 pixels down, which leaves space for the tab row drawn above
        // the panel on short windows.
        panelY = Math.max(24f, (height - PANEL_H) / 2f);
        // Passing 2 marks the shapes tab as the current one.
        RoadTabs.draw(g, font, panelX, panelY, PANEL_W, 2, mouseX, mouseY);
        UiDraw.panel(g, panelX, panelY, PANEL_W, PANEL_H, 1f);

        float x = panelX + PAD;
        float w = PANEL_W - PAD * 2;
        UiDraw.text(g, font, title, x, panelY + PAD, 15262940, 1f);

        RoadShapes.Kind[] kinds = RoadShapes.Kind.values();
        // Kind buttons split the inner width with 6-pixel gaps. With four kinds and a 280-pixel
        // width each is (280 − 18) / 4 = 65.5 wide.
        float kw = (w - 6 * (kinds.length - 1)) / kinds.length;
        for (int i = 0; i < kinds.length; i++) {
            button(g, x + i * (kw + 6), kindsY(), kw,
                    t(kinds[i].name().toLowerCase(Locale.ROOT)), RoadShapes.kind == kinds[i], true, mouseX, mouseY);
        }

        int[] rows = rows();
        for (int i = 0; i < rows.length; i++) {
            float y = rowsY() + i * ROW_H;
            float right = x + w;
            UiDraw.text(g, font, label(rows[i]), x, y + (BUTTON_H - font.lineHeight) / 2f + 1,
                    11052188, 1f);
            if (rows[i] == SIDE) {
                // The side row is one wide button covering both step buttons and the value, so a
                // click anywhere there toggles left and right.
                button(g, right - VALUE_W - STEP_W * 2 - 8, y, VALUE_W + STEP_W * 2 + 8,
                        value(SIDE), false, true, mouseX, mouseY);
            } else {
                button(g, right - STEP_W, y, STEP_W, Component.literal("+"), false, true, mouseX, mouseY);
                UiDraw.centred(g, font, value(rows[i]), right - STEP_W - 4 - VALUE_W / 2f,
                        y + (BUTTON_H - font.lineHeight) / 2f + 1, 15262940, 1f);
                button(g, right - STEP_W - 8 - VALUE_W - STEP_W, y, STEP_W,
                        Component.literal("-"), false, true, mouseX, mouseY);
            }
        }

        boolean start = hasStart();
        UiDraw.text(g, font, t(start ? "hint" : "need_start"), x,
                placeY() - font.lineHeight - 5, start ? 11052188 : 14723146, 1f);
        button(g, x, placeY(), w, t("place"), false, start, mouseX, mouseY);
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void button(GuiGraphics g, float x, float y, float w, Component text,
                        boolean on, boolean enabled, int mouseX, int mouseY) {
        // A disabled button never shows hover, so the greyed Place button stays inert to the eye.
        boolean hover = enabled && inside(mouseX, mouseY, x, y, w, BUTTON_H);
        // The returned sink offset moves the label down with a pressed button face.
        float sink = UiDraw.button(g, x, y, w, BUTTON_H, hover, on, enabled, 1f);
        UiDraw.centred(g, font, text, x + w / 2f, y + sink + (BUTTON_H - font.lineHeight) / 2f + 1,
                !enabled ? 11052188 : (on || hover) ? 14723146 : 15262940, 1f);
    }

    /**
     * Plays the UI click and runs the action. Returning true tells the caller the click was
     * consumed.
     */
    private boolean click(Runnable what) {
        if (minecraft != null) minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
        what.run();
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click is handled, and only with a client instance present. Other buttons go
        // straight to the default handling.
        if (button == 0 && minecraft != null) {
            if (RoadTabs.click(minecraft, panelX, panelY, PANEL_W, 2, mouseX, mouseY)) return true;
            float x = panelX + PAD;
            float w = PANEL_W - PAD * 2;

            RoadShapes.Kind[] kinds = RoadShapes.Kind.values();
            float kw = (w - 6 * (kinds.length - 1)) / kinds.length;
            for (int i = 0; i < kinds.length; i++) {
                RoadShapes.Kind k = kinds[i];
                if (inside(mouseX, mouseY, x + i * (kw + 6), kindsY(), kw, BUTTON_H)) {
                    return click(() -> {
                        RoadShapes.kind = k;
                        // A zero step does not change the value and only runs the bridge rule, so
                        // switching to a bridge whose height was left at 0 by another kind comes
                        // back at +1.
                        step(HEIGHT, 0); // keeps a bridge's height off zero
                    });
                }
            }

            int[] rows = rows();
            for (int i = 0; i < rows.length; i++) {
                int row = rows[i];
                float y = rowsY() + i * ROW_H;
                float right = x + w;
                if (row == SIDE) {
                    if (inside(mouseX, mouseY, right - VALUE_W - STEP_W * 2 - 8, y,
                            VALUE_W + STEP_W * 2 + 8, BUTTON_H)) return click(() -> step(SIDE, 1));
                } else {
                    // Shift repeats single steps rather than stepping by five times the notch, so
                    // clamping and the bridge zero-skip apply at every step. Length 24 with shift
                    // becomes 44, and a bridge at +3 with shift minus goes 2, 1, −1, −2, −3.
                    int by = hasShiftDown() ? 5 : 1;
                    if (inside(mouseX, mouseY, right - STEP_W, y, STEP_W, BUTTON_H))
                        return click(() -> {
                            for (int n = 0; n < by; n++) step(row, 1);
                        });
                    if (inside(mouseX, mouseY, right - STEP_W - 8 - VALUE_W - STEP_W, y, STEP_W, BUTTON_H))
                        return click(() -> {
                            for (int n = 0; n < by; n++) step(row, -1);
                        });
                }
            }

            if (hasStart() && inside(mouseX, mouseY, x, placeY(), w, BUTTON_H))
                return click(() -> {
                    // The screen closes only when RoadShapes.begin accepts the shape. On failure
                    // it stays open so the player can see the overlay message.
                    if (RoadShapes.begin(minecraft)) onClose();
                });
            return super.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
