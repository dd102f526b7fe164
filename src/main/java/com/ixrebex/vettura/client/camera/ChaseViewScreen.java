/*
 * Shows a bottom panel of five sliders, each bound to a client-config double, so dragging one
 * changes the chase camera live in the world behind it. init records the camera type and GUI flag
 * once, forces the rear view with the GUI hidden and zeroes the chase offsets; removed saves the
 * config and puts those two options back. All layout comes from small helpers over width and
 * height, so rendering and mouse hit tests always agree on the geometry. A drag is mouseClicked
 * grabbing the knob under the cursor, mouseDragged moving it and mouseReleased dropping it.
 */
package com.ixrebex.vettura.client.camera;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * The chase-cam tuner: five live sliders over the camera knobs—distance,
 * height, down-tilt, side offset ("shoulder") and follow smoothing. Every
 * move writes the config and the change shows in the live view behind the
 * panel. While riding, the screen switches to the rear view with the GUI
 * hidden, keeps the truck straight ahead
 * ({@link VehicleChaseCamera#straight()}), and restores the view when the
 * screen goes.
 *
 * <p>Without a vehicle the screen says so instead of posing over an empty
 * world. It draws no background of its own so the preview stays visible.
 */
public class ChaseViewScreen extends Screen {

    /** Prefix of the screen's translation keys. */
    private static final String LANG = "screen.vettura.chase_view.";

    /**
     * Panel height; the three slider rows start 22 px below its top, ROW apart.
     */
    private static final int PANEL_H = 82;
    private static final int ROW = 18;

    /**
     * A slider's range lo..hi, its snap step, its default first (drawn as a tick, restored by
     * reset, shown while the config is unloaded) and its readout format.
     */
    private record Knob(
            String key, ModConfigSpec.DoubleValue value,
            double lo, double hi, double step, double first, String format) {}

    /**
     * Order sets placement: indices 0-2 fill the left column and 3-4 the right, leaving
     * right-column slot 5 to the reset and done buttons.
     */
    private final List<Knob> knobs = List.of(
            new Knob("distance", VetturaClientConfig.CHASE_DISTANCE, 3, 14, 0.1, 5.5, "%.1f"),
            new Knob("height", VetturaClientConfig.CHASE_HEIGHT, 0.5, 4, 0.05, 1.7, "%.2f"),
            new Knob("pitch", VetturaClientConfig.CHASE_PITCH, -5, 45, 1, 10, "%.0f°"),
            new Knob("side", VetturaClientConfig.CHASE_SIDE, -2.5, 2.5, 0.05, 0, "%+.2f"),
            new Knob("follow", VetturaClientConfig.CHASE_FOLLOW, 0.05, 1.2, 0.05, 0.3, "%.2f s"));

    private final @Nullable Screen parent;
    private @Nullable Knob held;
    /**
     * Null means nothing to restore; set only when init took over the view.
     */
    private CameraType cameraBefore;
    private boolean hudBefore;

    public ChaseViewScreen(@Nullable Screen parent) {
        super(Component.translatable(LANG + "title"));
        this.parent = parent;
    }

    /** The preview needs a truck to ride. */
    private static boolean riding() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getVehicle() instanceof PickupTruckEntity;
    }

    @Override
    protected void init() {
        Minecraft mc = Minecraft.getInstance();
        // Re-init (resize) must not clobber the restore.
        if (cameraBefore == null && riding()) {
            // These two saved options are written back in removed.
            cameraBefore = mc.options.getCameraType();
            hudBefore = mc.options.hideGui;
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            mc.options.hideGui = true;
            VehicleChaseCamera.straight();
        }
    }

    private float panelY() {
        return height - PANEL_H - 6;
    }

    /** Two columns: three sliders on the left, two on the right. */
    private float colW() {
        // Each column's width after margins and the gap: at width 400 it is (400 - 12 - 36) / 2 =
        // 176.
        return (width - 6 * 2 - 36) / 2f;
    }

    private float x(int i) {
        // i / 3 picks the column: at width 400, i = 4 lands in column 1 at 18 + 176 + 12 = 206.
        return 18 + (i / 3) * (colW() + 12);
    }

    private float y(int i) {
        // i % 3 picks the row, so slot 5 is the right column's third row, where the buttons sit.
        return panelY() + 22 + (i % 3) * ROW;
    }

    /** The label gutter is sized to the longest label so the tracks line up. */
    private float labelW() {
        float w = 0;
        for (Knob k : knobs) {
            w = Math.max(w, font.width(Component.translatable(LANG + k.key())));
        }
        return w + 8;
    }

    private float sliderX(int i) {
        return x(i) + labelW();
    }

    private float sliderW() {
        // Leaves 42 px right of the track for the readout, drawn 8 px past its end, and never goes
        // below 20 px.
        return Math.max(20, colW() - labelW() - 42);
    }

    private float buttonW() {
        // The two buttons split one column with a 6 px gap between them.
        return (colW() - 6) / 2;
    }

    private float buttonX(int i) {
        return x(3) + i * (buttonW() + 6);
    }

    private float buttonY() {
        return y(5) - 1;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Deliberately nothing: the live world is the backdrop.
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Without a level there is no world behind the panel, so the screen is filled opaque.
        if (minecraft == null || minecraft.level == null) {
            g.fill(0, 0, width, height, UiStyle.argb(0x0A0B0C, 1));
        }
        UiDraw.panel(g, 6, panelY(), width - 12, PANEL_H, 1);
        UiDraw.text(g, font, title, 18, panelY() + 7, 0xE0A84A, 1);
        Component hint = Component.translatable(LANG + (riding() ? "hint" : "hint_no_vehicle"));
        UiDraw.text(g, font, hint, 18 + font.width(title) + 12, panelY() + 7, 0xA8A49C, 1);

        for (int i = 0; i < knobs.size(); i++) {
            Knob k = knobs.get(i);
            double v = value(k);
            float sx = sliderX(i), sw = sliderW(), y = y(i);
            // Fraction along the track, clamped so an out-of-range config value pins the handle to
            // an end: a distance of 5.5 gives (5.5 - 3) / 11 ≈ 0.23.
            float at = (float) Mth.clamp((v - k.lo()) / (k.hi() - k.lo()), 0, 1);
            // While a knob is held only it lights up, so dragging across another track does not
            // highlight that one.
            boolean hot = held == k || (held == null && over(i, mouseX, mouseY));

            // Label + the shared track; a tick marks the default value.
            UiDraw.text(g, font, Component.translatable(LANG + k.key()), x(i), y + 2, 0xE8E4DC, 1);
            UiShapes.fill(g, sx, y + 5, sw, 4, 2, 0xE8E4DC, 0.18f);
            // The tick sits at the default's fraction of the track.
            float tick = sx + sw * (float) ((k.first() - k.lo()) / (k.hi() - k.lo()));
            UiShapes.fill(g, tick - 0.5f, y + 3, 1, 8, 0.5f, 0xA8A49C, 0.8f);
            UiShapes.fill(g, sx + sw * at - 2, y + 2, 4, 10, 2, hot ? 0xE0A84A : 0xE8E4DC, 1);
            // Locale.ROOT keeps the decimal point the same in every locale.
            UiDraw.text(g, font, Component.literal(String.format(Locale.ROOT, k.format(), v)),
                    sx + sw + 8, y + 2, 0xE8E4DC, 1);
        }

        button(g, 0, "reset", mouseX, mouseY);
        button(g, 1, "done", mouseX, mouseY);
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void button(GuiGraphics g, int i, String key, int mouseX, int mouseY) {
        float x = buttonX(i), y = buttonY(), w = buttonW();
        // The returned sink shifts the outline and label with the button face, so they move
        // together when it is drawn sunk.
        float sink = UiDraw.button(g, x, y, w, 15, inside(mouseX, mouseY, x, y, w, 15), false, true, 1);
        if (i == 1) {
            UiShapes.box(g, x, y + sink, w, 15, 3, 0, 0, 0xE0A84A, 0.7f, 0, 0);
        }
        UiDraw.centred(g, font, Component.translatable(LANG + key), x + w / 2, y + sink + 3.5f,
                i == 1 ? 0xE0A84A : 0xE8E4DC, 1);
    }

    private static double value(Knob k) {
        // Before the config loads, the default stands in so the sliders still draw.
        return VetturaClientConfig.SPEC.isLoaded() ? (double) k.value().get() : k.first();
    }

    private boolean over(int i, double mx, double my) {
        // The hit box reaches 3 px past each end of the track and 14 px down, so a handle at
        // either end can still be grabbed.
        return inside(mx, my, sliderX(i) - 3, y(i), sliderW() + 6, 14);
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /** Map the cursor onto the track and snap to the knob's step. */
    private void slide(int i, double mx) {
        if (!VetturaClientConfig.SPEC.isLoaded()) {
            return;
        }
        Knob k = knobs.get(i);
        // Cursor to value, then snapped: at 37% of the height track, 0.5 + 0.37 * 3.5 = 1.795,
        // which rounds to 36 steps of 0.05 = 1.8; the outer clamp catches rounding past lo or hi.
        double v = k.lo() + Mth.clamp((mx - sliderX(i)) / sliderW(), 0, 1) * (k.hi() - k.lo());
        k.value().set(Mth.clamp(Math.round(v / k.step()) * k.step(), k.lo(), k.hi()));
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button drives sliders and buttons.
        if (button != 0) {
            return super.mouseClicked(mx, my, button);
        }
        for (int i = 0; i < knobs.size(); i++) {
            // A click on a track grabs that knob and moves it at once, before any drag.
            if (over(i, mx, my)) {
                held = knobs.get(i);
                slide(i, mx);
                return true;
            }
        }
        if (inside(mx, my, buttonX(0), buttonY(), buttonW(), 15)) {
            // Reset writes every default; the click is consumed even when nothing can be written.
            if (VetturaClientConfig.SPEC.isLoaded()) {
                for (Knob k : knobs) {
                    k.value().set(k.first());
                }
            }
            return true;
        }
        if (inside(mx, my, buttonX(1), buttonY(), buttonW(), 15)) {
            onClose();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (held == null) {
            return super.mouseDragged(mx, my, button, dx, dy);
        }
        // The held knob's index recovers its track geometry.
        slide(knobs.indexOf(held), mx);
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Any button release ends the drag.
        held = null;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Leaving by the done button also goes through removed, which restores the view.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void removed() {
        if (VetturaClientConfig.SPEC.isLoaded()) {
            // Saving one value writes the whole client config.
            VetturaClientConfig.CHASE_DISTANCE.save();
        }
        // Only when init took over; clearing the field makes a later call restore nothing.
        if (cameraBefore != null) {
            Minecraft mc = Minecraft.getInstance();
            mc.options.setCameraType(cameraBefore);
            mc.options.hideGui = hudBefore;
            cameraBefore = null;
        }
        super.removed();
    }
}
