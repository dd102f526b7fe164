/*
 * Runs a full-screen picker in which the player browses vehicle models, sees the chosen one
 * spinning in 3D, picks a paint and a fill level, and sends a spawn request to the server. The
 * constructor collects the models and groups them into makers, and init() builds the layout and
 * the search box before filter() fills the visible list. Each frame, render() draws the chip bar,
 * the list, the preview and the info panel. The info panel records swatchY and sliderY, which
 * mouseClicked reads later, so clicks on those controls rely on at least one earlier render. The
 * static paint, share, lastMaker and lastQuery fields carry choices over to later screens.
 * removed() frees the baked vertex buffers and the shared byte buffers.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleBrands;
import com.ixrebex.vettura.vehicle.VehiclePackets;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.vehicle.physics.HybridSpec;
import com.ixrebex.vettura.vehicle.physics.VehicleSpec;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Vettura spawn window: pick a year + model, see a spinning 3D preview, pick a colour,
 * fill the tank, and spawn.
 *
 * Drag to orbit the preview, scroll or arrow keys for the neighbouring model,
 * click a swatch for the colour, drag the meter for the tank.
 */
public final class VehicleSpawnerScreen extends Screen {
    /**
     * Prefix for every translation key this screen uses; t() appends the rest.
     */
    private static final String LANG = "screen.vettura.vehicle_spawner.";

    /**
     * Outer margin in GUI units, used both for panel insets and for the gaps between panels.
     */
    private static final float M = 6f;
    /**
     * Height of the top chip bar; bodyY starts below it only in the full picker.
     */
    private static final float BAR_H = 20f;
    /**
     * Height of a maker chip and of the scroll arrows; mouseClicked uses it as the bar's clickable
     * band.
     */
    private static final float CHIP_H = 14f;
    /**
     * Width of the search field, which searchX() places against the right margin.
     */
    private static final float SEARCH_W = 96f;
    /**
     * Height of one list row: listRows() divides the free height by it, and one wheel notch over
     * the chips scrolls them by this many units.
     */
    private static final float ROW = 24f;
    /**
     * Size of the thumbnail at the left of each list row.
     */
    private static final float THUMB_W = 35f, THUMB_H = 22f;

    /**
     * Height of the tune and spawn buttons; buttonY() puts them at the bottom of the info panel.
     */
    private static final float BUTTON_H = 18f;
    /**
     * Side of a paint swatch and height of the fill slider track.
     */
    private static final float SWATCH = 10f, SLIDER_H = 6f;

    // Degrees per second.
    private static final float SPIN = 18f;

    // Downward tilt of the preview, in degrees.
    private static final float PITCH = 20f;

    /**
     * Two fixed light directions for the preview; preview() turns them by the inverse of the
     * model's rotation, so they keep their direction on screen while the model spins.
     */
    private static final Vector3f INVENTORY_LIGHT_0 = new Vector3f(0.2f, -1f, -1f).normalize();
    private static final Vector3f INVENTORY_LIGHT_1 = new Vector3f(-0.2f, -1f, 0f).normalize();

    /**
     * Matches a display name made of four digits, one space and the rest; split() takes the digits
     * as the year and the rest as the model text.
     */
    private static final java.util.regex.Pattern YEAR = java.util.regex.Pattern.compile("^(\\d{4}) (.+)$");

    /** Byte buffers reused per render type across bakes. */
    private static final java.util.Map<net.minecraft.client.renderer.RenderType,
            com.mojang.blaze3d.vertex.ByteBufferBuilder> BUILDERS = new java.util.HashMap<>();

    /** One baked pass, ready to draw. */
    private record Baked(net.minecraft.client.renderer.RenderType type,
                         com.mojang.blaze3d.vertex.VertexBuffer buffer) {
    }

    /** A brand chip: its key, display name, optional badge and vehicles. */
    private record Maker(String key, Component name, @Nullable net.minecraft.resources.ResourceLocation badge,
                         List<VehicleType> vehicles) {
    }

    // Kept across screens so the last colour and fill carry over.
    private static int paint = 2;
    /**
     * Tank or battery fill as a fraction from 0 to 1; mouseDragged rounds it to hundredths, and
     * spawn() multiplies it by the tank size.
     */
    private static float share = 0.6f;
    // Which maker the chips show. Null is "every".
    @Nullable
    private static String lastMaker;
    /**
     * Search text; the search box responder writes it, devBrand can preset it, and filter() reads
     * it.
     */
    private static String lastQuery = "";

    /** A maker key to open with, or "?" followed by a search. */
    @Nullable
    public static String devBrand;

    /**
     * Key of the selected maker chip for this screen, null for every maker; the constructor drops
     * a key that names no grouped maker.
     */
    @Nullable
    private String maker;
    @Nullable
    private EditBox search;

    /**
     * The models the picker can offer: with choose, every registered model with T15 first and the
     * rest ordered by id string; otherwise only the model passed in.
     */
    private final java.util.List<VehicleType> all = new java.util.ArrayList<>();

    /** The registered makers in browse order, and which model each holds. */
    private final java.util.List<Maker> makers = new java.util.ArrayList<>();

    /** The maker of each model. */
    private final java.util.Map<VehicleType, Maker> makerOf = new java.util.HashMap<>();

    /** What the picker currently shows, in list order. */
    private final java.util.List<VehicleType> shown = new java.util.ArrayList<>();

    /**
     * Index into shown of the first visible row, kept by filter() and the wheel within 0 to
     * shown.size() minus listRows().
     */
    private int listScroll;
    /**
     * Horizontal pixel offset of the chips; bar() clamps it on every draw, so a click that pages
     * past the end is pulled back on the next frame.
     */
    private float chipScroll;

    /**
     * Whether this is the full picker: it controls the chip bar, the list and the search, whether
     * lastChosen is updated, and whether spawn() sends the model id.
     */
    private final boolean choose;
    /**
     * Spawn position, passed unchanged into the spawn packet.
     */
    private final Vec3 at;
    /**
     * Passed unchanged into the spawn packet.
     */
    private final boolean floor;

    /**
     * The chosen model; both select overloads return early when asked for the same one.
     */
    private VehicleType vehicleType;

    /**
     * Entity type used to build the preview entity.
     */
    private EntityType<? extends PickupTruckEntity> type;
    /**
     * The chosen model's paints; paint indexes into this list.
     */
    private List<VehicleSpawnerItem.Paint> paints;

    /**
     * Preview entity, made lazily by preview() and set back to null by select() so the next frame
     * builds one for the new model.
     */
    private PickupTruckEntity truck;
    /**
     * Set when building or baking the preview throws; preview() then draws nothing until select()
     * clears it.
     */
    private boolean previewFailed;
    /**
     * Vertex buffers owned by this screen, one per render type from the last bake; release()
     * closes them.
     */
    private final List<Baked> baked = new ArrayList<>();
    /**
     * Paint index of the current bake; -1 forces a new bake on the next preview() call.
     */
    private int bakedPaint = -1;

    /** Zero when the bake was complete, else the time an incomplete bake was made. */
    private long bakedIncomplete;

    /**
     * Preview rotation in degrees; render() advances it by SPIN per second, except while the
     * preview is being orbited.
     */
    private float yaw = 210f;
    /**
     * Time of the previous frame, so the spin is based on elapsed time rather than frame count.
     */
    private long lastFrame = Util.getMillis();

    /** 0 none, 2 tank drag, 3 preview orbit. */
    private int dragging;

    /**
     * Panel geometry written by layout() during init(); drawing and hit tests both read it, so
     * they always agree.
     */
    private float bodyY, bodyH, listW, infoX, infoW, prevX, prevW;
    /**
     * Maker under the cursor on a badge chip, set while bar() draws and shown as a tooltip at the
     * end of render().
     */
    private @Nullable Maker hoverMaker;

