/*
 * Draws every HUD element as a labelled box over the live world and lets the player move, resize
 * and hide each one, with a centred bar holding Reset all, Cancel and Save, plus a packed-save
 * toggle outside production. The constructor opens a HudLayout edit session. Drags, scrolls, eye
 * clicks and resets write straight into that session through edit or setHidden, so render always
 * shows the pending state. Save commits through saveEdit or saveEditAsPacked, while onClose and
 * removed call cancelEdit. Clicks are tested against the bar first, then the eye toggles, then the
 * element boxes.
 */
package com.ixrebex.vettura.client;

import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.nio.file.Path;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * The in-game HUD layout editor.
 *
 * <ul>
 * <li>Drag anything to move it; it snaps to centre lines and the margins
 * (hold shift to drop the snap).</li>
 * <li>Scroll over an element to resize it (0.5×–2.0×, in steps) about its
 * centre.</li>
 * <li>The eye toggles visibility.</li>
 * <li>RMB restores one element to default; Reset restores them all.</li>
 * </ul>
 *
 * <p>
 * Edits apply live but only commit on Save; Cancel drops them.
 */
public final class HudLayoutScreen extends Screen {

    /**
     * Prefix for every translation key the screen uses; t() appends the suffix.
     */
    private static final String LANG = "screen.vettura.hud_layout.";

    /** The bar: three equal buttons + the optional dev button. */
    private static final float BAR_W = 250;
    /**
     * Inner padding of the bar, also used as the inset for the title, the hint, the buttons and
     * the dev row.
     */
    private static final float PAD = 8;
    private static final float BUTTON_H = 16;
    /** Below this pixel distance, a dragged box snaps to centre lines / the margins. */
    private static final float SNAP = 4;
    /** Keep-on-screen margin, px. */
    private static final float EDGE = 4;

    /** Scroll-resize step. */
    private static final float STEP = 0.05f;

    /** Visibility toggle size: hidden elements are dimmed and marked in their title. */
    private static final float EYE = 11;

    private final @Nullable Screen parent;
    /**
     * True outside a production environment; it adds the dev button and 20px to the bar's height.
     */
    private final boolean dev = !FMLEnvironment.production;
    /** Save as packed instead of plain. Toggled by the dev button; off on open. */
    private boolean devMode = false;

    /**
     * The element being dragged, from press until release.
     */
    private HudLayout.@Nullable Element dragged;
    /**
     * The cursor's offset from the dragged box's top-left at press time, so the box moves with the
     * cursor without jumping its corner to it.
     */
    private float grabX;
    private float grabY;

    /**
     * Snap guide lines held during a drag (the centred axis); gone on release.
     */
    private boolean snapX;
    private boolean snapY;

    public HudLayoutScreen(@Nullable Screen parent) {
        super(Component.translatable(LANG + "title"));
        this.parent = parent;
        // Starts the edit session that save commits and that onClose and removed discard.
        HudLayout.beginEdit();
    }

    @Override
    public boolean isPauseScreen() {
        // In single player the game stays paused while the layout is being edited.
        return true;
    }

    private float barH() {
        // Stacks padding, the title line, a 4px gap, the hint line, a 6px gap, the button row, an
        // optional 20px dev row and padding; with a 9px line height that is 60px, or 80px with the
        // dev row. buttonsY and devY repeat these offsets and must change with this.
        return PAD + font.lineHeight + 4 + font.lineHeight + 6 + BUTTON_H + (dev ? 20 : 0) + PAD;
    }

    private float barX() {
        return (width - BAR_W) / 2f;
    }

    private float barY() {
        return (height - barH()) / 2f;
    }

    private float buttonW() {
        // Three equal widths from the inner width less two 4px gaps: (250 - 16 - 8) / 3 ≈ 75.33px
        // each.
        return (BAR_W - PAD * 2 - 8) / 3;
    }

