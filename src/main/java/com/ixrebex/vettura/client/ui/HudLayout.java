/*
 * Keeps a placement for each HUD piece and turns it into pose transforms and hit boxes. Placements
 * come from two maps, the packed default from the mod's resources and the player's own from the
 * config folder, both filled lazily by load on first use. Own entries, including explicit null
 * ones, override packed ones. An edit copies the current placements and hides into working copies
 * that place and shown read instead: cancelEdit drops them, saveEdit folds the differences into
 * the player's file, and saveEditAsPacked makes them the packed default. API hides sit in a
 * separate set and flags, which shown checks outside edits.
 */
package com.ixrebex.vettura.client.ui;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.VetturaClientConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.Nullable;

/**
 * Where each piece of the HUD sits on the screen.
 *
 * <p>Every overlay draws itself in a fixed box measured from the top left corner of the screen.
 * Here each is moved by an anchor, a few pixels of nudge and a scale, which is enough to move
 * any piece anywhere without moving the others.
 *
 * <p>Two layouts come together. The packed default ships inside the mod's resources, and a file
 * in the configuration folder holds what this player changed; where both are set, the player's
 * file wins. Deleting that file puts every piece back where the packed default puts it.
 */
public final class HudLayout {

    private HudLayout() {}

    /** Every piece the layout can move. Each names the block of the screen it draws itself in. */
    public enum Element {
        /**
         * Each box is a fresh x, y, width, height array in screen pixels, and this one depends on
         * the dash style at call time. With RING at 400 by 300 it is 308, 212, 90, 86, so changing
         * the style moves the box without touching the place.
         */
        DASH("dash") {
            @Override
            public float[] box(float w, float h) {
                // The ring style of the dash takes a different box than the other styles.
                return VetturaClientConfig.dashStyle() == VetturaClientConfig.DashStyle.RING
                        ? new float[] { w - 92f, h - 88f, 90f, 86f }
                        : new float[] { w - 130f, h - 54f, 128f, 52f };
            }
        },
        TELLTALES("telltales") {
            @Override
            public float[] box(float w, float h) {
                // Centred horizontally, so at 400 wide the box starts at (400 - 210) / 2 = 95.
                return new float[] { (w - 210f) / 2f, 2f, 210f, 17f };
            }
        },
        DAMAGE("damage") {
            @Override
            public float[] box(float w, float h) {
                return new float[] { 5f, h - 98f, 58f, 93f };
            }
        },
        RADIO_ISLAND("radio_island") {
            @Override
            public float[] box(float w, float h) {
                return new float[] { (w - 240f) / 2f, 27f, 240f, 30f };
            }
        },
        RADIO_CARD("radio_card") {
            @Override
            public float[] box(float w, float h) {
                return new float[] { (w - 206f) / 2f, 6f, 206f, 72f };
            }
        },
        DRIVE_KEYS("drive_keys") {
            @Override
            public float[] box(float w, float h) {
                return new float[] { 4f, 4f, 104f, 118f };
            }
        },
        ROAD_KEYS("road_keys") {
            @Override
            public float[] box(float w, float h) {
                // Mirrors the drive keys against the right edge: w - 108 plus the 104 width leaves
                // 4 pixels of margin.
                return new float[] { w - 108f, 4f, 104f, 118f };
            }
        };

        /**
         * The key used for this piece in both layout files and in its translation key.
         */
        public final String id;

        Element(String id) {
            this.id = id;
        }

        /** The block of the screen this element draws itself in, at the current window size. */
        public abstract float[] box(float w, float h);
    }