    /**
     * Reopens on the last chosen model, but only if the registry still maps its id to that same
     * instance; otherwise it falls back to T15.
     */
    public static VehicleSpawnerScreen universal(Vec3 at, boolean floor) {
        var v = VehicleSpawnerItem.lastChosen;
        if (v == null || VehicleType.byId(v.id) != v) v = VehicleType.T15;
        return new VehicleSpawnerScreen(at, floor, VehicleSpawnerItem.entityOf(v), v, true);
    }

    public VehicleSpawnerScreen(Vec3 at, boolean floor, EntityType<? extends PickupTruckEntity> type,
                                VehicleType vehicleType, boolean choose) {
        // The title is the "choose" text even when only one model is offered, and chipsX()
        // measures it.
        super(Component.translatable(LANG + "choose"));
        this.at = at;
        this.floor = floor;
        this.choose = choose;
        if (choose) {
            for (var v : VehicleType.all()) all.add(v);
            // A false key sorts before true, so T15 comes first and every other model follows in
            // id-string order.
            all.sort(Comparator.<VehicleType, Boolean>comparing(v -> v != VehicleType.T15)
                    .thenComparing(v -> v.id.toString()));
        } else all.add(vehicleType);
        // makers() must run before the maker key is checked below, since that check searches the
        // list it fills.
        makers();
        maker = lastMaker;
        // A devBrand starting with "?" becomes the search text and clears the maker; any other
        // non-empty value becomes the maker key with an empty search. Example: "?foo" gives the
        // query "foo" and every maker; "bar" gives the maker "bar" and no query.
        if (devBrand != null) {
            lastQuery = devBrand.startsWith("?") ? devBrand.substring(1) : "";
            maker = !devBrand.startsWith("?") && !devBrand.isEmpty() ? devBrand : null;
        }
        // An unknown maker key, whether remembered or from devBrand, falls back to every maker.
        if (makers.stream().noneMatch(m -> m.key.equals(maker))) maker = null;
        // vehicleType is still null here, so this call always takes effect; the two-argument
        // overload plays no click sound.
        select(vehicleType, type);
    }

    /**
     * Returning false keeps a singleplayer game running behind the picker.
     */
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Colour used for both the hybrid tag's text and its faint backing.
     */
    private static final int HYBRID_TAG = 0x7CD39A;

    /** Reads brands.json from every namespace; returns the namespace each added brand came from. */
    private static Map<String, String> addedMakers() {
        // Clears the brands added earlier, then reads brands.json from every pack in every
        // namespace. Each entry maps a key to an object with "name" and an optional "also" array
        // of aliases. A namespace is recorded only when VehicleBrands.add returns true, and a
        // later success overwrites an earlier one. A file that fails to parse is logged and
        // skipped, but the entries added before the failure stay added.
        var namespaces = new java.util.HashMap<String, String>();
        VehicleBrands.clearAdded();
        var manager = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        for (var spot : manager.getNamespaces()) {
            for (var stack : manager.getResourceStack(
                    ResourceLocation.fromNamespaceAndPath(spot, "brands.json"))) {
                try (var file = stack.openAsReader()) {
                    var json = net.minecraft.util.GsonHelper.parse(file);
                    for (var maker : json.entrySet()) {
                        var obj = maker.getValue().getAsJsonObject();

                        var aliases = new java.util.ArrayList<String>();
                        if (obj.has("also"))
                            for (var alias : obj.getAsJsonArray("also")) aliases.add(alias.getAsString());
                        if (VehicleBrands.add(maker.getKey(),
                                net.minecraft.util.GsonHelper.getAsString(obj, "name"), aliases))
                            namespaces.put(maker.getKey(), spot);
                    }
                } catch (Exception e) {
                    Vettura.LOGGER.warn("Vehicle spawner: {}:brands.json of {} is not read: {}",
                            spot, stack.sourcePackId(), e.toString());
                }
            }
        }
        return namespaces;
    }

    /** Groups the models by brand and finds each brand's badge. */
    private void makers() {
        // Keeps makers in the order their first model appears in all; the sort below sets the
        // final order.
        var byId = new java.util.LinkedHashMap<String, Maker>();
        var spots = addedMakers();
        var manager = net.minecraft.client.Minecraft.getInstance().getResourceManager();
        for (var v : all) {
            // Models with no brand, or with a brand that VehicleBrands.id cannot map, all share
            // the empty key.
            var key = v.brand == null ? "" : VehicleBrands.id(v.brand);
            if (key == null) key = "";
            var maker = byId.get(key);
            if (maker == null) {
                var brand = key.isEmpty() ? null : VehicleBrands.name(key);
                // Looks for the badge in the namespace that added the brand, falling back to
                // "vettura", and uses "other" as the file name for the empty key; a missing file
                // leaves the badge null.
                var path = ResourceLocation.fromNamespaceAndPath(
                        spots.getOrDefault(key, "vettura"), "textures/brand/" + (key.isEmpty() ? "other" : key) + ".png");
                if (manager.getResource(path).isEmpty()) path = null;
                // The empty key gets the translated "other" label; any other key shows the brand's
                // registered name, or the raw key when none is found.
                maker = new Maker(key, key.isEmpty()
                        ? Component.translatable(LANG + "other") : Component.literal(brand == null ? key : brand),
                        path, new java.util.ArrayList<>());
                byId.put(key, maker);
            }
            maker.vehicles().add(v);
        }

        // A badge missing from the brand's namespace may come with one of its models.
        for (var e : byId.entrySet()) {
            // Records are immutable, so a badge found in a model's own namespace replaces the
            // whole entry, and the first model that has one wins.
            var maker = e.getValue();
            if (maker.badge != null || maker.key.isEmpty()) continue;
            for (var v : maker.vehicles) {
                var alt = ResourceLocation.fromNamespaceAndPath(v.id.getNamespace(),
                        "textures/brand/" + maker.key + ".png");
                if (manager.getResource(alt).isPresent()) {
                    e.setValue(new Maker(maker.key, maker.name, alt, maker.vehicles));
                    break;
                }
            }
        }

        makers.clear();
        makers.addAll(byId.values());

        // "Other" last, the T15's maker first, everyone else by name.
        makers.sort(java.util.Comparator
                .<Maker>comparingInt(m -> m.key.isEmpty() ? 1 : 0)
                .thenComparing(m -> !m.vehicles.contains(VehicleType.T15))
                .thenComparing(m -> m.name.getString().toLowerCase(Locale.ROOT)));

        // Every model in all maps to exactly one maker, which split(), filter() and stand() look
        // up.
        makerOf.clear();
        for (var m : makers)
            for (var v : m.vehicles)
                makerOf.put(v, m);
    }

    /**
     * Builds the entity translation key from the id, so an id ns:path becomes "entity.ns.path".
     */
    private static Component name(VehicleType v) {
        return Component.translatable("entity." + v.id.getNamespace() + "." + v.id.getPath());
    }

    /** Year and maker for the top line, the model for the line below. */
    private String[] split(VehicleType v) {
        // Example: for the name "<year> Foo Bar" with maker name "Foo", the year is taken out,
        // "Foo " is stripped without regard to case, and the result is {"<year> · Foo", "Bar"}.
        var whole = name(v).getString();
        var year = "";
        var rest = whole;
        var m = YEAR.matcher(whole);
        if (m.matches()) {
            year = m.group(1);
            rest = m.group(2);
        }

        // The maker's name is dropped from the start of the model.
        var mk = makerOf.get(v);
        // Unbranded models get no prefix, so their top line holds only the year, or nothing.
        var prefix = mk == null || mk.key.isEmpty() ? "" : mk.name.getString();
        // The prefix is stripped only when text remains after it and it is followed by a space, so
        // a model name equal to the maker name is kept whole.
        if (!prefix.isEmpty() && rest.length() > prefix.length()
                && rest.regionMatches(true, 0, prefix + " ", 0, prefix.length() + 1))
            rest = rest.substring(prefix.length() + 1);
        // Example: no year with prefix "Foo" gives "Foo"; a year with no prefix gives just the
        // year; with neither, the top line is empty.
        var top = year.isEmpty() ? prefix : prefix.isEmpty() ? year : year + " · " + prefix;
        return new String[]{top, rest};
    }