    private float buttonsY() {
        return barY() + PAD + font.lineHeight + 4 + font.lineHeight + 6;
    }

    private float buttonX(int i) {
        // Button i starts at the left inset plus i button widths and i 4px gaps, which are the
        // gaps buttonW subtracted.
        return barX() + PAD + i * (buttonW() + 4);
    }

    private float devY() {
        // The dev row sits 4px under the main buttons; its 16px height and that gap make up the
        // 20px barH reserves.
        return buttonsY() + BUTTON_H + 4;
    }

    /** That element's eye button — top-right of its region. */
    private float[] eye(float[] b) {
        // Given b as {x, y, w, h}, returns {x, y, size}: an EYE-sized square inset 1.5px from the
        // box's top-right corner.
        return new float[] { b[0] + b[2] - EYE - 1.5f, b[1] + 1.5f, EYE };
    }

    /**
     * The element whose eye is under the cursor, topmost first.
     */
    private HudLayout.@Nullable Element eyeUnder(double mx, double my) {
        var all = HudLayout.Element.values();
        // Walks from the last element to the first because render draws them in enum order, so
        // later elements sit on top and must win.
        for (int i = all.length - 1; i >= 0; i--) {
            var e = eye(HudLayout.screenBox(all[i], width, height));
            if (inside(mx, my, e[0], e[1], e[2], e[2]))
                return all[i];
        }
        return null;
    }

    /**
     * The element under the cursor, topmost first.
     */
    private HudLayout.@Nullable Element under(double mx, double my) {
        var all = HudLayout.Element.values();
        for (int i = all.length - 1; i >= 0; i--) {
            var b = HudLayout.screenBox(all[i], width, height);
            if (inside(mx, my, b[0], b[1], b[2], b[3]))
                return all[i];
        }
        return null;
    }

