/*
 * Builds the mod's settings screen: a scrollable panel of labelled rows, each a strip of choice
 * buttons or the one slider, with a row of buttons along the bottom. In its world mode it shows a
 * single column of world rules and a Done button instead. Each Row pairs a supplier that reports
 * the chosen index with a consumer that applies a new index. Those write client config values, or
 * the WorldRules statics, which are then sent to the server. render computes the panel position,
 * view height and scroll each frame. The mouse handlers rely on those last-drawn values and walk
 * the same layout() traversal, so hit areas match what was drawn.
 */
package com.ixrebex.vettura.client;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.VetturaConfig;
import com.ixrebex.vettura.WorldRules;
import com.ixrebex.vettura.client.camera.ChaseViewScreen;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.network.VetturaNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

public final class VetturaSettingsScreen extends Screen {

    /**
     * Prefix for every translation key this screen uses; t() prepends it.
     */
    private static final String LANG = "screen.vettura.settings.";
    private static final float PANEL_W = 420.0F;
    private static final float PAD = 10.0F;
    private static final float COL_GAP = 16.0F;
    private static final float BUTTON_H = 14.0F;
    private static final float ROW_H = 26.0F;
    private static final float HEAD_H = 13.0F;

    private static final float SLIDER_H = 6.0F;
    /**
     * The cab slider spans 0 to CAB_MAX in CAB_STEP increments, so it has 21 stops.
     */
    private static final double CAB_MAX = 100.0;
    private static final double CAB_STEP = 5.0;
    /**
     * Fuel consumption multipliers, in the order of the fuel row's choices.
     */
    private static final double[] FUEL = {0.0, 0.5, 1.0, 2.0};

    /**
     * A null choices array marks the slider row; for it, chosen and choose are also null. chosen
     * returns the index to highlight, and -1 highlights nothing.
     */
    private record Row(String key, String[] choices, Supplier<Integer> chosen, Consumer<Integer> choose){
        boolean slider() { return choices == null; }
    }

    private record Section(String key, List<Row> rows) {}
    /**
     * Screen restored by onClose; when it is null, setScreen returns to the game.
     */
    @Nullable private final Screen parent;
    private final boolean world;
    private final List<Section> left;
    private final List<Section> right;

    /**
     * Panel geometry, scroll and viewH are recomputed in render; clicks and drags read the values
     * from the last frame drawn.
     */
    private float panelX;
    private float panelY;
    private float panelH;
    @Nullable private Row hovered;
    private boolean dragging;
    /**
     * Scroll offset in pixels; render clamps it to 0 through all - viewH.
     */
    private float scroll;
    private float viewH;

    public VetturaSettingsScreen(@Nullable Screen parent) {
        this(parent, false);
    }