    /** Applies the maker chip and the search to the list. */
    private void filter() {
        // The query is trimmed and lowercased; ids are compared as they are, while names are
        // lowercased before comparing.
        var q = lastQuery.trim().toLowerCase(Locale.ROOT);
        shown.clear();

        for (var v : all) {
            var maker = makerOf.get(v);
            // With a maker chip selected, models of any other maker, or with no maker, are skipped
            // before any text matching.
            if (this.maker != null && (maker == null || !maker.key.equals(this.maker))) continue;
            if (q.isEmpty()) {
                shown.add(v);
                continue;
            }

            // Match the shown name, the id or the maker's name.
            if (name(v).getString().toLowerCase(Locale.ROOT).contains(q)
                    || v.id.toString().contains(q)
                    || maker != null && maker.name.getString().toLowerCase(Locale.ROOT).contains(q)) shown.add(v);
        }
        // Filtering can shrink the list, so the scroll is pulled back to leave no empty rows at
        // the bottom.
        listScroll = Mth.clamp(listScroll, 0, Math.max(0, shown.size() - listRows()));
    }

    /**
     * Switches to a model with its entity type and resets everything tied to the old model.
     */
    private void select(VehicleType v, EntityType<? extends PickupTruckEntity> t) {
        if (v == vehicleType) return;
        vehicleType = v;
        type = t;
        paints = v.paints;

        // Keep the paint index within this model's paints.
        paint = Math.min(paint, paints.size() - 1);

        // Start the preview over for the new model.
        truck = null;
        previewFailed = false;
        // Closes the old model's buffers and sets bakedPaint to -1, so the next frame bakes the
        // new model.
        release();
        // Remembered so universal() reopens on this model.
        if (choose) VehicleSpawnerItem.lastChosen = v;
    }

    /**
     * Used for user-driven changes: it resolves the entity type and clicks only when the model
     * actually changes.
     */
    private void select(VehicleType v) {
        if (v == vehicleType) return;
        select(v, VehicleSpawnerItem.entityOf(v));
        sound();
    }

    /** Step through the models actually shown, wrapping.
        Returns whether it did, for wheel/arrows that fall through when there are none. */
    private boolean step(int by) {
        if (shown.isEmpty()) return false;
        // Example: with four shown models, index 3 and by 1 wraps to 0, and index 0 with by -1
        // wraps to 3; a model that is not shown jumps to index 0 whatever the step.
        int i = shown.indexOf(vehicleType); // not shown: start at the first
        var next = shown.get(i < 0 ? 0 : Math.floorMod(i + by, shown.size()));
        select(next);
        reveal();
        return true;
    }

    /**
     * Scrolls the list by the least amount that brings the chosen model into view; for example,
     * with 5 rows, listScroll 0 and the model at 7, listScroll becomes 3.
     */
    private void reveal() {
        int i = shown.indexOf(vehicleType), rows = listRows();
        if (i < 0) return;
        if (i < listScroll) listScroll = i;
        else if (i >= listScroll + rows) listScroll = i - rows + 1;
    }

    /** Tuning is offered only in singleplayer. */
    private boolean canTune() {
        // Checks for an integrated server, so a multiplayer client gets no tune button.
        return minecraft != null && minecraft.hasSingleplayerServer();
    }

    private void layout() {
        // In the full picker the body starts under the chip bar with a gap of 4.
        bodyY = choose ? M + BAR_H + 4 : M;
        bodyH = height - bodyY - M;

        // List and info panels are clamped; the preview takes the rest.
        listW = choose ? Mth.clamp(width * 0.25f, 112f, 150f) : 0;
        infoW = Mth.clamp(width * 0.29f, 140f, 172f);
        infoX = width - M - infoW;
        prevX = choose ? M + listW + M - 2 : M;
        prevW = infoX - 4 - prevX;
    }

    /**
     * The search box is right-aligned inside the bar, 4 units in from the margin.
     */
    private float searchX() {
        return width - M - 4 - SEARCH_W;
    }

    /**
     * Chips start after the title, which is drawn at x 14, plus a gap of 10.
     */
    private float chipsX() {
        return 14 + font.width(title) + 10;
    }

    private float chipsEnd() {
        return searchX() - 6;
    }

    /**
     * Leaves room for the model count header above the rows.
     */
    private float listTop() {
        return bodyY + 18;
    }

    private int listRows() {
        // Example: bodyH 200 gives (200 - 22) / 24 = 7.4, so 7 rows; it is never below 1, which
        // keeps the scroll clamps and the scroll bar arithmetic valid.
        return Math.max(1, (int) ((bodyH - 22) / ROW));
    }

    private float infoPad() {
        return 8f;
    }

    private float buttonY() {
        // The buttons sit at the bottom of the info panel, inside its padding.
        return bodyY + bodyH - infoPad() - BUTTON_H;
    }

    /** Width of the tune button, zero when tuning is not offered. */
    private float tuneW() {
        // At least 40 wide, or the label's width plus 14 when that is larger.
        return canTune() ? Math.max(40, font.width(t("tune")) + 14) : 0;
    }

    /** A maker with a badge gets a square chip, the others a text chip. */
    private float chipW(@Nullable Maker m) {
        // Null stands for the "every" chip; badge chips are a fixed 22 wide, and text chips are
        // the text width plus 12.
        return m != null && m.badge != null
                ? 22 : font.width(m == null ? t("every") : m.name) + 12;
    }

    /**
     * Overriding with an empty body drops the default backdrop; render() paints its own gradient
     * instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The picker isn't a panel over something, it is the whole screen.
    }

    /**
     * Screen calls this on opening and on every resize, so the layout is recomputed and the search
     * box rebuilt from lastQuery each time.
     */
    @Override
    protected void init() {
        layout();
        search = null;

        // One model needs no search, so none is drawn.
        if (choose && all.size() > 1) {
            search = new EditBox(font,
                    Math.round(searchX() + 6), Math.round(M + 6), Math.round(SEARCH_W - 10), 10,
                    t("search"));
            search.setBordered(false);
            search.setMaxLength(48);
            search.setValue(lastQuery);
            search.setHint(t("search").copy().withStyle(s -> s.withColor(0xA8A49C)));
            // Typing restarts the list at the top and refilters on every change.
            search.setResponder(q -> {
                lastQuery = q;
                listScroll = 0;
                filter();
            });
            addRenderableWidget(search);
            setInitialFocus(search);
        }
        // The list is refiltered even without a search box, so shown is filled in every mode.
        filter();
        reveal();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        // Example: 50 ms between frames turns the model 18 × 0.05 = 0.9 degrees; during an orbit
        // drag only the mouse turns it.
        if (dragging != 3) yaw += SPIN * (now - lastFrame) / 1000f;
        lastFrame = now;

        // Slightly tinted so panels and the model still carry.
        g.fillGradient(0, 0, width, height,
                UiStyle.argb(0x0A0B0C, 0.40f), UiStyle.argb(0x0A0B0C, 0.68f));
        // Cleared each frame; bar() sets it again only while the cursor is on a badge chip.
        hoverMaker = null;

        if (choose) {
            bar(g, mouseX, mouseY);
            list(g, mouseX, mouseY);
        }

        // Shadow ellipse under the model.
        var ph = bodyH - M - 4;
        UiShapes.fill(g, prevX + prevW * 0.18f, bodyY + ph * 0.62f,
                prevW * 0.64f, ph * 0.10f, ph * 0.05f, 0x000000, 0.22f);
        preview(g, prevX, bodyY + 10, prevW, ph);
        UiDraw.centred(g, font, t("drag"), prevX + prevW / 2f, bodyY + M - 2,
                0xA8A49C, 0.7f);

        info(g, mouseX, mouseY);
        // Draws the added widgets, which here means only the search box.
        super.render(g, mouseX, mouseY, partialTick);

        // After super in order to sit on top of the widgets it draws over.
        if (hoverMaker != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            UiDraw.note(g, font, List.of(hoverMaker.name.getVisualOrderText()),
                    mouseX, mouseY + 12, width, height);
            g.pose().popPose();
        }
    }