    /**
     * The world shows through.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // With no world behind the screen, the menu background is drawn instead, since
        // renderBackground is left empty.
        if (minecraft == null || minecraft.level == null)
            renderMenuBackground(g);

        // A dragged element stays highlighted even when it is over the bar. Otherwise nothing is
        // highlighted while the cursor is over the bar, matching mouseClicked, which consumes
        // clicks there.
        var hover = dragged != null ? dragged
                : inside(mouseX, mouseY, barX(), barY(), BAR_W, barH()) ? null : under(mouseX, mouseY);

        // Centre guide lines while dragging.
        if (dragged != null && snapX)
            UiShapes.fill(g, width / 2f - 0.5f, 0, 1, height, 0, 0xe0a84a, 0.6f);
        if (dragged != null && snapY)
            UiShapes.fill(g, 0, height / 2f - 0.5f, width, 1, 0, 0xe0a84a, 0.6f);

        // Every element, at its current box — dimmed while hidden.
        for (var e : HudLayout.Element.values()) {
            var b = HudLayout.screenBox(e, width, height);
            var on = e == hover;
            var shown = HudLayout.shown(e);
            // Hidden elements are still drawn, at 45% of normal alpha, so they can be found and
            // shown again.
            var dim = shown ? 1f : 0.45f;
            UiShapes.box(g, b[0], b[1], b[2], b[3], 3, 0x101010, (on ? 0.30f : 0.16f) * dim, on ? 0xe0a84a : 0xe8e4dc, (on ? 0.95f : 0.55f) * dim, 0,
                    0);
            var p = HudLayout.place(e);
            var name = Component.translatable(HudLayout.name(e));
            if (on)
                name = Component.translatable(LANG + "scaled", name, Math.round((p == null ? 1f : p.scale()) * 100));
            if (!shown)
                name = Component.translatable(LANG + "hidden", name);
            var ey = eye(b);
            eye(g, ey[0], ey[1], ey[2], shown, inside(mouseX, mouseY, ey[0], ey[1], ey[2], ey[2]));
            g.pose().pushPose();
            // Labels at 0.75; the radio card's sits at its foot instead of its head.
            float ny = e == HudLayout.Element.RADIO_CARD ? b[1] + b[3] - 3 - font.lineHeight * 0.75f : b[1] + 3;
            g.pose().translate(b[0] + 3, ny, 0);
            g.pose().scale(0.75f, 0.75f, 1);
            UiDraw.text(g, font, name, 0, 0, on ? 0xe0a84a : shown ? 0xe8e4dc : 0xa8a49c, 1);
            g.pose().popPose();
        }

        // The bar.
        var x = barX();
        var y = barY();
        UiDraw.panel(g, x, y, BAR_W, barH(), 0.92f);
        UiDraw.text(g, font, title, x + PAD, y + PAD, 0xe8e4dc, 1);
        var hint = Component.translatable(LANG + "hint");
        g.pose().pushPose();
        g.pose().translate(x + PAD, y + PAD + font.lineHeight + 4, 0);
        // Shrinks the hint to the bar's inner width but never above 0.8; the max(1, ...) keeps an
        // empty hint from dividing by zero.
        float k = Math.min(0.8f, (BAR_W - PAD * 2) / (float) Math.max(1, font.width(hint)));
        g.pose().scale(k, k, 1);
        UiDraw.text(g, font, hint, 0, 0, 0xa8a49c, 1);
        g.pose().popPose();

        button(g, buttonX(0), buttonsY(), buttonW(), t("reset_all"), false, mouseX, mouseY);
        button(g, buttonX(1), buttonsY(), buttonW(), t("cancel"), false, mouseX, mouseY);
        button(g, buttonX(2), buttonsY(), buttonW(), t(devMode ? "save_packed" : "save"), true, mouseX, mouseY);
        if (dev)
            button(g, x + PAD, devY(), BAR_W - PAD * 2, Component.translatable(LANG + "dev", t(devMode ? "dev.on" : "dev.off")), devMode, mouseX,
                    mouseY);

        // The base Screen render runs last, so its widgets draw over the bar.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * The visibility toggle: a rounded eye with a pupil when open, struck
     * through by a diagonal line when closed.
     */
    private static void eye(GuiGraphics g, float x, float y, float s, boolean open, boolean hover) {
        UiShapes.box(g, x, y, s, s, 2.5f, 0x101010, hover ? 0.85f : 0.65f, hover ? 0xe0a84a : 0xe8e4dc, hover ? 0.95f : 0.5f, 0, 0);
        int c = hover ? 0xe0a84a : 0xe8e4dc;
        float a = open ? 1f : 0.55f;
        float cx = x + s / 2f;
        float cy = y + s / 2f;
        // The almond is 3.5px narrower than the button and 0.56 times as tall as it is wide; with
        // EYE = 11 it measures 7.5 × 4.2px.
        float ew = s - 3.5f;
        float eh = ew * 0.56f;
        UiShapes.box(g, cx - ew / 2f, cy - eh / 2f, ew, eh, eh / 2f, 0x101010, 0, c, a, 0, 0);
        if (open)
            UiShapes.fill(g, cx - 1.4f, cy - 1.4f, 2.8f, 2.8f, 1.4f, c, a);
        else {
            g.pose().pushPose();
            g.pose().translate(cx, cy, 0);
            // Translating to the centre before rotating makes the strike cross corner to corner at
            // -45°, spanning 84% of the button.
            g.pose().mulPose(Axis.ZP.rotationDegrees(-45));
            UiShapes.fill(g, -s * 0.42f, -0.55f, s * 0.84f, 1.1f, 0.5f, c, 0.95f);
            g.pose().popPose();
        }
    }