    /**
     * The world page gets only the rules section on the left, and its right column stays empty, so
     * the early return skips building the client rows.
     */
    public VetturaSettingsScreen(@Nullable Screen parent, boolean world) {
        super(Component.translatable(LANG + (world ? "world_rules" : "title")));
        this.parent = parent;
        this.world = world;
        if (world) {
            Row damage = new Row("damage", new String[]{"damage.off", "damage.fun", "damage.real"},
                () -> WorldRules.damage.ordinal(), i -> rules(VetturaConfig.Damage.values()[i], WorldRules.consumption, WorldRules.getIn, WorldRules.handling, WorldRules.ghosts));
            Row fuel = new Row("fuel", new String[]{"fuel.off", "fuel.half", "fuel.normal", "fuel.double"},
                () -> {
                    // Compares with a tolerance; for example 0.5 gives index 1, while a
                    // consumption not in FUEL gives -1 and no fuel button is highlighted.
                    for (int i = 0; i < FUEL.length; i++) if (Math.abs(WorldRules.consumption - FUEL[i]) < 1.0e-6) return i;
                    return -1;
                }, i -> rules(WorldRules.damage, FUEL[i], WorldRules.getIn, WorldRules.handling, WorldRules.ghosts));
            Row getIn = new Row("get_in", new String[]{"on", "off"}, () -> WorldRules.getIn ? 0 : 1,
                i -> rules(WorldRules.damage, WorldRules.consumption, i == 0, WorldRules.handling, WorldRules.ghosts));
            Row handling = new Row("handling", new String[]{"handling.real", "handling.gta"},
                () -> WorldRules.handling.ordinal(), i -> rules(WorldRules.damage, WorldRules.consumption, WorldRules.getIn, VetturaConfig.Handling.values()[i], WorldRules.ghosts));
            Row ghosts = new Row("ghosts", new String[]{"ghosts.off", "ghosts.choice", "ghosts.all"},
                () -> WorldRules.ghosts.ordinal(), i -> rules(WorldRules.damage, WorldRules.consumption, WorldRules.getIn, WorldRules.handling, VetturaConfig.Ghosts.values()[i]));
            this.left = List.of(new Section("rules", List.of(damage, fuel, getIn, handling, ghosts)));
            this.right = List.of();
            return;
        }

        Row gearbox = new Row("gearbox", new String[]{"gearbox.auto", "gearbox.manual"},
                () -> VetturaClientConfig.autoShift() ? 0 : 1, i -> set(VetturaClientConfig.AUTO_SHIFT, i == 0));
        Row start = new Row("auto_start", new String[]{"on", "off"},
                () -> VetturaClientConfig.autoStart() ? 0 : 1, i -> set(VetturaClientConfig.AUTO_START, i == 0));
        Row style = new Row("style", new String[]{"style.assisted", "style.simulation"},
                () -> VetturaClientConfig.drivingStyle().ordinal(),
                i -> set(VetturaClientConfig.DRIVING_STYLE, VetturaClientConfig.DrivingStyle.values()[i]));
        Row counter = new Row("counter_steer", new String[]{"on", "off"},
                () -> VetturaClientConfig.counterSteer() ? 0 : 1, i -> set(VetturaClientConfig.COUNTER_STEER, i == 0));
        // Acts as a link, not a setting: chosen is always -1, so its single button is never
        // highlighted, and clicking it opens ChaseViewScreen with this screen as parent.
        Row chase = new Row("chase_view", new String[]{"chase_view.adjust"},
                () -> -1, i -> { if (this.minecraft != null) this.minecraft.setScreen(new ChaseViewScreen(this)); });

        Row dash = new Row("dash", new String[]{"dash.ring", "dash.band"},
                () -> VetturaClientConfig.dashStyle().ordinal(),
                i -> set(VetturaClientConfig.DASH_STYLE, VetturaClientConfig.DashStyle.values()[i]));
        Row unit = new Row("unit", new String[]{"unit.kmh", "unit.mph"},
                () -> VetturaClientConfig.speedUnit() == VetturaClientConfig.SpeedUnit.KMH ? 0 : 1,
                i -> set(VetturaClientConfig.SPEED_UNIT, i == 0 ? VetturaClientConfig.SpeedUnit.KMH : VetturaClientConfig.SpeedUnit.MPH));
        Row hints = new Row("key_hints", new String[]{"show", "hide"},
                () -> VetturaClientConfig.keyHints() ? 0 : 1, i -> set(VetturaClientConfig.KEY_HINTS, i == 0));
        // The slider row; row() and the mouse handlers detect it via slider() and read or write
        // the cab prompt speed directly.
        Row cab = new Row("cab_prompts", null, null, null);
        Row rain = new Row("rain", new String[]{"on", "off"},
                () -> VetturaClientConfig.rain() ? 0 : 1, i -> set(VetturaClientConfig.RAIN, i == 0));
        // The config stores the inverse ("no shadows"), so "show" (index 0) maps to false and
        // "hide" (index 1) to true.
        Row shadows = new Row("shadows", new String[]{"show", "hide"},
                () -> VetturaClientConfig.noEntityShadows() ? 1 : 0, i -> set(VetturaClientConfig.NO_ENTITY_SHADOWS, i == 1));
        Row speed = new Row("speed_camera", new String[]{"on", "off"},
                () -> VetturaClientConfig.speedCamera() ? 0 : 1, i -> set(VetturaClientConfig.SPEED_CAMERA, i == 0));
        Row mirrors = new Row("mirrors", new String[]{"mirrors.off", "mirrors.low", "mirrors.medium", "mirrors.high"},
                () -> VetturaClientConfig.mirrorQuality().ordinal(),
                i -> set(VetturaClientConfig.MIRROR_QUALITY, VetturaClientConfig.MirrorQuality.values()[i]));
        Row letters = new Row("font", new String[]{"font.vettura", "font.vanilla"},
                () -> VetturaClientConfig.vetturaFont() ? 0 : 1,
                i -> { set(VetturaClientConfig.VETTURA_FONT, i == 0); this.font = VetturaFonts.font(); });
        Row silly = new Row("silly", new String[]{"on", "off"},
                () -> VetturaClientConfig.silly() ? 0 : 1,
                i -> { set(VetturaClientConfig.SILLY, i == 0); VetturaConfig.localSilly = i == 0; });

        this.left = List.of(
            new Section("driving", List.of(gearbox, start, style, counter)),
            new Section("render", List.of(letters, rain, shadows, mirrors)));
        this.right = List.of(
            new Section("hud", List.of(dash, unit, hints, cab)),
            new Section("camera", List.of(speed, chase)),
            new Section("fun", List.of(silly)));
    }