    /**
     * Draws the top bar: title, search frame, then the maker chips, scrolled and clipped.
     */
    private void bar(GuiGraphics g, int mouseX, int mouseY) {
        UiDraw.panel(g, M, M, width - M * 2, BAR_H, 1f);

        UiDraw.text(g, font, title, 14, M + (BAR_H - 9) / 2f + 1, 0xE8E4DC, 1f);
        if (search != null) {
            boolean focused = search.isFocused();
            UiShapes.box(g, searchX(), M + 3, SEARCH_W, 14, 3f,
                    0, 0.35f, focused ? 0xE0A84A : 0xE8E4DC,
                    focused ? 0.9f : 0.25f, 0, 0);
        }

        // Draws the search label as a placeholder, offset by a cursor width, while the box is
        // focused but empty.
        if (search != null && search.isFocused() && search.getValue().isEmpty())
            UiDraw.text(g, font, t("search"), search.getX() + font.width("_") + 2,
                    search.getY(), 0xA8A49C, 0.8f);

        // With a single maker the chips would have nothing to choose between, so none are drawn.
        if (makers.size() < 2) return;
        float x0 = viewL(), x1 = viewR();
        // Keeps the scroll between 0 and the overflow width; when everything fits, the range is 0
        // to 0.
        chipScroll = Mth.clamp(chipScroll, 0, Math.max(0, chipsWidth() - (x1 - x0)));

        // Scroll arrows only when the chips overflow.
        if (chipsOverflow()) {
            arrow(g, chipsX(), M + 3, "<", chipScroll > 0, mouseX, mouseY);
            arrow(g, chipsEnd() - 14, M + 3, ">",
                    chipScroll < chipsWidth() - (x1 - x0) - 0.5f, mouseX, mouseY);
        }

        // Clip the chips to the space between the arrows.
        g.enableScissor((int) x0, (int) M, (int) x1, (int) (M + BAR_H));
        // The clip rows from 6 to 26 are M to M + BAR_H.
        float chipX = x0 - chipScroll, cy = M + 3;
        // Index -1 is the "every" chip; this walk, with its widths and gaps of 3, must match
        // chipsWidth() and the one in mouseClicked so that clicks land on the drawn chips.
        for (int i = -1; i < makers.size(); i++) {
            var m = i < 0 ? null : makers.get(i);
            float w = chipW(m);
            boolean on = m == null ? maker == null : m.key.equals(maker);
            // Hover also requires the cursor inside the visible strip, so chips scrolled under the
            // arrows don't react.
            boolean hover = inside(mouseX, mouseY, chipX, cy, w, CHIP_H) && mouseX >= x0 && mouseX < x1;

            UiShapes.box(g, chipX, cy, w, CHIP_H, 3, 0,
                    hover ? 0.42f : 0.28f, on ? 0xE0A84A : 0xE8E4DC,
                    on ? 1f : hover ? 0.55f : 0.22f, 0, 0);
            if (m != null && m.badge != null) {
                badge(g, m.badge, chipX + (w - 12) / 2, cy + 1, 12, on || hover ? 1f : 0.7f);
                if (hover) hoverMaker = m;
            } else
                UiDraw.text(g, font, m == null ? t("every") : m.name, chipX + 6, cy + (CHIP_H - 9) / 2f + 1,
                        on || hover ? 0xE8E4DC : 0xA8A49C, 1f);
            chipX += w + 3;
        }
        g.disableScissor();
    }

    /**
     * The arrow is drawn dimmed when it cannot scroll any further, and it gets no hover state
     * then.
     */
    private void arrow(GuiGraphics g, float x, float y, String glyph, boolean enabled, int mouseX, int mouseY) {
        boolean hover = enabled && inside(mouseX, mouseY, x, y, 14, 14);
        float sink = UiDraw.button(g, x, y, 14, 14, hover, false, enabled, 1f);
        UiDraw.centred(g, font, Component.literal(glyph), x + 7, y + sink + (CHIP_H - 9) / 2f + 1,
                hover ? 0xE0A84A : enabled ? 0xE8E4DC : 0x6C6A66, 1f);
    }

    /**
     * True when all chips, with their gaps, are wider than the space between the title and the
     * search box.
     */
    private boolean chipsOverflow() {
        return chipsWidth() > chipsEnd() - chipsX();
    }

    private float viewL() {
        // Each arrow takes 14 units plus a gap of 3, which shrinks the visible strip on both
        // sides.
        return chipsX() + (chipsOverflow() ? 17 : 0);
    }

    private float viewR() {
        return chipsEnd() - (chipsOverflow() ? 17 : 0);
    }

    private float chipsWidth() {
        // Starts from the "every" chip, then adds each maker's chip plus the gap of 3 used when
        // drawing.
        float w = chipW(null);
        for (var m : makers)
            w += 3 + chipW(m);
        return w;
    }

    /**
     * Draws the model list: a count header, thumbnail rows and, when needed, a scroll bar.
     */
    private void list(GuiGraphics g, int mouseX, int mouseY) {
        UiDraw.panel(g, M, bodyY, listW, bodyH, 1f);
        UiDraw.text(g, font, Component.translatable(
                LANG + "vehicles", shown.size()), M + 7, bodyY + M, 0xA8A49C, 1f);

        int rows = listRows();
        float top = listTop(), x = M + 3, w = listW - M;
        // Stops at the visible row count or the end of shown, whichever comes first.
        for (int i = 0; i < rows && listScroll + i < shown.size(); i++) {
            var v = shown.get(listScroll + i);
            float y = top + i * ROW;
            boolean on = v == vehicleType, hover = inside(mouseX, mouseY, x, y, w, THUMB_H);
            if (on || hover)
                UiShapes.fill(g, x, y, w, THUMB_H, 3, 0xE8E4DC, on ? 0.12f : 0.06f);
            if (on) UiShapes.fill(g, x, y + 4, 2, THUMB_H - 8, 1f, 0xE0A84A, 1f);

            float ix = x + 5, iy = y;

            // Flush the batch before drawing the thumbnail directly.
            g.flush();
            // A negative value means no ready thumbnail, so the badge or initial fallback is drawn
            // in its place.
            int thumb = VehicleThumbnails.of(v);
            if (thumb >= 0) picture(g, thumb, ix, iy, THUMB_W, THUMB_H);
            else stand(g, v, ix + THUMB_W / 2f, iy + THUMB_H / 2f, THUMB_H - 4);

            var n = split(v);
            float tx = ix + THUMB_W + 5;
            float tw = x + w - tx - 3;

            // Hybrid tag at the right of the top line.
            float tagW = tag(g, v, x + w - 3, y + 1.5f);
            // With no year or maker text, the model name is centred vertically in the row.
            if (n[0].isEmpty()) line(g, n[1], tx, y + (THUMB_H - 9) / 2f, tw, 1f,
                    on ? 0xE0A84A : 0xE8E4DC);
            else {
                line(g, n[0], tx, y + 1.5f,
                        tw - (tagW > 0 ? tagW + 3 : 0), 0.75f, 0xA8A49C);
                line(g, n[1], tx, y + 12f, tw, 1f,
                        on ? 0xE0A84A : 0xE8E4DC);
            }
        }

        if (shown.isEmpty())
            UiDraw.centred(g, font, t("none"), M + listW / 2f, top + 20, 0xA8A49C, 1f);
        if (shown.size() > rows) {
            // The bar's length is proportional to the visible part of the list, but never shorter
            // than 10. Example: 7 rows give a track of 166; with 14 models the bar is 83 long, and
            // at the last scroll position it sits 83 below the top.
            float track = rows * ROW - 2, bar = Math.max(10, track * rows / shown.size());
            float by = top + (track - bar) * listScroll / Math.max(1, shown.size() - rows);
            UiShapes.fill(g, M + listW - 3.5f, by, 1.5f, bar, 0.75f, 0xE8E4DC, 0.4f);
        }
    }