    /**
     * Where an element sits: {@code ax}/{@code ay} is the anchor, 0, 0.5 or 1 along each axis,
     * used both on the screen and on the element's own box; the element's anchor point lands
     * {@code dx}/{@code dy} pixels from the screen's, scaled about that point by {@code scale}.
     * Anchoring to the nearest edge keeps a piece on the same side of the screen when the window
     * changes size.
     */
    public record Place(float ax, float ay, float dx, float dy, float scale) {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PACKED = "/assets/vettura/hud_layout.json";
    /**
     * Placements from the resource file, or after saveEditAsPacked, the edit's placements.
     */
    private static final Map<Element, Place> packed = new EnumMap<>(Element.class);
    /**
     * The player's overrides. A key mapped to null means the piece is deliberately unplaced and
     * masks any packed placement, so lookups use containsKey rather than a null check.
     */
    private static final Map<Element, Place> own = new EnumMap<>(Element.class);

    /** Not null while the layout is being edited, the working copy of every place. */
    @Nullable private static Map<Element, Place> editing;

    /** The pieces the player hid. */
    private static final Set<Element> hidden = EnumSet.noneOf(Element.class);
    /** Not null while editing, the working copy of {@link #hidden}. */
    @Nullable private static Set<Element> editingHidden;

    /**
     * Set before reading, so a failed read is logged once and not retried on every frame.
     */
    private static boolean loaded;

    /** Where the element draws, its own place if the player has moved it, otherwise the packed
     *  default. Null when nothing places it, the element keeps drawing where the mod puts it. */
    @Nullable
    public static Place place(Element e) {
        load();
        if (editing != null) {
            // Elements the edit has no place for return null here even when the packed default
            // places them.
            return editing.get(e);
        }
        return own.containsKey(e) ? own.get(e) : packed.get(e);
    }

    /** Whether this piece is drawn. Hides set through the API do not apply while editing. */
    public static boolean shown(Element e) {
        load();
        // While editing, API hides are ignored so every piece stays visible in the editor, and
        // only the working hide set counts.
        if (editingHidden == null && (apiHidden.contains(e) || apiAll && e != Element.RADIO_CARD)) {
            return false;
        }
        return !(editingHidden != null ? editingHidden : hidden).contains(e);
    }

    /* ---- API-driven hides, kept apart from the player's own hides ---- */

    private static final Set<Element> apiHidden = EnumSet.noneOf(Element.class);
    /**
     * Besides hiding every piece but the radio card, this also hides the key prompts through
     * promptsHidden.
     */
    private static boolean apiAll;
    private static boolean apiPrompts;

    public static void apiHide(Element e, boolean hide) {
        if (hide) {
            apiHidden.add(e);
        } else {
            apiHidden.remove(e);
        }
    }

    /** Hides every piece except the radio card. */
    public static void apiHideAll(boolean hide) {
        apiAll = hide;
    }

    /** Hides the key prompts without touching anything else. */
    public static void apiHidePrompts(boolean hide) {
        apiPrompts = hide;
    }

    public static boolean promptsHidden() {
        return apiPrompts || apiAll;
    }

    /** Whether the API hid this piece. */
    public static boolean apiHidden(Element e) {
        return apiHidden.contains(e) || apiAll && e != Element.RADIO_CARD;
    }

    /** The packed default alone. */
    @Nullable
    public static Place packed(Element e) {
        load();
        return packed.get(e);
    }

    /** Pushes a pose and moves the element's box to its place. Always pair with {@link #pop}. */
    public static void push(GuiGraphics g, Element e, float w, float h) {
        // The pose is pushed even when there is no place, so the caller's pop always has a
        // matching push.
        g.pose().pushPose();
        Place p = place(e);
        if (p == null) {
            return;
        }
        float[] b = e.box(w, h);
        // Matrices apply in reverse order to the points drawn, so this reads bottom up,
        // scale about the anchor point, then travel there.
        g.pose().translate(p.ax() * w + p.dx(), p.ay() * h + p.dy(), 0);
        g.pose().scale(p.scale(), p.scale(), 1f);
        // Worked example with TELLTALES at 400 wide (box 95, 2, 210, 17) and Place(0.5, 0, 0, 10,
        // 2). The box point (200, 2) moves to the origin, is scaled by 2, then moves to (200, 10),
        // so the left edge lands at 200 - 105 * 2 = -10.
        g.pose().translate(-(b[0] + p.ax() * b[2]), -(b[1] + p.ay() * b[3]), 0);
    }

