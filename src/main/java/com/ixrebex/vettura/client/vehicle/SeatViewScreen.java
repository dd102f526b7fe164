/*
 * Lets the rider move one seat's eye point up and forward with two sliders while the game shows
 * that view in first person with the HUD hidden. Each slider move records the offset from the
 * seat's geometry in SeatViews, and closing the screen saves those offsets to disk. The Save
 * button instead writes the absolute values into the vehicle's JSON in a folder pack, and into a
 * matching design copy if there is one. It then updates the live layout so the stored offset drops
 * back to zero. Camera and HUD settings captured in the first init() are restored in removed().
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.pack.VehiclePacks;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Adjusts where the eyes sit for one seat of a vehicle, shown in first person
 * while it is open, and can write the result into the vehicle's pack file.
 */
public class SeatViewScreen extends Screen {

    private final VehicleType type;
    private final int seat;

    /** Where this seat's eyes start, from geometry. The saved number is relative to this. */
    private float baseLift;
    private float baseAhead;

    /**
     * Current eye position in metres, kept within the slider range of -0.2 to 0.3; its difference
     * from baseLift and baseAhead is what goes into SeatViews.
     */
    private float lift;
    private float ahead;

    /** The pack's {@code vehicles/<id>.json}, when there is one to write into. */
    private final Path file;
    /** The design copy of that file, written along with it when it exists. */
    private final Path source;

    /**
     * A non-null cameraBefore means the camera and HUD were changed by this screen and still have
     * to be put back in removed().
     */
    private CameraType cameraBefore;
    private boolean hudBefore;
    private String status = "";
    private int statusColour = 0xA8A49C;

    private static final int PANEL_H = 92;
    private static final int ROW = 18;

    /**
     * Starts from the seat's own eye values plus any saved offset, then finds where Save could
     * write.
     */
    public SeatViewScreen(PickupTruckEntity truck, int seat) {
        super(Component.translatable("screen.vettura.seat_view.title"));
        this.type = truck.vehicleType();
        this.seat = seat;
        var s = type.layout.seats[seat];
        this.baseLift = s.eyeLift();
        this.baseAhead = s.eyeForward();

        var saved = SeatViews.trim(type.id, seat);
        // Clamped to the slider range, so a base of 0.05 plus a saved 0.3 opens at 0.3, not 0.35.
        this.lift = Mth.clamp(baseLift + (saved == null ? 0f : saved[0]), Slider.LO, Slider.HI);
        this.ahead = Mth.clamp(baseAhead + (saved == null ? 0f : saved[1]), Slider.LO, Slider.HI);

        // Use the last pack that holds this vehicle as a folder; a zipped pack
        // can't be written into.
        Path f = null, src = null;
        // There is no break, so when several folder packs hold this vehicle the last one listed
        // wins.
        for (var pack : VehiclePacks.all()) {
            if (!pack.vehicles().contains(type.id) || !Files.isDirectory(pack.path()))
                continue;
            f = pack.path().resolve("vehicles").resolve(type.id.getPath() + ".json");
            src = designSource(pack.id(), type.id.getPath());
        }
        // A path that was resolved but has no regular file behind it leaves file null, which
        // disables Save.
        this.file = f != null && Files.isRegularFile(f) ? f : null;
        // Skip the design copy when it is the pack file itself.
        this.source = src != null && file != null && !same(src, file) ? src : null;
    }

    private static boolean same(Path a, Path b) {
        try { return Files.isSameFile(a, b); } catch (Exception e) { return false; }
    }

    /**
     * The first {@code design/vehicles/<dir>/pack/<pack>/vehicles/<name>.json}
     * beside the game directory, or null when there is none.
     */
    private static Path designSource(String pack, String name) {
        // The design folder is looked for in the parent of the game directory.
        var design = Minecraft.getInstance().gameDirectory.toPath()
                .toAbsolutePath().normalize().getParent();
        if (design == null) return null;
        design = design.resolve("design").resolve("vehicles");
        if (!Files.isDirectory(design)) return null;
        try (var s = Files.list(design)) {
            // Each entry under design/vehicles is tried as a folder holding
            // pack/<pack>/vehicles/<name>.json; any error while listing gives null.
            return s.map(d -> d.resolve("pack").resolve(pack).resolve("vehicles")
                            .resolve(name + ".json"))
                    .filter(Files::isRegularFile).findFirst().orElse(null);
        } catch (Exception e) { return null; }
    }