    /** Draws the hybrid tag right-aligned and returns its width, zero when there is none. */
    private float tag(GuiGraphics g, VehicleType v, float right, float y) {
        // Only models with a hybrid spec get a tag; plug-in hybrids get their own label.
        if (v.spec.hybrid == null) return 0;
        var tag = t(v.spec.hybrid.plugIn ? "tag.plug_in" : "tag.hybrid");
        // The label is drawn at 0.75 scale, and its box adds 5 to the scaled width.
        float k = 0.75f, w = font.width(tag) * k + 5;
        float h = font.lineHeight * k + 2;
        UiShapes.fill(g, right - w, y - 1, w, h, 2, HYBRID_TAG, 0.16f);
        g.pose().pushPose();
        g.pose().translate(right - w + 2.5f, y + 0.5f, 0);
        g.pose().scale(k, k, 1f);
        UiDraw.text(g, font, tag, 0, 0, HYBRID_TAG, 1f);
        g.pose().popPose();
        return w;
    }

    /**
     * Draws the info column: name, spec rows, paint swatches, fill slider, key note and buttons,
     * from top to bottom.
     */
    private void info(GuiGraphics g, int mouseX, int mouseY) {
        float pad = infoPad(), x = infoX + pad, w = infoW - 2 * pad;
        UiDraw.panel(g, infoX, bodyY, infoW, bodyH, 1f);

        // Year and maker on top, the model name below.
        var n = split(vehicleType);
        var m = makerOf.get(vehicleType);
        float y = bodyY + pad;
        float tx = x;

        // Badge before the top line.
        if (m != null && m.badge != null) {
            badge(g, m.badge, x, y - 1, 11, 1f);
            tx += 15;
        }
        line(g, n[0], tx, y + 1, x + w - tx, 1f, 0xA8A49C);
        y += 13;

        // Model name, scaled up to fit the panel, at most double.
        float big = crisp(Math.min(2f, w / Math.max(1, font.width(n[1]))));
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(big, big, 1f);
        UiDraw.text(g, font, Component.literal(n[1]), 0, 0, 0xE8E4DC, 1f);
        g.pose().popPose();
        y += font.lineHeight * big + 7;
        var rows = specs();
        boolean painted = PickupTruckRenderer.painted(vehicleType),
                note = !vehicleType.noKey;
        // Height kept for the colour block: a label plus swatches when painted, otherwise only a
        // small gap.
        float chosen = painted ? 32 : 8;
        // Shares what is left above the buttons among the spec rows, after reserving the colour
        // block, 26 for the fill label and slider, 6 of spacing and 14 for the note.
        float rowH = (buttonY() - 4 - (chosen + 26 + 6 + (note ? 14 : 0)) - y) / rows.size();
        if (rowH < 10 && note) {

            // Drop the key note when the specs would get too cramped.
            note = false;
            rowH = (buttonY() - 4 - (chosen + 26 + 6) - y) / rows.size();
        }
        // Rows never get shorter than 9, even if they then reach into the space kept below them.
        rowH = Mth.clamp(rowH, 9, 13);
        // One physical pixel in GUI units, so the row dividers stay a single pixel at any GUI
        // scale.
        float hair = (float) (1 / guiScale());
        for (var s : rows) {
            float ty = y + (rowH - 9) / 2f + 1;
            UiDraw.text(g, font, s[0], x, ty, 0xA8A49C, 1f);
            float room = w - font.width(s[0]) - 5;
            float vw = font.width(s[1]);
            // A value too wide for its row is shrunk to fit, but not below 0.6, so very long
            // values may still overlap the label.
            float kv = vw > room ? crisp(Math.max(0.6f, room / vw)) : 1f;
            g.pose().pushPose();
            // Right-aligned, and shifted down so the scaled text stays vertically centred on the
            // row.
            g.pose().translate(x + w - vw * kv, ty + (1f - kv) * 9 / 2f, 0);
            g.pose().scale(kv, kv, 1f);
            UiDraw.text(g, font, s[1], 0, 0, 0xE8E4DC, 1f);
            g.pose().popPose();
            UiShapes.fill(g, x, y + rowH - hair, w, hair, 0, 0xE8E4DC, 0.14f);
            y += rowH;
        }
        y += 8;
        if (painted) {
            var picked = paints.get(paint);
            section(g, t("colour"), t("paint." + picked.id()), x, y, w);
            y += font.lineHeight + 4;
            float step = swatchStep(w);
            for (int i = 0; i < paints.size(); i++) {
                var p = paints.get(i);
                float sx = x + 1 + i * step;
                boolean hover = inside(mouseX, mouseY, sx, y, SWATCH, SWATCH);

                // The second colour shows as a stripe along the bottom.
                UiShapes.fill(g, sx, y, SWATCH, SWATCH, 2, p.main(), 1f);
                if (p.second() != p.main())
                    UiShapes.fill(g, sx, y + SWATCH * 0.62f, SWATCH, SWATCH * 0.38f, 1f, p.second(), 1f);
                if (i == paint || hover)
                    UiShapes.box(g, sx - 1.5f, y - 1.5f, SWATCH + 3, SWATCH + 3, 2.5f, 0, 0,
                            i == paint ? 0xE0A84A : 0xE8E4DC, i == paint ? 1f : 0.55f, 0, 0);
            }
            // Stored for mouseClicked; -100 when there are no swatches places their hit boxes off
            // screen.
            swatchY = y;
            y += SWATCH + 9;
        } else swatchY = -100f;

        int tank = vehicleType.spec.tank;
        boolean electric = vehicleType.spec.electric;
        // Electric models show a percentage; others show the litres out of the tank size.
        section(g, t(electric ? "battery" : "fuel"), electric
                ? Component.literal(Math.round(share * 100) + "%")
                : Component.translatable(LANG + "litres", Math.round(share * tank), tank), x, y, w);
        y += font.lineHeight + 4;
        slider(g, x, y, w, share);
        // Stored for the hit test that starts a tank drag.
        sliderY = y;
        y += 12;
        // When there is not enough room, the key note was already turned off above.
        if (note) line(g, t("key_note").getString(), x, y, w, 0.75f, 0xA8A49C);

        // Tune on the left when offered, spawn filling the rest.
        float by = buttonY(), tw = tuneW();
        if (tw > 0) button(g, x, by, tw, t("tune"), false, mouseX, mouseY);
        // The spawn button takes the whole width when tuning isn't offered, and otherwise the
        // width left after the tune button and a gap of 4.
        button(g, x + (tw > 0 ? tw + 4 : 0), by, w - (tw > 0 ? tw + 4 : 0), t("spawn"), true, mouseX, mouseY);
    }

    /**
     * Start off screen, so clicks made before the first info() draw never hit a swatch or the
     * slider.
     */
    private float swatchY = -100, sliderY = -100;

    /** Spacing of the swatches across the column, at most SWATCH + 4. */
    private float swatchStep(float w) {
        // Example: a 124-wide column with 8 paints gives (124 - 2 - 10) / 7 = 16, capped at 14;
        // with one paint the divisor is held at 1.
        return Math.min(SWATCH + 4, (w - 2 - SWATCH) / Math.max(1, paints.size() - 1));
    }