    public static void pop(GuiGraphics g) {
        g.pose().popPose();
    }

    /** Draws one piece through its overlay, the pose pushed and popped around it, and nothing
     *  at all when it is hidden. */
    public static void draw(Element e, HudLayer overlay, Gui gui, GuiGraphics g,
                            float partialTick, int w, int h) {
        if (!shown(e)) {
            return;
        }
        push(g, e, w, h);
        // The finally keeps the pose stack balanced even if the overlay throws.
        try {
            overlay.render(gui, g, partialTick, w, h);
        } finally {
            pop(g);
        }
    }

    /**
     * The box the piece fills right now, its own size from {@link Element#box} taken through
     * the drawn place, so a grab point or a hit test lands exactly where the element stands.
     */
    public static float[] screenBox(Element e, float w, float h) {
        float[] b = e.box(w, h);
        Place p = place(e);
        if (p == null) {
            return b;
        }
        float s = p.scale();
        // Same arithmetic as push: the anchor point sits at ax * w + dx, and the box reaches ax of
        // its scaled width to the left of it. The telltales example in push gives -10, 10, 420,
        // 34.
        float px = p.ax() * w + p.dx() - p.ax() * b[2] * s;
        float py = p.ay() * h + p.dy() - p.ay() * b[3] * s;
        return new float[] { px, py, b[2] * s, b[3] * s };
    }

    /** A place for the element set with its own box at this screen position and scale, the
     *  anchor taken from the nearest edge or middle of the screen. This is how a drag lands. */
    public static Place at(Element e, float x, float y, float scale, float w, float h) {
        float[] b = e.box(w, h);
        float bw = b[2] * scale;
        float bh = b[3] * scale;
        // Uses the middle of the scaled box, so a piece anchors to the third of the screen it
        // mostly sits in.
        float ax = anchor(x + bw / 2f, w);
        float ay = anchor(y + bh / 2f, h);
        // Solves screenBox backwards. For DAMAGE (58 by 93) dropped at 300, 200 on a 400 by 300
        // screen at scale 1, both middles fall in the last third, so the anchor is 1, 1. That
        // gives dx = 300 + 58 - 400 = -42 and dy = 200 + 93 - 300 = -7, and screenBox returns 300,
        // 200 again.
        return new Place(ax, ay, x + ax * bw - ax * w, y + ay * bh - ay * h, scale);
    }

    /** The edge or middle of the screen the middle of the box is nearest to. */
    private static float anchor(float middle, float size) {
        // Thirds of the screen: at 400 wide, a middle below 133.3 anchors left, one above 266.7
        // anchors right, and anything between anchors centre.
        return middle < size / 3f ? 0f : (middle > size * 2f / 3f ? 1f : 0.5f);
    }

    /* ---- editing ---- */

    /** Starts an edit, every element where it is drawn, the hides where they stand. */
    public static void beginEdit() {
        load();
        // Built from place(), so it starts from the player's overrides over the defaults. Pieces
        // with no place are left out and stay unplaced in the edit.
        Map<Element, Place> now = new EnumMap<>(Element.class);
        for (Element e : Element.values()) {
            Place p = place(e);
            if (p != null) {
                now.put(e, p);
            }
        }
        editing = now;
        // A copy, so cancelEdit leaves the saved hides untouched.
        editingHidden = EnumSet.noneOf(Element.class);
        editingHidden.addAll(hidden);
    }

    public static void setHidden(Element e, boolean hide) {
        // Outside an edit this does nothing; the saved hides change only through saveEdit or
        // saveEditAsPacked.
        if (editingHidden == null) {
            return;
        }
        if (hide) {
            editingHidden.add(e);
        } else {
            editingHidden.remove(e);
        }
    }