    private static String t(String key, Object... args) {
        return I18n.get("screen.vettura.seat_view." + key, args);
    }

    private void note(String text, int colour) {
        status = text;
        statusColour = colour;
    }

    /**
     * Stores offsets, not positions: lift 0.12 over a base of 0.05 is stored as 0.07.
     */
    private void changed() {
        SeatViews.set(type.id, seat,
                (float) SeatViews.round(lift - baseLift),
                (float) SeatViews.round(ahead - baseAhead));
    }

    /**
     * Anchors the panel to the bottom of the window with a 6-pixel margin.
     */
    private int panelY() { return height - PANEL_H - 6; }

    private int labelW() {
        return Math.max(font.width(t("height")), font.width(t("ahead"))) + 10;
    }

    @Override
    protected void init() {
        var mc = Minecraft.getInstance();
        // init() runs again on resize and after Reset, so the settings are captured only once and
        // never overwritten with the screen's own first-person state.
        if (cameraBefore == null) {
            cameraBefore = mc.options.getCameraType();
            hudBefore = mc.options.hideGui;
            // First person without the HUD, so the view itself shows the adjustment.
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            mc.options.hideGui = true;
        }

        // Clears the old widgets so that re-running init() rebuilds them instead of stacking
        // duplicates.
        clearWidgets();
        int x0 = 14, y = panelY() + 8;
        int sliderX = x0 + labelW(), valueW = 92;
        // The slider takes whatever width is left after the label column, a 92-pixel value column
        // and a margin.
        int sliderW = width - sliderX - valueW - 20;

        addRenderableWidget(new Slider(sliderX, y, sliderW, 16, lift, v -> {
            lift = v;
            changed();
        }));
        addRenderableWidget(new Slider(sliderX, y + ROW, sliderW, 16, ahead, v -> {
            ahead = v;
            changed();
        }));

        int by = panelY() + PANEL_H - 22;
        // Three buttons share the row, each at most 120 wide: a 300-wide window gives (300 - 40) /
        // 3 = 86.
        int bw = Math.min(120, (width - 40) / 3);
        addRenderableWidget(new Flat(10, by, bw, 16,
                Component.translatable("screen.vettura.seat_view.reset"), false, b -> {
            lift = baseLift;
            ahead = baseAhead;
            changed();
            note(t("reset_done"), 0xA8A49C);
            // Rebuilding the widgets is the way the sliders are moved back to the base positions.
            init();
        }));
        var save = new Flat(20 + bw, by, bw, 16,
                Component.translatable("screen.vettura.seat_view.save_pack"), false,
                b -> saveToPack());
        // Save stays disabled when there is no folder pack file to write into.
        save.active = file != null;
        addRenderableWidget(save);
        addRenderableWidget(new Flat(30 + bw * 2, by, bw, 16,
                Component.translatable("screen.vettura.seat_view.done"), true, b -> onClose()));

        // The hint is set only while the status is empty, so a message such as the reset note
        // survives a rebuild.
        if (status.isEmpty()) note(file != null ? t("hint") : t("hint_zip"), 0xA8A49C);
    }