    /** Spec rows as label and value. */
    private java.util.List<Component[]> specs() {
        // Builds the rows in display order; optional rows such as power and motor are left out
        // rather than shown empty.
        var s = vehicleType.spec;
        var rows = new java.util.ArrayList<Component[]>();
        // Power is shown in kW and in metric horsepower, where 1 kW is about 1.35962 PS.
        double kw = peakPower(s);
        if (kw > 0) rows.add(new Component[]{t("spec.power"),
                Component.literal(Math.round(kw) + " kW · " + Math.round(kw * 1.35962) + " PS")});
        if (s.hybrid != null) rows.add(new Component[]{t("spec.motor"),
                Component.literal(Math.round(s.hybrid.motorPower) + " kW")});
        // Top speed is stored in m/s; 3.6 turns it into km/h.
        rows.add(new Component[]{t("spec.top_speed"), Component.literal(Math.round(s.topSpeed * 3.6) + " km/h")});
        rows.add(new Component[]{t("spec.mass"), Component.literal(Math.round(s.mass) + " kg")});
        rows.add(new Component[]{t("spec.drive"), t("spec.drive." + drive(s))});

        // Electric models, the named fuel, or petrol when no fuel is set; hybrids wrap this text
        // in a hybrid or plug-in format.
        var energy = t("spec.energy." + (s.electric ? "electric" : vehicleType.fuel == null ? "petrol" : vehicleType.fuel.name));
        if (s.hybrid != null) energy = Component.translatable(LANG + "spec.energy."
                + (s.hybrid.plugIn ? "plug_in" : "hybrid"), energy);
        rows.add(new Component[]{t("spec.energy"), energy});
        // A missing gear list counts as zero gears; electric models, and zero or one gear, read as
        // a single-speed gearbox.
        int gears = s.gears == null ? 0 : s.gears.length;
        rows.add(new Component[]{t("spec.gearbox"), s.electric || gears <= 1
                ? t("spec.gearbox.single")
                : Component.translatable(LANG + "spec.gearbox."
                + (s.automatic ? "auto" : "manual"), gears)});
        rows.add(new Component[]{t("spec.seats"), Component.literal(String.valueOf(vehicleType.layout.seats.length))});

        // Electric models list a battery in kWh, and the rest a tank in litres.
        if (s.electric) rows.add(new Component[]{t("spec.battery"),
                Component.literal(Math.round(s.battery) + " kWh")});
        else rows.add(new Component[]{t("spec.tank"), Component.literal(s.tank + " L")});

        // Hybrids also list their traction battery, with one decimal when it isn't whole.
        if (s.hybrid != null) rows.add(new Component[]{t("spec.battery"),
                Component.literal(format1(s.hybrid.battery) + " kWh")});
        return rows;
    }

    private static String format1(double v) {
        // Example: 2.0 prints as "2", and 1.55 prints as "1.6" through the Locale.ROOT format, so
        // the decimal point never follows the user's locale.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.1f", v);
    }

    /** Peak kW: the electric motor's rating, else the best point of the torque curve.
        Power is never assumed to rise with rpm -- a curve may peak at redline. */
    private static double peakPower(VehicleSpec s) {
        // Electric models that have a motor rating use it directly; otherwise the torque curve is
        // scanned.
        if (s.electric && s.motorPower > 0) return s.motorPower;
        if (s.torqueRpm == null || s.torqueNm == null) return 0;
        double best = 0;

        for (int i = 0; i < Math.min(s.torqueRpm.length, s.torqueNm.length); i++)
            best = Math.max(best, s.torqueRpm[i] * s.torqueNm[i] * 2 * Math.PI / 60 / 1000.0);
        return best;
    }

    /** Which wheels are driven: "all", "front" or "rear". Hybrid motors count too. */
    private static String drive(VehicleSpec s) {
        // A model flagged all-wheel returns at once, without looking at the wheels.
        if (s.allWheel) return "all";
        boolean front = false, rear = false;
        for (int i = 0; i < s.wheels; i++) {

            boolean motor = false;
            // A hybrid motor drives a wheel when it sits on that wheel's axle or is mounted on
            // that exact wheel.
            if (s.hybrid != null) for (var m : s.hybrid.motors)
                if (m.at == HybridSpec.At.AXLE ? s.axleOf[i] == m.index
                        : m.at == HybridSpec.At.WHEEL && m.index == i) motor = true;
            if (!(s.driven[i] || motor)) continue;
            if (s.front[i]) front = true;
            else rear = true;
        }
        // Driven wheels at both ends give "all". With no driven wheel at all, neither flag is set
        // and the result is "rear".
        return front && rear ? "all" : front ? "front" : "rear";
    }

    /**
     * Label on the left, value right-aligned to the column's edge.
     */
    private void section(GuiGraphics g, Component name, Component value, float x, float y, float w) {
        UiDraw.text(g, font, name, x, y, 0xA8A49C, 1f);
        UiDraw.text(g, font, value, x + w - font.width(value), y, 0xE8E4DC, 1f);
    }

    private void slider(GuiGraphics g, float x, float y, float w, float value) {
        float h = SLIDER_H;
        UiShapes.fill(g, x, y + 1, w, h - 2, (h - 2) / 2f, 0xE8E4DC, 0.18f);
        // The filled part is at least as wide as the track is tall, so a fill of zero still shows
        // a rounded stub; the knob is centred on x + w × value.
        UiShapes.fill(g, x, y + 1, Math.max(h - 2, w * value), h - 2, (h - 2) / 2f, 0xE0A84A, 0.85f);
        UiShapes.fill(g, x + w * value - 2, y - 2, 4, h + 4, 2, 0xE8E4DC, 1f);
    }

    /** Draws a button; the accent one is filled. */
    private void button(GuiGraphics g, float x, float y, float w, Component text, boolean accent, int mouseX, int mouseY) {
        // The accent button is drawn solid with dark text; the plain one uses the shared button
        // look, and its label follows the sink offset.
        boolean hover = inside(mouseX, mouseY, x, y, w, BUTTON_H);

        if (accent) {
            UiShapes.box(g, x, y, w, BUTTON_H, 3f, 0xE0A84A, hover ? 1f : 0.88f, 0xE0A84A, 1f, 0, 0);
            label(g, text, x + w / 2, y, BUTTON_H, w - 6, 0x16130E);
            return;
        }

        float sink = UiDraw.button(g, x, y, w, BUTTON_H, hover, false, true, 1f);
        label(g, text, x + w / 2, y + sink, BUTTON_H, w - 6, hover ? 0xE0A84A : 0xE8E4DC);
    }

    /** Centred text, scaled down to fit maxW and never up. */
    private void label(GuiGraphics g, Component text, float cx, float top, float h, float maxW, int rgb) {
        // Example: a label 100 wide in a maxW of 80 is scaled by crisp(0.8); a label that fits
        // keeps scale 1.
        int tw = font.width(text);
        float s = tw > maxW ? crisp(maxW / tw) : 1f;
        g.pose().pushPose();
        g.pose().translate(cx, top + (h - 9 * s) / 2f + s, 0);
        g.pose().scale(s, s, 1f);
        UiDraw.centred(g, font, text, 0, 0, rgb, 1f);
        g.pose().popPose();
    }

    /** One line, scaled down to fit w; below 0.6 it is cut with an ellipsis instead.
        The scale is snapped to whole physical pixels. */
    private void line(GuiGraphics g, String text, float x, float y, float w, float scale, int color) {
        // Example: text 200 wide in 100 at scale 1 wants 0.5, which is below 0.6, so it is drawn
        // at 0.75 instead and cut to about 133 scaled units with an ellipsis.
        float s = crisp(Math.min(scale, w / Math.max(1, font.width(text))));
        if (s < 0.6f) {
            s = crisp(Math.min(scale, 0.75f));
            text = font.plainSubstrByWidth(text, (int) (w / s) - font.width("…")) + "…";
        }
        g.pose().pushPose();
        g.pose().translate(x, y + (1f - s) * 9 / 2f, 0);
        g.pose().scale(s, s, 1f);
        UiDraw.text(g, font, Component.literal(text), 0, 0, color, 1f);
        g.pose().popPose();
    }

    private double guiScale() {
        // Without a client, a scale of 1 keeps crisp() working.
        return minecraft == null ? 1d : minecraft.getWindow().getGuiScale();
    }