    /**
     * Does nothing without permission, though the click sound still plays. Otherwise it updates
     * the local statics first, so the highlight changes at once, then sends the enum ordinals to
     * the server.
     */
    private void rules(VetturaConfig.Damage damage, double consumption, boolean getIn,
                       VetturaConfig.Handling handling, VetturaConfig.Ghosts ghosts) {
        if (!mayChange()) return;
        WorldRules.damage = damage;
        WorldRules.consumption = consumption;
        WorldRules.getIn = getIn;
        WorldRules.handling = handling;
        WorldRules.ghosts = ghosts;
        VetturaNetwork.toServer(new WorldRules.Change(damage.ordinal(), consumption, getIn, handling.ordinal(), ghosts.ordinal()));
    }

    /**
     * Requires a player; either permission level 2 or being the owner of the integrated
     * singleplayer server is enough.
     */
    private boolean mayChange() {
        if (this.minecraft == null || this.minecraft.player == null) return false;
        IntegratedServer server = this.minecraft.getSingleplayerServer();
        return this.minecraft.player.hasPermissions(2)
            || (server != null && server.isSingleplayerOwner(this.minecraft.player.getGameProfile()));
    }

    /**
     * The client page has no notes. On the world page the general note always shows, and a second
     * note says whether the player lacks permission or no player exists. Lines are wrapped to the
     * panel's inner width.
     */
    private List<FormattedCharSequence> notes() {
        List<FormattedCharSequence> out = new ArrayList<>();
        if (!this.world) return out;
        int w = (int) (PANEL_W - 2 * PAD);
        out.addAll(this.font.split(t("rules.note"), w));
        if (!mayChange()) out.addAll(this.font.split(t(this.minecraft != null && this.minecraft.player != null
                ? "rules.locked" : "rules.no_world"), w));
        return out;
    }

    /**
     * Skips silently while the client spec is not loaded; otherwise it sets the value and saves it
     * to disk.
     */
    private static <T> void set(ModConfigSpec.ConfigValue<T> value, T v) {
        if (!VetturaClientConfig.SPEC.isLoaded()) return;
        value.set(v);
        value.save();
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }

    public boolean worldPage() {
        return this.world;
    }

    /**
     * One full-width column on the world page, otherwise two columns: (420 - 20 - 16) / 2 = 192 px
     * each.
     */
    private float colW() {
        return this.world ? PANEL_W - 2 * PAD : (PANEL_W - 2 * PAD - COL_GAP) / 2.0F;
    }