    /**
     * No background is drawn, so the world behind stays fully visible.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Recomputes the same layout as init() so the text lines up with the sliders.
        int py = panelY(), x0 = 14, y = py + 8;
        int sliderX = x0 + labelW(), valueW = 92;
        int sliderW = width - sliderX - valueW - 20;

        UiDraw.panel(g, 6, py, width - 12, PANEL_H, 1f);

        UiDraw.text(g, font, Component.literal(t("height")), x0, y + 4, 0xE8E4DC, 1f);
        UiDraw.text(g, font, Component.literal(cm(lift, baseLift)), sliderX + sliderW + 8, y + 4, 0xE8E4DC, 1f);
        UiDraw.text(g, font, Component.literal(t("ahead")), x0, y + ROW + 4, 0xE8E4DC, 1f);
        UiDraw.text(g, font, Component.literal(cm(ahead, baseAhead)), sliderX + sliderW + 8, y + ROW + 4, 0xE8E4DC, 1f);

        // Which vehicle and seat is being adjusted, followed by the status line.
        UiDraw.text(g, font, Component.literal(type.id + "  " + t("seat", seat + 1)),
                x0, y + ROW * 2 + 4, 0xA8A49C, 1f);
        // The status is placed just after the vehicle and seat text, measured with the same
        // string.
        UiDraw.text(g, font, Component.literal(status),
                x0 + font.width(type.id + "  " + t("seat", seat + 1)) + 10, y + ROW * 2 + 4, statusColour, 1f);

        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Metres as signed centimetres, with the offset from where it started. */
    private static String cm(float v, float base) {
        // A value of 0.12 over a base of 0.05 shows as "+12 cm (+7)"; with no offset only "+12 cm"
        // is shown.
        String s = String.format("%+.0f cm", v * 100f);
        float d = Math.round((v - base) * 100f);
        return d == 0 ? s : s + String.format(" (%+.0f)", d);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // A failed save is logged and not rethrown, so the screen still closes.
        try { SeatViews.save(); }
        catch (Exception e) {
            Vettura.LOGGER.error("Seat views: cannot save", e);
        }
        super.onClose();
    }

    @Override
    public void removed() {
        // Clearing cameraBefore makes sure the settings are restored once only, even if removed()
        // runs again.
        if (cameraBefore != null) {
            var mc = Minecraft.getInstance();
            mc.options.setCameraType(cameraBefore);
            mc.options.hideGui = hudBefore;
            cameraBefore = null;
        }
        super.removed();
    }

    /** Thrown when the pack file has no seat object at this index. */
    private static final class NoSeat extends Exception { }

    private void saveToPack() {
        if (file == null) return;
        // Absolute positions, rounded to the millimetre, are what go into the pack files.
        float l = (float) SeatViews.round(lift), a = (float) SeatViews.round(ahead);
        // Write the pack file and, when there is one, its design copy too.
        boolean packDone = false, ok = false;
        try {
            var into = new java.util.ArrayList<Path>();
            into.add(file);
            if (source != null) into.add(source);
            // The pack file is written first and then the design copy; the first exception stops
            // the loop.
            for (var f : into) {
                write(f, l, a);
                if (f == file) packDone = true;
            }
            ok = true;
        } catch (NoSeat e) {
            note(t("no_seat"), 0xE0C060);
            if (!packDone) return;
        } catch (Exception e) {
            Vettura.LOGGER.error("Seat views: cannot save into {}", file, e);
            note(t("save_failed", e.getMessage()), 0xFF7070);
            if (!packDone) return;
        }

        // Update the live layout too, not only what the next launch would read.
        var s = type.layout.seats[seat];
        // Seat is rebuilt with only the two eye values replaced, so the running game uses them
        // without a reload.
        type.layout.seats[seat] = new VehicleLayout.Seat(s.f(), s.r(), s.cushion(),
                s.yaw(), s.look(), s.cab(), s.right(), s.door(), s.scale(),
                l, a, s.boarding(), s.recline(), s.kneesOut());
        // Base and current now match, so changed() stores a zero offset and SeatViews drops this
        // seat's entry; the value lives in the pack from now on.
        baseLift = l; baseAhead = a;
        lift = l; ahead = a;
        changed();
        if (ok) note(t(source != null ? "saved_design" : "saved", file.getFileName()), 0x80E080);
    }