    /** Moves one piece during the edit, null puts it back where the packed default stands.
     *  An element with no place either way keeps drawing where the mod puts it. */
    public static void edit(Element e, @Nullable Place p) {
        if (editing == null) {
            return;
        }
        if (p == null) {
            // Uses the packed map, not the player's own, so a reset during the edit also drops any
            // earlier override.
            Place def = packed.get(e);
            if (def != null) {
                editing.put(e, def);
            } else {
                editing.remove(e);
            }
        } else {
            editing.put(e, p);
        }
    }

    public static void cancelEdit() {
        // The saved maps are never touched during an edit, so dropping the copies is all that
        // undoing needs.
        editing = null;
        editingHidden = null;
    }

    /** Keeps the edit on this player's own layout, writing only what differs from the packed
     *  default. */
    public static void saveEdit() {
        if (editing == null) {
            return;
        }
        // Rebuilt from scratch, keeping only entries unequal to the packed default across all five
        // record components. A piece moved back exactly onto its default therefore drops out of
        // the player's file.
        own.clear();
        for (Map.Entry<Element, Place> e : editing.entrySet()) {
            if (!e.getValue().equals(packed.get(e.getKey()))) {
                own.put(e.getKey(), e.getValue());
            }
        }
        // A piece the edit has no place for but the packed default places is saved as
        // drawn where the mod puts it.
        for (Element e : Element.values()) {
            if (!editing.containsKey(e) && packed.containsKey(e)) {
                // The null entry is written as a plain string and read back as null, which stops
                // the packed place from applying on the next load.
                own.put(e, null);
            }
        }
        editing = null;
        // Runs after editing is cleared and before the write, so the file gets the new hides.
        keepHidden();
        write(ownFile(), own, hidden);
    }

    /**
     * Writes the edit as the packed default layout, into the project's own
     * {@code src/main/resources} next to the game directory. Only a source checkout has that
     * folder.
     *
     * @return the file written, or null when there is no source tree to write it into
     */
    @Nullable
    public static Path saveEditAsPacked() {
        if (editing == null) {
            return null;
        }
        // The packed default now holds every place of the edit, so this player's own copy
        // empties.
        packed.clear();
        // Entries left out of the edit are gone from the packed default too, so those pieces draw
        // where the mod puts them.
        packed.putAll(editing);
        own.clear();
        editing = null;
        keepHidden();
        // The player's file is emptied before the source folder is looked for, so this happens
        // whether or not the packed file can be written.
        write(ownFile(), own, hidden);
        // Looks beside the game directory: a game directory at project/run gives
        // project/src/main/resources/assets/vettura.
        Path res = FMLPaths.GAMEDIR.get().toAbsolutePath().getParent()
                .resolve("src/main/resources/assets/vettura");
        if (!Files.isDirectory(res)) {
            Vettura.LOGGER.warn("HUD layout: no source resources at {}, the packed default is not written", res);
            return null;
        }
        Path file = res.resolve("hud_layout.json");
        // Null hides, so the packed file carries places only.
        write(file, packed, null);
        return file;
    }

    private static void keepHidden() {
        if (editingHidden == null) {
            return;
        }
        hidden.clear();
        hidden.addAll(editingHidden);
        editingHidden = null;
    }