    private float colX(int col) {
        return this.panelX + PAD + col * (colW() + COL_GAP);
    }

    /**
     * Y where the rows start: below the title line plus a 7 px gap.
     */
    private float top() {
        return this.panelY + PAD + this.font.lineHeight + 7.0F;
    }

    /**
     * The bottom buttons are anchored to the panel's bottom edge, so they stay in place while the
     * rows scroll.
     */
    private float bottomY() {
        return this.panelY + this.panelH - PAD - BUTTON_H - 2.0F;
    }

    private int bottoms() {
        return this.world ? 1 : 4;
    }

    /**
     * Splits the inner width among the bottom buttons with 6 px gaps, for example (400 - 3 * 6) /
     * 4 = 95.5 on the client page, or 400 on the world page.
     */
    private float bottomW() {
        return (PANEL_W - 2 * PAD - (bottoms() - 1) * 6) / bottoms();
    }

    private float bottomX(int i) {
        return this.panelX + PAD + i * (bottomW() + 6.0F);
    }

    /**
     * Unscrolled height of a column, for example a four-row section: 13 + 4 * 26 + 4 = 121 px.
     */
    private static float height(List<Section> col) {
        float h = 0.0F;
        for (Section s : col) h += HEAD_H + s.rows().size() * ROW_H + 4.0F;
        return h;
    }

    /**
     * Walks the sections and rows of both columns in drawing order, shifted up by scroll. It stops
     * and returns true as soon as place returns true. headName runs before head so head can read
     * the current section. Only head is null-checked, so callers pass both callbacks or neither.
     */
    private boolean layout(Place place, @Nullable Consumer<float[]> head,
                           @Nullable Consumer<Section> headName) {
        for (int col = 0; col < 2; col++) {
            float x = colX(col);
            float y = top() - this.scroll;
            float w = colW();
            for (Section s : (col == 0 ? this.left : this.right)) {
                if (head != null) {
                    headName.accept(s);
                    head.accept(new float[]{x, y, w});
                }
                y += HEAD_H;
                for (Row r : s.rows()) {
                    if (place.at(r, x, y, w)) return true;
                    y += ROW_H;
                }
                y += 4.0F;
            }
        }
        return false;
    }

    private interface Place {
        boolean at(Row row, float x, float y, float w);
    }