    /** Writes only {@code seats[i].eyeLift / eyeForward} into the pack file, so the rest stays untouched. */
    private void write(Path f, float l, float a) throws Exception {
        // Parses the whole file and changes only this seat's object, so other keys and seats are
        // written back as read.
        JsonObject root = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8))
                .getAsJsonObject();
        var layout = root.has("layout") && root.get("layout").isJsonObject()
                ? root.getAsJsonObject("layout") : null;
        var seats = layout != null && layout.has("seats") && layout.get("seats").isJsonArray()
                ? layout.getAsJsonArray("seats") : null;
        // A missing layout, a missing seats array, a short array or a non-object entry all end as
        // NoSeat.
        if (seats == null || seat >= seats.size() || !seats.get(seat).isJsonObject())
            throw new NoSeat();
        var obj = seats.get(seat).getAsJsonObject();
        // Zero is left out of the file rather than written.
        if (l == 0f) obj.remove("eyeLift"); else obj.addProperty("eyeLift", l);
        if (a == 0f) obj.remove("eyeForward"); else obj.addProperty("eyeForward", a);
        // serializeNulls keeps null values from the file, and disableHtmlEscaping keeps characters
        // such as < and = unescaped.
        Files.writeString(f, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls()
                .create().toJson(root) + "\n", StandardCharsets.UTF_8);
    }

    private static final class Slider extends AbstractSliderButton {
        /** Slider range in metres. */
        private static final float LO = -0.2f, HI = 0.3f;
        private final java.util.function.Consumer<Float> changed;

        Slider(int x, int y, int w, int h, float v, java.util.function.Consumer<Float> changed) {
            // The start position is the value's fraction of the range: 0 gives (0 + 0.2) / 0.5 =
            // 0.4.
            super(x, y, w, h, Component.empty(), (v - LO) / (HI - LO));
            this.changed = changed;
        }

        @Override protected void updateMessage() { setMessage(Component.empty()); }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Draws a thin track, a zero tick and a thumb at the value's fraction of the inner
            // width, 2 pixels in from each edge.
            float x = getX() + 2, w = width - 4, k = (float) value;
            float sy = getY() + (height - 6) / 2f;
            UiShapes.fill(g, x, sy + 1, w, 4, 2f, 0xE8E4DC, 0.18f);
            // Tick where zero falls on the track.
            float zero = x + w * 0.4f;
            UiShapes.fill(g, zero - 0.5f, sy - 1f, 1f, 8f, 0.5f, 0xA8A49C, 0.8f);
            int thumb = !isHovered() && !isFocused() ? 0xE8E4DC : 0xE0A84A;
            UiShapes.fill(g, x + w * k - 2f, sy - 2f, 4f, 10f, 2f, thumb, 1f);
        }

        @Override
        protected void applyValue() {
            // Maps the fraction back to metres and rounds to whole centimetres: 0.73 gives 0.165,
            // which becomes 0.17.
            float v = LO + (HI - LO) * (float) value;
            changed.accept(Math.round(v * 100f) / 100f);
        }
    }

    private final class Flat extends Button {
        private final boolean accent;

        Flat(int x, int y, int w, int h, Component text, boolean accent, OnPress press) {
            super(x, y, w, h, text, press, DEFAULT_NARRATION);
            this.accent = accent;
        }

        @Override
        public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hovered = isHovered() && active;
            // Pressed is read straight from the window's left mouse button state, so the sunken
            // look shows only while the button is held over the hovered widget.
            boolean pressed = minecraft != null
                    && org.lwjgl.glfw.GLFW.glfwGetMouseButton(minecraft.getWindow().getWindow(),
                            org.lwjgl.glfw.GLFW.GLFW_MOUSE_BUTTON_LEFT)
                    == org.lwjgl.glfw.GLFW.GLFW_PRESS;
            float sink = UiDraw.button(g, getX(), getY(), width, height, hovered, hovered && pressed, active, 1f);
            if (accent && active)
                UiShapes.box(g, getX(), getY() + sink, width, height, 3f,
                        0, 0f, 0xE0A84A, 0.7f, 0f, 0f);
            // Disabled buttons are grey, the accent button is amber, and the rest are light.
            int col = !active ? 0x6C6A66 : accent ? 0xE0A84A : 0xE8E4DC;
            UiDraw.centred(g, font, getMessage(), getX() + width / 2f,
                    getY() + sink + (height - font.lineHeight) / 2f + 1, col, 1f);
        }
    }
}