    private void button(GuiGraphics g, float x, float y, float w, Component text, boolean accent, int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, BUTTON_H);
        float sink = UiDraw.button(g, x, y, w, BUTTON_H, hover, false, true, 1);
        int tw = font.width(text);
        // Text wider than the button less 6px is scaled down to fit; e.g. 100px text in a 75.33px
        // button scales to (75.33 - 6) / 100 ≈ 0.69.
        float s = tw > w - 6 ? (w - 6) / tw : 1f;
        g.pose().pushPose();
        // Centres the scaled text vertically and adds the sink offset UiDraw.button returned, so
        // the label follows the button face.
        g.pose().translate(x + w / 2f, y + sink + (BUTTON_H - font.lineHeight * s) / 2 + s, 0);
        g.pose().scale(s, s, 1);
        UiDraw.centred(g, font, text, 0, 0, accent ? 0xe0a84a : 0xe8e4dc, 1);
        g.pose().popPose();
    }

    /**
     * Eat clicks over the bar so nothing else reacts.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Over the bar: eat the click (no pass-through) and act.
        if (inside(mouseX, mouseY, barX(), barY(), BAR_W, barH())) {
            // Non-left clicks on the bar do nothing but are still consumed.
            if (button != 0)
                return true;
            if (inside(mouseX, mouseY, buttonX(0), buttonsY(), buttonW(), BUTTON_H))
                return click(() -> {
                    for (var e : HudLayout.Element.values()) {
                        HudLayout.edit(e, null); // back to default …
                        HudLayout.setHidden(e, false); // … and showing.
                    }
                });
            if (inside(mouseX, mouseY, buttonX(1), buttonsY(), buttonW(), BUTTON_H))
                return click(this::onClose);
            if (inside(mouseX, mouseY, buttonX(2), buttonsY(), buttonW(), BUTTON_H))
                return click(this::save);
            if (dev && inside(mouseX, mouseY, barX() + PAD, devY(), BAR_W - PAD * 2, BUTTON_H))
                return click(() -> devMode = !devMode);
            // Left clicks on empty parts of the bar are consumed too, so an element lying under
            // the bar can't be grabbed through it.
            return true;
        }
        // The eye first, then the element under it.
        var eye = button == 0 ? eyeUnder(mouseX, mouseY) : null;
        if (eye != null)
            return click(() -> HudLayout.setHidden(eye, HudLayout.shown(eye)));
        var e = under(mouseX, mouseY);
        if (e == null)
            return super.mouseClicked(mouseX, mouseY, button);
        // A right click resets only the placement; unlike Reset all, it leaves the hidden flag as
        // it was.
        if (button == 1)
            return click(() -> HudLayout.edit(e, null)); // RMB → back to default
        if (button != 0)
            return true;
        var b = HudLayout.screenBox(e, width, height);
        dragged = e;
        // The press offset is kept for mouseDragged, which subtracts it from the cursor to place
        // the box's corner.
        grabX = (float) mouseX - b[0];
        grabY = (float) mouseY - b[1];
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragged == null)
            return super.mouseDragged(mouseX, mouseY, button, dx, dy);
        // The box size is re-read on every event because a scroll during the drag may have resized
        // it.
        var b = HudLayout.screenBox(dragged, width, height);
        float bw = b[2];
        float bh = b[3];
        float x = (float) mouseX - grabX;
        float y = (float) mouseY - grabY;
        // Snap to centre lines + margins; shift drops it.
        snapX = snapY = false;
        // Each axis takes at most one snap, tried in order: centre, near margin, far margin. For
        // example, on a 400px-wide screen a 100px box at x = 148 has its centre at 198, within 4
        // of 200, so x becomes 150 and the guide line shows.
        if (!hasShiftDown()) {
            // X axis
            if (Math.abs(x + bw / 2 - width / 2f) < SNAP) {
                x = width / 2f - bw / 2;
                snapX = true;
            } else if (Math.abs(x - EDGE) < SNAP)
                x = EDGE;
            else if (Math.abs(x + bw - (width - EDGE)) < SNAP)
                x = width - EDGE - bw;
            // Y axis
            if (Math.abs(y + bh / 2 - height / 2f) < SNAP) {
                y = height / 2f - bh / 2;
                snapY = true;
            } else if (Math.abs(y - EDGE) < SNAP)
                y = EDGE;
            else if (Math.abs(y + bh - (height - EDGE)) < SNAP)
                y = height - EDGE - bh;
        }
        // After snapping, the box is clamped fully on-screen; Math.max(0, ...) keeps the range
        // valid when the box is larger than the screen, pinning it at 0.
        x = Mth.clamp(x, 0, Math.max(0, width - bw));
        y = Mth.clamp(y, 0, Math.max(0, height - bh));
        var p = HudLayout.place(dragged);
        // The current scale is passed through unchanged, so a drag never resizes the element.
        HudLayout.edit(dragged, HudLayout.at(dragged, x, y, p == null ? 1 : p.scale(), width, height));
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any release ends the drag and clears the guides, whichever button was let go.
        dragged = null;
        snapX = snapY = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        var e = dragged != null ? dragged : under(mouseX, mouseY);
        if (e != null && delta != 0) {
            var b = HudLayout.screenBox(e, width, height);
            // Step from the current scale, rounded to the step grid.
            var base = e.box(width, height);
            var p = HudLayout.place(e);
            float was = p == null ? 1 : p.scale();
            // Adds or removes one STEP, rounds to the 0.05 grid and clamps to 0.5–2.0. For
            // example, 1.02 scrolled up gives round(1.07 / 0.05) = 21, which is 1.05. Only the
            // sign of delta counts, not its size.
            float s = Mth.clamp(Math.round((was + (delta > 0 ? STEP : -STEP)) / STEP) * STEP, 0.5f, 2.0f);
            // About the element's centre, clamped on-screen.
            float cx = b[0] + b[2] / 2;
            float cy = b[1] + b[3] / 2;
            float bw = base[2] * s;
            float bh = base[3] * s;
            // Keeps the centre fixed while the box fits, then clamps it, so an element at an edge
            // grows away from that edge.
            float x = Mth.clamp(cx - bw / 2, 0, Math.max(0, width - bw));
            float y = Mth.clamp(cy - bh / 2, 0, Math.max(0, height - bh));
            HudLayout.edit(e, HudLayout.at(e, x, y, s, width, height));
            // A live drag keeps tracking the same grab point.
            if (dragged != null) {
                // Recomputes the grab offset from the new top-left so the next drag event doesn't
                // jump the box.
                grabX = (float) mouseX - x;
                grabY = (float) mouseY - y;
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    /**
     * Commit. Packed (dev) reports the written file; plain saves the edit.
     */
    private void save() {
        if (devMode) {
            // A null path is reported with the failure message; nothing is reported when there is
            // no player to show it to.
            var file = HudLayout.saveEditAsPacked();
            if (minecraft != null && minecraft.player != null)
                minecraft.player.displayClientMessage(file != null
                        ? Component.translatable(LANG + "saved_packed", file.toString())
                        : Component.translatable(LANG + "saved_packed_failed"), false);
        } else
            HudLayout.saveEdit();
        if (minecraft != null)
            minecraft.setScreen(parent);
    }

    @Override
    public void onClose() {
        // Discards pending edits before leaving. setScreen then calls removed() on this screen,
        // which calls cancelEdit again.
        HudLayout.cancelEdit();
        if (minecraft != null)
            minecraft.setScreen(parent);
    }

    /**
     * Drops uncommitted edits however the screen goes away.
     */
    @Override
    public void removed() {
        // This catches exits that bypass onClose. It also runs after save, because setScreen calls
        // removed() on the outgoing screen, so cancelEdit follows right after the commit.
        HudLayout.cancelEdit();
    }

    private boolean click(Runnable action) {
        // Runs the action before the click sound and always reports the event as handled.
        action.run();
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1));
        return true;
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        // A half-open test: the left and top edges count as inside and the right and bottom edges
        // do not, so two boxes that touch never both claim a point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static Component t(String key) {
        return Component.translatable(LANG + key);
    }
}