    /**
     * Left empty; render draws its own background first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // In a world the game stays visible under a dark gradient; with no level, the menu
        // background is drawn instead.
        if (this.minecraft != null && this.minecraft.level != null) {
            g.fillGradient(0, 0, this.width, this.height,
                UiStyle.argb(0x0A0B0C, 0.45F), UiStyle.argb(0x0A0B0C, 0.70F));
        } else {
            renderMenuBackground(g);
        }

        List<FormattedCharSequence> notes = notes();
        // Each note line takes lineHeight + 1 px, plus 4 px of spacing when there are any notes.
        int notesH = notes.isEmpty() ? 0 : notes.size() * (this.font.lineHeight + 1) + 4;
        float all = Math.max(height(this.left), height(this.right));
        // Fixed panel chrome around the rows. With lineHeight 9 and no notes it is 10 + 9 + 7 + 0
        // + 6 + 14 + 2 + 10 = 58, so on a 240 px tall screen viewH is at most 240 - 8 - 58 = 174.
        float frame = PAD + this.font.lineHeight + 7.0F + notesH + 6.0F + BUTTON_H + 2.0F + PAD;
        this.viewH = Math.min(all, this.height - 8 - frame);
        this.scroll = Mth.clamp(this.scroll, 0.0F, all - this.viewH);
        this.panelH = frame + this.viewH;
        this.panelX = (this.width - PANEL_W) / 2.0F;
        // Centred vertically, but never closer than 4 px to the top.
        this.panelY = Math.max(4.0F, (this.height - this.panelH) / 2.0F);


        UiDraw.panel(g, this.panelX, this.panelY, PANEL_W, this.panelH, 1.0F);
        UiDraw.text(g, this.font, this.title, this.panelX + PAD, this.panelY + PAD, 0xE8E4DC, 1.0F);

        this.hovered = null;
        // A one-element array, because the lambdas cannot assign a captured local; headName stores
        // the section here for head to label.
        Section[] current = new Section[1];
        // Clipping and the scrollbar are only needed when the content is taller than the view by
        // more than half a pixel.
        boolean cut = all - this.viewH > 0.5F;
        // A mouse outside the row area is moved far off, so rows hidden by the clip neither
        // highlight nor set hovered.
        int rowMouse = inView(mouseY) ? mouseY : -1000;
        if (cut) {
            // Flushing first keeps draws already queued from being cut by the scissor, and the
            // flush after the rows keeps them inside it.
            g.flush();
            g.enableScissor((int) this.panelX, (int) top() - 1, (int) (this.panelX + PANEL_W), (int) (top() + this.viewH));
        }
        layout((r, x, y, w) -> {
            row(g, r, x, y, w, mouseX, rowMouse);
            return false;
        }, box -> {
            UiDraw.text(g, this.font, t("section." + current[0].key()), box[0], box[1], 0xE0A84A, 1.0F);
            UiShapes.fill(g, box[0], box[1] + this.font.lineHeight, box[2], 1.0F, 0.0F, 0xE8E4DC, 0.22F);
        }, sec -> current[0] = sec);
        if (cut) {
            g.flush();
            g.disableScissor();
            UiShapes.fill(g, this.panelX + PANEL_W - 5.0F, top(), 2.0F, this.viewH, 1.0F, 0xE8E4DC, 0.15F);
            // The thumb is placed at scroll / all of the track and sized viewH / all of it. For
            // example all = 400, viewH = 200, scroll = 100 gives a 100 px thumb starting 50 px
            // down.
            UiShapes.fill(g, this.panelX + PANEL_W - 5.0F, top() + this.viewH * this.scroll / all,
                2.0F, this.viewH * this.viewH / all, 1.0F, 0xA8A49C, 0.8F);
        }

        // Notes sit just below the visible row area, above the bottom buttons.
        float ny = top() + this.viewH;
        for (FormattedCharSequence line : notes) {
            g.drawString(this.font, line, Math.round(this.panelX + PAD), Math.round(ny), 0xA8A49C, false);
            ny += this.font.lineHeight + 1;
        }

        float bw = bottomW();
        if (this.world) {
            button(g, bottomX(0), bottomY(), bw, t("done"), true, mouseX, mouseY);
        } else {
            button(g, bottomX(0), bottomY(), bw, t("controls"), false, mouseX, mouseY);
            button(g, bottomX(1), bottomY(), bw, t("hud_layout"), false, mouseX, mouseY);
            button(g, bottomX(2), bottomY(), bw, t("world_rules"), false, mouseX, mouseY);
            button(g, bottomX(3), bottomY(), bw, t("done"), true, mouseX, mouseY);
        }

        // The tooltip is drawn last so it lies on top; hovered was set by row() earlier in this
        // same frame.
        super.render(g, mouseX, mouseY, partialTick);
        if (this.hovered != null) {
            UiDraw.note(g, this.font, this.font.split(t(this.hovered.key() + ".desc"), 220),
                mouseX, mouseY, this.width, this.height);
        }
    }

    /**
     * Starts 1 px above top() to match the scissor rectangle.
     */
    private boolean inView(double my) {
        return my >= top() - 1.0F && my < top() + this.viewH;
    }