    /** Snaps a scale to whole physical pixels, keeping it as is where snapping would shrink it too much. */
    private float crisp(float s) {
        // Scales of 1 and above are capped at 2 and rounded down to the pixel grid; for example,
        // 1.5 at GUI scale 3 becomes 4/3.
        if (s >= 1f) return s >= 2f ? 2f : (float) (Math.floor(s * guiScale()) / guiScale());
        float c = (float) (Math.floor(s * guiScale()) / guiScale());
        // Below 1, a snap is kept only if it keeps at least 80% of the scale: 0.7 at GUI scale 3
        // becomes 0.667, but 0.3 at GUI scale 2 snaps to 0, so 0.3 is kept.
        return c >= 0.8f * s && c > 0 ? c : s;
    }

    /** Draws a 64x64 brand badge scaled to side, with the given alpha. */
    private static void badge(GuiGraphics g, net.minecraft.resources.ResourceLocation badge, float x, float y, float side, float alpha) {
        // Flush first so the alpha applies only to the badge.
        g.flush();
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alpha);

        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(side / 64f, side / 64f, 1f);
        // Draws the whole texture, a 256 square region, into a 64 unit square, which the pose then
        // scales to side.
        g.blit(badge, 0, 0, 64, 64, 0, 0, 256, 256, 256, 256);
        g.pose().popPose();
        // A second flush pushes the badge out while the alpha is still set, before the colour is
        // reset.
        g.flush();
        g.setColor(1f, 1f, 1f, 1f);
    }

    /** Draws a GL texture directly as one quad. */
    private static void picture(GuiGraphics g, int texture, float x, float y, float w, float h) {
        // Uses the position-texture shader and draws the texture's full 0 to 1 UV range, stretched
        // over the given rectangle.
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0, texture);
        com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getPositionTexShader);
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        com.mojang.blaze3d.systems.RenderSystem.defaultBlendFunc();
        var pose = g.pose().last().pose();
        var b = com.mojang.blaze3d.vertex.Tesselator.getInstance().begin(
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX);
        b.addVertex(pose, x, y + h, 0).setUv(0, 1);
        b.addVertex(pose, x + w, y + h, 0).setUv(1, 1);
        b.addVertex(pose, x + w, y, 0).setUv(1, 0);
        b.addVertex(pose, x, y, 0).setUv(0, 0);
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(b.buildOrThrow());
    }

    /** Fallback thumbnail: the maker's badge, else the name's initial on a disc. */
    private void stand(GuiGraphics g, VehicleType v, float cx, float cy, float side) {
        // A maker's badge is drawn half transparent; otherwise the name's first letter is drawn on
        // a dark disc.
        var m = makerOf.get(v);
        if (m != null && m.badge != null) {
            badge(g, m.badge, cx - side / 2, cy - side / 2, side, 0.5f);
            return;
        }

        // The fallback for a maker without a badge.
        UiShapes.fill(g, cx - side / 2, cy - side / 2, side, side, side / 2, 0x2A2D31, 0.9f);
        var name = name(v).getString();
        // Takes the first code point rather than the first char, so a letter outside the basic
        // plane is not split.
        var initial = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
        UiDraw.centred(g, font, Component.literal(initial.toUpperCase(Locale.ROOT)),
                cx, cy - 9 / 2f + 1, 0xA8A49C, 1f);
    }

    private void preview(GuiGraphics g, float x, float y, float w, float h) {
        // Skips drawing after a failure, without a level to build the entity in, or when the area
        // is too narrow to show anything.
        if (previewFailed || minecraft == null || minecraft.level == null || w < 20) return;

        try {
            if (truck == null) {
                // The entity is only built for rendering and is never added to the level.
                truck = new PickupTruckEntity(type, minecraft.level);
                if (truck.vehicleType() != vehicleType) truck.setVehicleType(vehicleType);
            }

            // Re-bake when the paint changes, or retry an incomplete bake after half a second.
            if (paint != bakedPaint || bakedIncomplete != 0
                    && Util.getMillis() - bakedIncomplete > 500) bake();
        } catch (RuntimeException e) {
            previewFailed = true;
            release();

            // Give up on this model rather than fail every frame.
            Vettura.LOGGER.warn("Vehicle spawner preview failed", e);
            return;
        }

        // Flush the GUI batch before drawing the buffers directly.
        g.flush();

        // The shown length is 1.75 wheelbases, but at least 3.2. Example: a wheelbase of 3 gives
        // 5.25; in a 200 by 180 area, scale = min(184, 243) / 6.72 ≈ 27.4 GUI units per block.
        float length = (float) Math.max(3.2, vehicleType.spec.wheelbase * 1.75),
                scale = Math.min(w * 0.92f, h * 1.35f) / (length * 1.28f);

        g.enableScissor((int) x, (int) y, (int) (x + w), (int) (y + h));
        g.pose().pushPose();
        // A z of 150 lifts the model in front of the panels drawn at lower depths.
        g.pose().translate(x + w / 2f, y + h * 0.48f, 150);
        // The negative z scale turns the model's depth the right way round inside the GUI's
        // coordinate system.
        g.pose().mulPose(new Matrix4f().scaling(scale, scale, -scale));
        // Turns the model over to match the GUI's downward y axis, tips it by PITCH, then applies
        // the spin.
        var world = Axis.ZP.rotation(Mth.PI)
                .mul(Axis.XP.rotationDegrees(-PITCH))
                .mul(Axis.YP.rotationDegrees(yaw));
        g.pose().mulPose(world);
        // Moves the model down so it sits centred on the preview area rather than on its origin.
        g.pose().translate(0, -0.9f, 0);

        // Turn the lights back against the model's rotation so they stay fixed on screen.
        var unworld = world.conjugate(new Quaternionf());
        RenderSystem.setShaderLights(unworld.transform(new Vector3f(INVENTORY_LIGHT_0)),
                unworld.transform(new Vector3f(INVENTORY_LIGHT_1)));

        // VertexBuffer draws take the matrices explicitly.
        var view = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(g.pose().last().pose());
        for (var b : baked) {
            // Each pass sets up and clears its own render type's state around the draw, so one
            // pass's state doesn't leak into the next.
            b.type.setupRenderState();
            b.buffer.bind();
            b.buffer.drawWithShader(view, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
            b.type.clearRenderState();
        }
        com.mojang.blaze3d.vertex.VertexBuffer.unbind();

        Lighting.setupFor3DItems(); // lighting back to what GUI item drawing expects
        g.pose().popPose();
        g.disableScissor();
    }

    /** Renders the truck once through its renderer into vertex buffers for the preview. */
    private void bake() {
        var p = paints.get(paint);
        truck.setPaint(p.main(), p.second());

        // The preview shows the body without wear.
        truck.setWear(0);

        var renderer = minecraft.getEntityRenderDispatcher().getRenderer(truck);
        release();

        var used = new java.util.LinkedHashMap<net.minecraft.client.renderer.RenderType,
                com.mojang.blaze3d.vertex.BufferBuilder>();
        // Gives each render type its own BufferBuilder, backed by a byte buffer from BUILDERS that
        // later bakes reuse.
        var capture = (net.minecraft.client.renderer.MultiBufferSource) rt -> used.computeIfAbsent(rt,
                t -> new com.mojang.blaze3d.vertex.BufferBuilder(
                        BUILDERS.computeIfAbsent(t, x -> new com.mojang.blaze3d.vertex.ByteBufferBuilder(x.bufferSize())),
                        t.mode(), t.format()));
        // The renderer's static preview flags are set only around this call and reset in finally,
        // even if rendering throws.
        PickupTruckRenderer.preview = true;
        PickupTruckRenderer.previewIncomplete = false;
        try {
            renderer.render(truck, 0f, 1f, new PoseStack(), capture, LightTexture.FULL_BRIGHT);
        } finally {
            PickupTruckRenderer.preview = false;

            // An incomplete bake is remembered with its time so it is retried later.
            bakedIncomplete = PickupTruckRenderer.previewIncomplete ? Math.max(1, Util.getMillis()) : 0;
            PickupTruckRenderer.previewIncomplete = false;
            for (var e : used.entrySet()) {
                var done = e.getValue().build();
                // build() gives null for a pass that received no vertices, which is skipped rather
                // than uploaded.
                if (done == null) continue;
                var vbo = new com.mojang.blaze3d.vertex.VertexBuffer(
                        com.mojang.blaze3d.vertex.VertexBuffer.Usage.STATIC);
                vbo.bind();
                vbo.upload(done);
                baked.add(new Baked(e.getKey(), vbo));
            }
            com.mojang.blaze3d.vertex.VertexBuffer.unbind();
        }
        // Set only after a successful render; an exception goes to preview(), which stops
        // previewing this model and frees its buffers.
        bakedPaint = paint;
    }

    /**
     * Closes every baked buffer and sets bakedPaint to -1, so the next preview frame bakes from
     * scratch.
     */
    private void release() {
        for (var b : baked) b.buffer.close();
        baked.clear();
        bakedPaint = -1;
    }

    @Override
    public void removed() {
        release();
        for (var b : BUILDERS.values()) b.close();
        BUILDERS.clear();
        VehicleThumbnails.clear();
        super.removed();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // Horizontal-only scrolling is passed on untouched.
        if (delta == 0) return super.mouseScrolled(mouseX, mouseY, deltaX, delta);

        // Over the chips the wheel scrolls them, over the list it scrolls the list;
        // anywhere else it turns the models.
        if (choose && mouseY < M + BAR_H + 2 && mouseX >= chipsX() && mouseX < chipsEnd()) {
            // One wheel notch moves the chips by one row height; bar() clamps the result on the
            // next frame.
            chipScroll -= (float) delta * ROW;
            return true;
        }
        if (choose && inside(mouseX, mouseY, M, bodyY, listW, bodyH)) {
            // One row per notch, whatever the wheel's delta.
            listScroll = Mth.clamp(listScroll - (int) Math.signum(delta), 0,
                    Math.max(0, shown.size() - listRows()));
            return true;
        }
        // Wheel down moves to the next model; with nothing shown, the event goes to the default
        // handling.
        return step(delta < 0 ? 1 : -1) || super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button drives the picker; other buttons go straight to the default
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        if (choose) {

            // Without overflow the arrows are not drawn and are not clicked either.
            if (makers.size() > 1 && chipsOverflow() && mouseY >= M + 3 && mouseY < M + 3 + CHIP_H) {
                // Each arrow pages by 70% of the visible chip strip.
                float page = (viewR() - viewL()) * 0.7f;
                if (mouseX >= chipsX() && mouseX < chipsX() + 14)
                    return click(() -> chipScroll -= page);
                if (mouseX >= chipsEnd() - 14 && mouseX < chipsEnd())
                    return click(() -> chipScroll += page);
            }
            if (makers.size() > 1 && mouseY >= M + 3 && mouseY < M + 3 + CHIP_H
                    && mouseX >= viewL() && mouseX < viewR()) {
                // A chip filters the list; the first shown model is picked if the chosen one is hidden.
                float x = viewL() - chipScroll;
                for (int i = -1; i < makers.size(); i++) {
                    var m = i < 0 ? null : makers.get(i);
                    float w = chipW(m);
                    if (mouseX >= x && mouseX < x + w) {
                        maker = m == null ? null : m.key;
                        // Remembered statically, so the next picker opens on the same chip.
                        lastMaker = maker;
                        listScroll = 0;
                        filter();
                        if (!shown.isEmpty() && !shown.contains(vehicleType))
                            select(shown.get(0), VehicleSpawnerItem.entityOf(shown.get(0)));
                        reveal();
                        sound();
                        return true;
                    }
                    x += w + 3;
                }
            }

            // Clicking a visible row selects that model.
            int rows = listRows();
            for (int i = 0; i < rows && listScroll + i < shown.size(); i++)
                if (inside(mouseX, mouseY, M + 3, listTop() + i * ROW, listW - M, THUMB_H)) {
                    select(shown.get(listScroll + i));
                    return true;
                }
        }

        // The swatch and slider hit tests rebuild the info column's x and width and reuse the y
        // positions saved by the last info() draw.
        float x = infoX + infoPad(), w = infoW - 2 * infoPad();
        float step = swatchStep(w);
        for (int i = 0; i < paints.size(); i++) {
            int n = i;
            // Each swatch's hit box extends 1 unit beyond it on every side.
            if (inside(mouseX, mouseY, x + 1 + i * step - 1, swatchY - 1, SWATCH + 2, SWATCH + 2))
                return click(() -> paint = n);
        }

        // A slightly enlarged box around the slider starts a tank drag, and the zero-delta drag
        // call sets the fill at the click point right away.
        if (inside(mouseX, mouseY, x - 3, sliderY - 4, w + 6, 14)) {
            dragging = 2;
            return mouseDragged(mouseX, mouseY, button, 0, 0);
        }

        float by = buttonY(), tw = tuneW();
        // The same geometry as info() uses for the buttons, so the clickable areas match the drawn
        // ones.
        if (tw > 0 && inside(mouseX, mouseY, x, by, tw, BUTTON_H)) return click(this::tune);
        if (inside(mouseX, mouseY, x + (tw > 0 ? tw + 4 : 0), by, w - (tw > 0 ? tw + 4 : 0), BUTTON_H))
            return click(this::spawn);

        // The search box gets the click before the preview area, which lies behind everything
        // else.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        if (inside(mouseX, mouseY, prevX, bodyY, prevW, bodyH)) {
            dragging = 3;

            // Unfocus the search so the arrow keys browse the models.
            if (search != null) search.setFocused(false);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        switch (dragging) {
            case 2 -> {
                float x = infoX + infoPad(), w = infoW - 2 * infoPad();
                // Example: a cursor 62 units into a 124-wide column gives 0.5, stored as 0.50;
                // positions outside the column clamp to 0 or 1.
                share = Math.round(Mth.clamp((float) ((mouseX - x) / w), 0, 1) * 100) / 100f;
            }
            // Horizontal motion turns the model by 1.2 degrees per unit; vertical motion is
            // ignored.
            case 3 -> yaw += (float) dx * 1.2f;
            default -> {
                return super.mouseDragged(mouseX, mouseY, button, dx, dy);
            }
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Any button release ends both the tank drag and the orbit.
        dragging = 0;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter spawns even while the search box has focus.
        if (keyCode == InputConstants.KEY_RETURN || keyCode == InputConstants.KEY_NUMPADENTER) {
            spawn();
            return true;
        }
        // Up and down always browse; when nothing is shown, step returns false and the key goes on
        // to the default handling.
        if (keyCode == InputConstants.KEY_UP && step(-1) || keyCode == InputConstants.KEY_DOWN && step(1)) return true;

        // Left and right browse too, unless they move the cursor in typed search text.
        boolean typing = search != null && search.isFocused() && !search.getValue().isEmpty();
        if (!typing && (keyCode == InputConstants.KEY_LEFT && step(-1) || keyCode == InputConstants.KEY_RIGHT && step(1)))
            return true;
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Opens the tuning screen for the chosen model, returning here. */
    void tune() {
        // Tuning opens only when singleplayer is available, and it reopens this screen as its
        // parent.
        if (minecraft == null || !canTune()) return;
        minecraft.setScreen(new VehicleTuningScreen(vehicleType, 0, this));
    }

    private void spawn() {
        int tank = vehicleType.spec.tank;
        // Example: a share of 0.6 with a tank of 80 sends 48.
        int batt = Math.round(share * tank), key = 0;
        VetturaNetwork.vehicleToServer(new VehiclePackets.Spawn(at.x, at.y, at.z, floor, paint, 0, batt, key,
                choose ? vehicleType.id.toString() : ""));
        // The screen closes right after the request is sent, without waiting for any reply.
        onClose();
    }

    private void sound() {
        if (minecraft != null)
            minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Runs the action, plays the click and always returns true, so callers can return its result
     * as the handled flag.
     */
    private boolean click(Runnable action) {
        action.run();
        sound();
        return true;
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        // The box includes its left and top edges but not its right and bottom, so boxes that
        // touch never both claim the same point.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static Component t(String key) {
        return Component.translatable(LANG + key);
    }
}