    private static Path ownFile() {
        return FMLPaths.CONFIGDIR.get().resolve("vettura-hud.json");
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        // A missing resource is skipped quietly; only a read or parse failure is logged.
        try (InputStream in = HudLayout.class.getResourceAsStream(PACKED)) {
            if (in != null) {
                read(new InputStreamReader(in, StandardCharsets.UTF_8), packed, null);
            }
        } catch (Exception ex) {
            Vettura.LOGGER.warn("HUD layout: the packed default could not be read", ex);
        }
        Path file = ownFile();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read(in, own, hidden);
            } catch (Exception ex) {
                Vettura.LOGGER.warn("HUD layout: {} could not be read, the HUD drawn where the mod puts it", file, ex);
                // Anything read before the failure is dropped, so a bad file never leaves a
                // half-applied layout or hide list.
                own.clear();
                hidden.clear();
            }
        }
    }

    /** Snaps an anchor read from a file to the nearest edge or middle. */
    private static float snap(float v) {
        // Wider bands than anchor's thirds: 0.2 becomes 0, 0.3 becomes 0.5 and 0.8 becomes 1, so
        // hand-edited values still give one of the three anchors.
        return v < 0.25f ? 0f : (v > 0.75f ? 1f : 0.5f);
    }

    private static void read(Reader in, Map<Element, Place> into, @Nullable Set<Element> hiddenSet) {
        JsonObject root = GSON.fromJson(in, JsonObject.class);
        if (root == null) {
            return;
        }
        if (hiddenSet != null && root.has("hidden") && root.get("hidden").isJsonArray()) {
            // Ids that match no element are ignored.
            for (JsonElement id : root.getAsJsonArray("hidden")) {
                for (Element e : Element.values()) {
                    if (e.id.equals(id.getAsString())) {
                        hiddenSet.add(e);
                    }
                }
            }
        }
        for (Element e : Element.values()) {
            if (!root.has(e.id)) {
                continue;
            }
            // Any primitive, not only the drawn string that write produces, marks the piece as
            // explicitly unplaced.
            if (root.get(e.id).isJsonPrimitive()) {
                into.put(e, null);
            } else {
                JsonObject obj = root.getAsJsonObject(e.id);
                // Scale is clamped between 0.5 and 2: 3 reads as 2, 0.1 reads as 0.5, and a
                // missing scale reads as 1.
                float s = Math.max(LEAST, Math.min(MOST, obj.has("scale") ? obj.get("scale").getAsFloat() : 1f));
                // Missing ax, ay, dx or dy read as 0, so an empty object anchors the piece at the
                // top left with no nudge.
                into.put(e, new Place(snap(readFloat(obj, "ax")), snap(readFloat(obj, "ay")),
                        readFloat(obj, "dx"), readFloat(obj, "dy"), s));
            }
        }
    }

    private static float readFloat(JsonObject obj, String key) {
        return obj.has(key) ? obj.get(key).getAsFloat() : 0f;
    }

    private static void write(Path file, Map<Element, Place> places, @Nullable Set<Element> hiddenSet) {
        JsonObject root = new JsonObject();
        // An empty hide set writes no hidden key at all, which reads back as the same empty set.
        if (hiddenSet != null && !hiddenSet.isEmpty()) {
            JsonArray ids = new JsonArray();
            for (Element e : hiddenSet) {
                ids.add(e.id);
            }
            root.add("hidden", ids);
        }
        // Written in enum order, with dx, dy and scale rounded but anchors written as they are.
        for (Element e : Element.values()) {
            if (!places.containsKey(e)) {
                continue;
            }
            Place p = places.get(e);
            if (p == null) {
                root.addProperty(e.id, "drawn");
            } else {
                JsonObject obj = new JsonObject();
                obj.addProperty("ax", p.ax());
                obj.addProperty("ay", p.ay());
                obj.addProperty("dx", round(p.dx()));
                obj.addProperty("dy", round(p.dy()));
                obj.addProperty("scale", round(p.scale()));
                root.add(e.id, obj);
            }
        }
        try {
            // Failures are logged and swallowed, and the in-memory layout stays as saved either
            // way.
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Vettura.LOGGER.error("HUD layout: {} could not be written", file, ex);
        }
    }

    private static float round(float v) {
        // Keeps two decimals: 3.14159 becomes 314.159, rounds to 314, then becomes 3.14.
        return Math.round(v * 100f) / 100f;
    }

    /* Smallest and largest scale a piece may have. */
    public static final float LEAST = 0.5f;
    /**
     * The same bounds that read() clamps a file's scale to.
     */
    public static final float MOST = 2f;

    /** Translation key for the name of a piece on the layout screen. */
    public static String name(Element e) {
        // For DASH this gives screen.vettura.hud_layout.dash.
        return "screen.vettura.hud_layout." + e.id.toLowerCase(Locale.ROOT);
    }
}