    private void row(GuiGraphics g, Row r, float x, float y, float w, int mouseX, int mouseY) {
        // The hover area stops 4 px short of the next row.
        if (inside(mouseX, mouseY, x, y, w, ROW_H - 4.0F)) this.hovered = r;
        UiDraw.text(g, this.font, t(r.key()), x, y, 0xA8A49C, 1.0F);
        float cy = y + this.font.lineHeight + 2.0F;

        if (r.slider()) {
            double v = VetturaClientConfig.cabPromptSpeed();
            // Values of CAB_MAX or more, including the 500 stored at the far end, show the "any"
            // label.
            Component value = v >= CAB_MAX ? t("cab_prompts.any")
                    : Component.translatable(LANG + "cab_prompts.value", (int) Math.round(v));
            UiDraw.text(g, this.font, value, x + w - this.font.width(value), y, 0xE8E4DC, 1.0F);
            // The filled part is at least 4 px wide, so a value of 0 still shows a stub.
            float k = (float) Mth.clamp(v / CAB_MAX, 0.0, 1.0);
            float sy = cy + 4.0F;
            UiShapes.fill(g, x, sy + 1.0F, w, SLIDER_H - 2.0F, 2.0F, 0xE8E4DC, 0.18F);
            UiShapes.fill(g, x, sy + 1.0F, Math.max(4.0F, w * k), SLIDER_H - 2.0F, 2.0F, 0xE0A84A, 0.85F);
            UiShapes.fill(g, x + w * k - 2.0F, sy - 2.0F, 4.0F, 10.0F, 2.0F, 0xE8E4DC, 1.0F);
            return;
        }

        int n = r.choices().length;
        int chosen = r.chosen().get();
        // n buttons share the width with 4 px gaps, for example (192 - 12) / 4 = 45 px each for
        // four choices.
        float bw = (w - (n - 1) * 4) / n;
        for (int i = 0; i < n; i++) {
            float bx = x + i * (bw + 4.0F);
            boolean hover = inside(mouseX, mouseY, bx, cy, bw, BUTTON_H);
            // The returned offset moves the label and the chosen outline along with the button
            // face.
            float sink = UiDraw.button(g, bx, cy, bw, BUTTON_H, hover, false, true, 1.0F);
            label(g, t(r.choices()[i]), bx + bw / 2.0F, cy + sink, BUTTON_H, bw - 6.0F,
                i == chosen ? 0xE0A84A : 0xE8E4DC);
            if (i == chosen) {
                UiShapes.box(g, bx, cy + sink, bw, BUTTON_H, 3.0F, 0, 0.0F,
                    0xE0A84A, 0.7F, 0.0F, 0.0F);
            }
        }
    }

    private void button(GuiGraphics g, float x, float y, float w, Component text, boolean accent,
                        int mouseX, int mouseY) {
        boolean hover = inside(mouseX, mouseY, x, y, w, 16.0F);
        float sink = UiDraw.button(g, x, y, w, 16.0F, hover, false, true, 1.0F);
        label(g, text, x + w / 2.0F, y + sink, 16.0F, w - 6.0F, accent ? 0xE0A84A : 0xE8E4DC);
    }

    /**
     * Text wider than maxW is scaled down. The scale snapped to whole GUI pixels is preferred when
     * it loses no more than 20 % of the exact fit. For example fit 0.8 at GUI scale 3 gives
     * floor(2.4) / 3 ≈ 0.667 ≥ 0.64, so it is used; at scale 2 it gives 0.5 < 0.64, so 0.8 is
     * kept.
     */
    private void label(GuiGraphics g, Component text, float cx, float top, float h, float maxW, int rgb) {
        int tw = this.font.width(text);
        float s = 1.0F;
        if (tw > maxW) {
            float fit = maxW / tw;
            double gui = this.minecraft == null ? 1.0 : this.minecraft.getWindow().getGuiScale();
            float crisp = (float) (Math.floor(fit * gui) / gui);
            s = crisp >= 0.8F * fit ? crisp : fit;
        }
        g.pose().pushPose();
        // Centres the scaled line height within h; the extra s nudges it down by one scaled pixel.
        g.pose().translate(cx, top + (h - this.font.lineHeight * s) / 2.0F + s, 0.0F);
        g.pose().scale(s, s, 1.0F);
        UiDraw.centred(g, this.font, text, 0.0F, 0.0F, rgb, 1.0F);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; others go to the base screen.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        // The inView guard stops clicks on rows clipped by the scroll view. The same layout walk
        // gives the same positions that render drew.
        boolean hit = inView(mouseY) && layout((r, x, y, w) -> {
            float cy = y + this.font.lineHeight + 2.0F;
            if (r.slider()) {
                // The slider's hit area is widened 3 px on each side and made taller than the bar.
                // A hit starts dragging and sets the value at once.
                if (!inside(mouseX, mouseY, x - 3.0F, cy - 2.0F, w + 6.0F, SLIDER_H + 12.0F)) return false;
                this.dragging = true;
                slide(mouseX, x, w);
                return true;
            }
            int n = r.choices().length;
            float bw = (w - (n - 1) * 4) / n;
            for (int i = 0; i < n; i++) {
                // A per-iteration copy, because the lambda can only capture an effectively final
                // variable.
                int pick = i;
                if (inside(mouseX, mouseY, x + i * (bw + 4.0F), cy, bw, BUTTON_H)) {
                    return click(() -> r.choose().accept(pick));
                }
            }
            return false;
        }, null, null);
        if (hit) return true;

        float bw = bottomW();
        if (this.world) {
            if (inside(mouseX, mouseY, bottomX(0), bottomY(), bw, 16.0F)) return click(this::onClose);
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (inside(mouseX, mouseY, bottomX(0), bottomY(), bw, 16.0F)) {
            return click(() -> {
                if (this.minecraft != null) this.minecraft.setScreen(new KeyBindsScreen(this, this.minecraft.options));
            });
        }
        if (inside(mouseX, mouseY, bottomX(1), bottomY(), bw, 16.0F)) {
            return click(() -> {
                if (this.minecraft != null) this.minecraft.setScreen(new HudLayoutScreen(this));
            });
        }
        if (inside(mouseX, mouseY, bottomX(2), bottomY(), bw, 16.0F)) {
            return click(() -> {
                // Opens the world-rules page with this screen as parent, so its Done button comes
                // back here.
                if (this.minecraft != null) this.minecraft.setScreen(new VetturaSettingsScreen(this, true));
            });
        }
        if (inside(mouseX, mouseY, bottomX(3), bottomY(), bw, 16.0F)) return click(this::onClose);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // dragging is only set by a click on the slider.
        if (!this.dragging) return super.mouseDragged(mouseX, mouseY, button, dx, dy);
        // Finds the slider row and stops there; the dragged value follows the mouse X even beyond
        // the row.
        layout((r, x, y, w) -> {
            if (r.slider()) slide(mouseX, x, w);
            return r.slider();
        }, null, null);
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // One wheel notch scrolls one row height. The value is clamped at the next render, and the
        // event is always consumed.
        this.scroll -= (float) delta * ROW_H;
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // slide() only sets the value, so the config file is written once on release rather than
        // on every drag step.
        if (this.dragging) {
            this.dragging = false;
            if (VetturaClientConfig.SPEC.isLoaded()) VetturaClientConfig.CAB_PROMPT_SPEED.save();
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    private void slide(double mouseX, float x, float w) {
        // Snaps to the nearest step, for example a ratio of 0.37 gives round(7.4) * 5 = 35.
        double ratio = Mth.clamp((mouseX - x) / w, 0.0, 1.0);
        double v = Math.round(ratio * CAB_MAX / CAB_STEP) * CAB_STEP;
        // The far end of the slider stores a speed high enough to mean "any speed".
        if (VetturaClientConfig.SPEC.isLoaded()) VetturaClientConfig.CAB_PROMPT_SPEED.set(v >= CAB_MAX ? 500.0 : v);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    /**
     * Runs the action before playing the sound, and always reports the click as handled.
     */
    private boolean click(Runnable action) {
        action.run();
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        }
        return true;
    }

    /**
     * Half-open bounds, so a point on the right or bottom edge falls outside.
     */
    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static Component t(String key) {
        return Component.translatable(LANG + key);
    }
}
