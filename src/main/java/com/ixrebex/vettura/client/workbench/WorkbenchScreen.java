/*
 * Draws the workbench crafting screen over a WorkbenchMenu. It turns the menu's recipe list into a
 * searchable left list grouped by maker, up to four part cards for the chosen group, and a detail
 * pane with a rotatable picture, material counts and a make or cancel button. rebuild flattens
 * menu.recipes() and the query into rows, which left() draws and mouseClicked indexes through
 * scroll. group and selected drive the middle and right columns. Clicks on the button send Make or
 * Cancel packets, and the menu's making, elapsed and duration values drive the progress drawing
 * and containerTick's following of a new job.
 */
package com.ixrebex.vettura.client.workbench;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.vehicle.VehicleBrands;
import com.ixrebex.vettura.vehicle.VehicleType;
import com.ixrebex.vettura.workbench.WorkbenchMenu;
import com.ixrebex.vettura.workbench.WorkbenchPackets;
import com.ixrebex.vettura.workbench.WorkbenchRecipe;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The workbench screen in three columns: vehicle groups on the left, the parts of the chosen
 * group in the middle, and the selected part's picture, materials and make button on the right.
 */
public class WorkbenchScreen extends AbstractContainerScreen<WorkbenchMenu> {

    /**
     * Every translation key used by the screen is this prefix plus a suffix such as "search" or
     * "make".
     */
    private static final String LANG = "screen.vettura.workbench.";

    // layout, in pixels from the panel's corner
    private static final int W = 420, H = 236;
    /**
     * All three column boxes share this top and height; their rows, cards and picture start about
     * 17 pixels below COL_Y, under each column's heading.
     */
    private static final int COL_Y = 24, COL_H = 122;
    /**
     * The columns sit side by side with 4-pixel gaps: left spans 8 to 112, middle 116 to 284,
     * right 288 to 412, leaving an 8-pixel margin inside W = 420.
     */
    private static final int LEFT_X = 8, LEFT_W = 104;
    private static final int MID_X = 116, MID_W = 168;
    private static final int RIGHT_X = 288, RIGHT_W = 124;
    /**
     * The inventory strip starts at 150, just below the columns' bottom edge at 24 + 122 = 146,
     * and ends at 232, 4 pixels above H.
     */
    private static final int INV_PANEL_Y = 150, INV_PANEL_H = 82;

    /**
     * Height of one left-list row; boxes are drawn ROW_H - 1 tall for a 1-pixel gap, and
     * mouseClicked divides by it to find the clicked row.
     */
    private static final int ROW_H = 13;
    /**
     * Width of the search shell drawn in header; the EditBox made in init is inset 5 pixels on
     * each side, so it is 100 wide.
     */
    private static final int SEARCH_W = 110;

    /** the last group and query, so the screen opens where it was left. Not stored; not synced. */
    private static String lastGroup = "";
    /**
     * Shared by every instance; the search responder writes it on each edit, and rebuild reads
     * this field rather than the box.
     */
    private static String lastQuery = "";

    /**
     * A header row carries a maker name or the "other" label and is never selectable; other rows
     * carry their group id, with "" for the general parts.
     */
    private record Row(boolean header, String text, String group) {}

    /**
     * The flat left list as drawn; the visible row i is rows.get(scroll + i).
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * The current group id; the middle column shows the recipes whose group string equals it
     * exactly.
     */
    private String group = "";
    /**
     * An index into menu.recipes(), not into the group's list; -1 when nothing is chosen, which
     * leaves the right column blank.
     */
    private int selected = -1;
    /**
     * Index of the first visible row, kept in 0..rows.size() - visibleRows() by rebuild and
     * mouseScrolled.
     */
    private int scroll;
    private EditBox search;

    /**
     * Picture rotation in degrees, changed by dragging; they live on the instance, so each newly
     * opened screen starts at 35 and 20.
     */
    private float yaw = 35, pitch = 20;
    /**
     * Set when a left press lands on the picture and cleared on left release; while set, every
     * drag turns the picture.
     */
    private boolean dragging;

    /**
     * imageWidth and imageHeight are set here so that super.init centres leftPos and topPos on the
     * 420 by 236 panel.
     */
    public WorkbenchScreen(WorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = W;
        this.imageHeight = H;
    }

    // ------------------------------------------------------------------ set-up

    @Override
    protected void init() {
        // super.init computes leftPos and topPos from imageWidth and imageHeight; the next line
        // then replaces topPos only.
        super.init();
        // re-centre vertically, but never above the top edge of the screen
        this.topPos = Math.max(0, (this.height - H) / 2);

        // The box sits inside the shell header draws at leftPos + 302: it starts at +307 and is
        // 100 wide, giving 5 pixels of padding on each side.
        this.search = new EditBox(this.font, this.leftPos + W - 8 - SEARCH_W + 5, this.topPos + 8, SEARCH_W - 10, 10,
                Component.translatable(LANG + "search"));
        this.search.setBordered(false);
        this.search.setMaxLength(48);
        // The value is restored before a responder is attached, so it triggers no rebuild here;
        // init calls rebuild itself a few lines below.
        this.search.setValue(lastQuery);
        this.search.setHint(Component.translatable(LANG + "search").withStyle(s -> s.withColor(0xA8A49C)));
        // Each edit stores the query statically, resets scroll to the top and rebuilds; scroll is
        // zeroed first so rebuild's clamp starts from 0.
        this.search.setResponder(q -> {
            lastQuery = q;
            scroll = 0;
            rebuild();
        });
        // Registering the widget lets super draw it and route clicks to it; keyPressed still
        // forwards keys to it explicitly.
        this.addRenderableWidget(search);

        // The remembered group is restored before rebuild, which also applies the remembered query
        // through lastQuery.
        this.group = lastGroup;
        this.rebuild();

        // fall back to the general group if the remembered one has no recipes; follow a job in
        // progress, otherwise select the first part.
        if (inGroup(group).isEmpty()) group = "";
        // making is the recipe index of the running job, negative when idle; the bounds check
        // ignores an index past the list. A running job overrides the remembered group, but
        // lastGroup is left as it was.
        int making = menu.making();
        if (making >= 0 && making < menu.recipes().size()) {
            group = menu.recipes().get(making).group();
            selected = making;
        } else {
            selectFirst();
        }
    }

    /**
     * Collects indexes into menu.recipes(), in recipe order, whose group equals g exactly; the
     * list is empty when no recipe matches.
     */
    private List<Integer> inGroup(String g) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < menu.recipes().size(); i++) {
            if (menu.recipes().get(i).group().equals(g)) out.add(i);
        }
        return out;
    }

    /**
     * Called whenever the group changes; picks the group's first recipe, or -1 when the group has
     * none.
     */
    private void selectFirst() {
        List<Integer> list = inGroup(group);
        selected = list.isEmpty() ? -1 : list.get(0);
    }

    @Nullable
    private static VehicleType type(String group) {
        // Null when the group string is not a valid id, otherwise whatever VehicleType.byId
        // returns for it.
        var id = ResourceLocation.tryParse(group);
        return id == null ? null : VehicleType.byId(id);
    }

    /**
     * A group such as "vettura:roadster" becomes the key "entity.vettura.roadster"; a string that
     * does not parse is shown as written.
     */
    private static Component vehicleName(String group) {
        var id = ResourceLocation.tryParse(group);
        return id == null ? Component.literal(group)
                : Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    /**
     * Rebuilds the left list from the recipe groups that match the query.
     *
     * <p>The general group comes first; vehicle groups are listed under their maker's header,
     * makers sorted by name, and groups without a maker go under "other" at the end.
     */
    private void rebuild() {
        // The list is rebuilt from scratch on every call.
        rows.clear();
        // The query is trimmed and lower-cased with the ROOT locale, so matching ignores case the
        // same way in every locale.
        String q = lastQuery.trim().toLowerCase(Locale.ROOT);

        // Insertion order keeps each group at its first appearance in the recipe list, which
        // becomes its order within its maker's rows and the "other" rows.
        Set<String> groups = new LinkedHashSet<>();
        for (WorkbenchRecipe r : menu.recipes()) groups.add(r.group());

        // The general row appears only when some recipe has group "" and the translated general
        // label contains the query.
        if (groups.contains("")
                && (q.isEmpty() || Component.translatable(LANG + "general").getString().toLowerCase(Locale.ROOT).contains(q)))
            rows.add(new Row(false, Component.translatable(LANG + "general").getString(), ""));

        String other = Component.translatable(LANG + "other").getString();
        // Makers are sorted by name ignoring case; two makers whose names differ only in case
        // share one header.
        Map<String, List<Row>> byMaker = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<Row> others = new ArrayList<>();

        for (String g : groups) {
            if (g.equals("")) continue;
            VehicleType t = type(g);
            // A group without a vehicle type, or whose type has no brand, gets a null maker and
            // goes under "other".
            String brand = t == null || t.brand == null ? null : VehicleBrands.id(t.brand);
            String maker = brand == null ? null : VehicleBrands.name(brand);
            Component name = vehicleName(g);
            String flat = name.getString();

            // With a non-empty query, a group is kept if the query occurs in its shown name, its
            // maker's name, or its raw id. Only the id is compared without lower-casing.
            if (!q.isEmpty() && !flat.toLowerCase(Locale.ROOT).contains(q)
                    && (maker == null || !maker.toLowerCase(Locale.ROOT).contains(q))
                    && !g.contains(q)) continue;

            // Under a maker header the maker's word is dropped from the name, so "Red Coupe" under
            // "Red" reads "Coupe".
            Row row = new Row(false, maker == null ? flat : withoutMaker(flat, maker), g);
            if (maker == null) others.add(row);
            else byMaker.computeIfAbsent(maker, k -> new ArrayList<>()).add(row);
        }

        // Each header has group "", but its header flag keeps mouseClicked from selecting it.
        for (var e : byMaker.entrySet()) {
            rows.add(new Row(true, e.getKey(), ""));
            rows.addAll(e.getValue());
        }
        // The "other" header is added only when at least one group has no maker.
        if (!others.isEmpty()) {
            rows.add(new Row(true, other, ""));
            rows.addAll(others);
        }
        // For example, with 12 rows and 7 visible, scroll may reach 5; if a new query leaves 4
        // rows, it drops to 0.
        scroll = Mth.clamp(scroll, 0, Math.max(0, rows.size() - visibleRows()));
    }

    /** Drops the maker's name from a vehicle name shown under that maker's header. */
    private static String withoutMaker(String name, String maker) {
        // Only the first case-insensitive occurrence of the maker is removed.
        int at = name.toLowerCase(Locale.ROOT).indexOf(maker.toLowerCase(Locale.ROOT));
        if (at < 0) return name;
        // Runs of spaces left by the removal collapse to one. A name that was only the maker, such
        // as "Red", would become empty and is kept whole.
        String rest = (name.substring(0, at) + name.substring(at + maker.length()))
                .replaceAll("\\s+", " ").trim();
        return rest.isEmpty() ? name : rest;
    }

    @Nullable
    private WorkbenchRecipe recipe(int index) {
        // Null for -1 or for an index past the end of the recipe list.
        return index < 0 || index >= menu.recipes().size() ? null : menu.recipes().get(index);
    }

    /**
     * Items carry their own names; parts ask lang.
     *
     * <p>The repair kit is a real item and keeps its item name.
     */
    private static Component partName(WorkbenchRecipe r) {
        // Other parts look up "part.vettura." plus the key, so the key "wheel" becomes
        // "part.vettura.wheel".
        return r.key().equals("repair_kit")
                ? r.result().getHoverName()
                : Component.translatable("part.vettura." + r.key());
    }

    private static String seconds(int ticks) {
        // 30 ticks gives 1.5 and prints "1.5"; 40 gives 2.0, which equals its rounding and prints
        // "2". The ROOT locale keeps the decimal point a dot.
        float s = ticks / 20f;
        return s == Math.round(s) ? String.valueOf(Math.round(s)) : String.format(Locale.ROOT, "%.1f", s);
    }

    // ---------------------------------------------------------------- geometry

    private int listTop() { return topPos + COL_Y + 17; }
    /**
     * Seven rows of 13 pixels fill 91 pixels. left draws one extra row that the scissor cuts off,
     * so the next row peeks in at the bottom.
     */
    private int visibleRows() { return 7; }

    /**
     * (168 - 10 - 4) / 2 = 77: two card columns with 5-pixel side padding and a 4-pixel gap.
     */
    private float cardW() { return (MID_W - 10 - 4) / 2f; }
    private float cardH() { return 48f; }
    /**
     * i % 2 picks the card column and i / 2 the card row, so the four cards form a 2 by 2 grid
     * with rows at +17 and +69 ending at 117, inside COL_H.
     */
    private float cardX(int i) { return leftPos + MID_X + 5 + (i % 2) * (cardW() + 4); }
    private float cardY(int i) { return topPos + COL_Y + 17 + (i / 2) * (cardH() + 4); }

    /**
     * The picture sits under the right column's heading, 114 wide inside the 124-wide column with
     * 5-pixel margins.
     */
    private float pictureX() { return leftPos + RIGHT_X + 5; }
    private float pictureY() { return topPos + COL_Y + 16; }
    private static final float PICTURE_W = 114, PICTURE_H = 37;

    private float buttonX() { return leftPos + RIGHT_X + 5; }
    /**
     * The button sits 20 pixels above the column's bottom edge, leaving 5 pixels below its
     * 15-pixel height.
     */
    private float buttonY() { return topPos + COL_Y + COL_H - 20; }
    private static final float BUTTON_W = 114, BUTTON_H = 15;

    /**
     * The box is half-open: the left and top edges count as inside, the right and bottom do not,
     * so boxes that touch never both match one point.
     */
    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ----------------------------------------------------------------- drawing

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Darkens the whole screen behind the panel, fading from lighter at the top to darker at
        // the bottom.
        g.fillGradient(0, 0, this.width, this.height, UiStyle.argb(0x0A0B0C, 0.45f), UiStyle.argb(0x0A0B0C, 0.7f));

        // super.render calls renderBg, then draws widgets, slots and their items on top of it.
        super.render(g, mouseX, mouseY, partialTick);
        // The screen's own tooltips come first, then the default tooltip for a hovered slot.
        tooltips(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // All panel content is drawn here, including the title and inventory label that
        // renderLabels would otherwise draw.
        int x0 = leftPos, y0 = topPos;

        UiDraw.panel(g, x0, y0, W, H, 1);
        header(g, mouseX, mouseY);

        // The three columns share one box style and differ only in x and width.
        UiShapes.box(g, x0 + LEFT_X, y0 + COL_Y, LEFT_W, COL_H, 3, 0, 0.35f, 0xE8E4DC, 0.25f, 0, 0);
        UiShapes.box(g, x0 + MID_X, y0 + COL_Y, MID_W, COL_H, 3, 0, 0.35f, 0xE8E4DC, 0.25f, 0, 0);
        UiShapes.box(g, x0 + RIGHT_X, y0 + COL_Y, RIGHT_W, COL_H, 3, 0, 0.35f, 0xE8E4DC, 0.25f, 0, 0);

        left(g, mouseX, mouseY);
        middle(g, mouseX, mouseY);
        right(g, mouseX, mouseY);

        // The player inventory's own strip, under the columns.
        UiShapes.box(g, x0 + LEFT_X, y0 + INV_PANEL_Y, W - 16, INV_PANEL_H, 3, 0, 0.45f, 0xE8E4DC, 0.25f, 0, 0);
        UiDraw.text(g, font, Component.translatable(LANG + "inventory"), x0 + LEFT_X + 8, y0 + INV_PANEL_Y + 7,
                0xA8A49C, 1f);

        // Slot positions are relative to the panel corner; the 18-pixel frame starting 1 pixel
        // before each slot surrounds the 16-pixel item area.
        for (Slot slot : menu.slots)
            UiShapes.box(g, x0 + slot.x - 1, y0 + slot.y - 1, 18, 18, 2, 0, 0.38f, 0xE8E4DC, 0.12f, 0, 0);

        // the hints sit to the right of the player inventory
        float hx = x0 + 70 + 9 * 18 + 12;
        // The hints start 26 pixels into the inventory strip, beside the inventory slots.
        float hy = y0 + INV_PANEL_Y + 26;
        // Each hint is wrapped to the width between hx and the panel's inner right edge, and its
        // lines are stacked with 2 extra pixels between them.
        for (String key : new String[] {"hint_repeat", "hint_close"}) {
            for (FormattedCharSequence line : font.split(
                    Component.translatable(LANG + key), (int) (x0 + W - 8 - 8 - hx))) {
                g.drawString(font, line, Math.round(hx), Math.round(hy), UiStyle.argb(0xA8A49C, 1f), false);
                hy += font.lineHeight + 2;
            }
        }
    }

    /** The title, the parts and mods tabs, and the backing of the search box. */
    private void header(GuiGraphics g, int mouseX, int mouseY) {
        int x0 = leftPos, y0 = topPos;
        // Height shared by the tab chips and the search shell.
        final int chip = 14;
        UiDraw.text(g, font, this.title, x0 + LEFT_X + 4, y0 + 8, 0xE8E4DC, 1f);

        // The tabs start 14 pixels after the title, so they move with the title's translated
        // length.
        float tx = x0 + LEFT_X + 4 + font.width(this.title) + 14;
        Component parts = Component.translatable(LANG + "parts");
        Component mods = Component.translatable(LANG + "mods");
        // Each tab is its text width plus 16, giving 8 pixels of padding on each side.
        float pw = font.width(parts) + 16, mw = font.width(mods) + 16;
        UiShapes.box(g, tx, y0 + 5, pw, chip, 3, 0, 0.35f, 0xE0A84A, 1, 0, 0);
        UiDraw.centred(g, font, parts, tx + pw / 2f, y0 + 8, 0xE0A84A, 1f);
        tx += pw + 4;
        UiShapes.box(g, tx, y0 + 5, mw, chip, 3, 0, 0.25f, 0xE8E4DC, 0.15f, 0, 0);
        UiDraw.centred(g, font, mods, tx + mw / 2f, y0 + 8, 0x6C6A66, 1f);
        UiDraw.text(g, font, Component.translatable(LANG + "later"), tx + mw + 6, y0 + 8, 0x6C6A66, 1f);

        // search box shell
        float sx = x0 + W - 8 - SEARCH_W;
        // The shell is drawn at the same x as the borderless EditBox from init, which draws its
        // text over it.
        UiShapes.fill(g, sx, y0 + 5, SEARCH_W, chip, 3, 0, 0.35f);
    }

    private void left(GuiGraphics g, int mouseX, int mouseY) {
        // top is the y of the first list row; all rows are spaced ROW_H below it.
        int x = leftPos + LEFT_X, top = listTop();
        UiDraw.text(g, font, Component.translatable(LANG + "for"), x + 6, topPos + COL_Y + 5, 0xA8A49C, 1f);

        // The scissor clips rows to the column's inside, cutting off the extra row drawn past
        // visibleRows.
        g.enableScissor(x + 1, top - 1, x + LEFT_W - 1, topPos + COL_Y + COL_H - 2);
        int n = visibleRows();
        // Draws up to n + 1 rows from scroll, stopping early at the end of the list.
        for (int i = 0; i < n + 1 && scroll + i < rows.size(); i++) {
            Row row = rows.get(scroll + i);
            float y = top + i * ROW_H;
            // When the list overflows, rows lose 3 pixels of width to make room for the scrollbar.
            float rx = x + 4, rw = LEFT_W - 8 - (rows.size() > n ? 3 : 0);
            // Header rows get plain text only, with no box and no hover state.
            if (row.header()) {
                fit(g, row.text(), rx + 2, y + 3, rw - 2, 0xA8A49C, false);
                continue;
            }
            // The box's fill and border strength step up from plain to hovered to selected.
            boolean on = row.group().equals(group);
            boolean hover = inside(mouseX, mouseY, rx, y, rw, ROW_H - 1);
            UiShapes.box(g, rx, y, rw, ROW_H - 1, 3, !on && !hover ? 0 : 0x1E2124,
                    on ? 0.8f : hover ? 0.6f : 0.3f,
                    on ? 0xE0A84A : 0xE8E4DC, on ? 1f : hover ? 0.45f : 0.18f, 0, 0);
            // The general row shows its label and then a smaller hint in the rest of the width;
            // fitScaled draws nothing when 4 pixels or less remain.
            if (row.group().equals("")) {
                UiDraw.text(g, font, Component.literal(row.text()), rx + 5, y + 2, on ? 0xE0A84A : 0xE8E4DC, 1f);
                float help_x = rx + 9 + font.width(row.text());
                fitScaled(g, Component.translatable(LANG + "general_hint").getString(),
                        help_x, y + 3.5f, rx + rw - 3 - help_x, 0.7f, 0xA8A49C);
            } else {
                fit(g, row.text(), rx + 9, y + 2, rw - 12, on ? 0xE0A84A : 0xE8E4DC, false);
            }
        }
        g.disableScissor();

        if (rows.size() > n) {
            float trackH = n * ROW_H;
            // The thumb is proportional to the visible share, with a minimum of 8: 14 rows give 91
            // * 7 / 14 = 45.5 pixels. At the last scroll, 7, it sits 91 - 45.5 = 45.5 pixels down.
            float barH = Math.max(8, trackH * n / rows.size());
            float barY = top + (trackH - barH) * scroll / Math.max(1, rows.size() - n);
            UiShapes.fill(g, x + LEFT_W - 5, barY, 2, barH, 1, 0xE8E4DC, 0.4f);
        }

        // Shown when the query matches no group at all.
        if (rows.isEmpty())
            UiDraw.centred(g, font, Component.translatable(LANG + "none"), x + LEFT_W / 2f, top + 20, 0xA8A49C, 1f);
    }

    private void middle(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + MID_X;
        Component heading = group.equals("") ? Component.translatable(LANG + "general_parts")
                : Component.translatable(LANG + "parts_of", vehicleName(group));
        fit(g, heading.getString(), x + 6, topPos + COL_Y + 5, MID_W - 12, 0xA8A49C, false);

        // At most the group's first four recipes get cards, matching the four-slot grid.
        List<Integer> list = inGroup(group);
        float cw = cardW(), ch = cardH();
        for (int i = 0; i < list.size() && i < 4; i++) {
            int index = list.get(i);
            WorkbenchRecipe r = menu.recipes().get(index);
            float cx = cardX(i), cy = cardY(i);
            boolean on = index == selected;
            boolean hover = inside(mouseX, mouseY, cx, cy, cw, ch);
            // Affordability is checked for each card on every frame, so the cards follow inventory
            // changes at once.
            boolean can = WorkbenchMenu.affords(minecraft.player, r);

            UiShapes.box(g, cx, cy, cw, ch, 3, on ? 0x1E2124 : 0,
                    on ? 0.75f : hover ? 0.42f : 0.28f,
                    on ? 0xE0A84A : 0xE8E4DC, on ? 1f : hover ? 0.55f : 0.3f, 0, 0);

            g.pose().pushPose();
            // The item is drawn at twice its size, 32 pixels, so shifting 16 left of the card's
            // centre centres it.
            g.pose().translate(cx + cw / 2 - 16, cy + 3, 0);
            g.pose().scale(2f, 2f, 1f);
            g.renderItem(r.result(), 0, 0);
            g.pose().popPose();

            // dim the parts the player cannot afford
            if (!can) {
                g.pose().pushPose();
                // Raising z by 300 puts the dimming above the rendered item. Its height ch - 13
                // leaves the name strip undimmed.
                g.pose().translate(0, 0, 300);
                UiShapes.fill(g, cx + 1, cy + 1, cw - 2, ch - 13, 3, 0x101010, 0.55f);
                g.pose().popPose();
            }

            // The name's colour shows, in order of priority, whether the card is selected,
            // affordable or not.
            fit(g, partName(r).getString(), cx + 3, cy + ch - 11, cw - 6,
                    on ? 0xE0A84A : can ? 0xE8E4DC : 0x6C6A66, true);

            // a thin progress line while this part is being made
            if (menu.making() == index && menu.duration() > 0)
                UiShapes.fill(g, cx + 2, cy + ch - 2, (cw - 4) * menu.elapsed() / (float) menu.duration(), 1.5f, 0.5f, 0xE0A84A, 0.9f);
        }
    }

    private void right(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + RIGHT_X, y = topPos + COL_Y;
        WorkbenchRecipe r = recipe(selected);
        // With nothing selected, the right column stays empty apart from its box.
        if (r == null) return;

        Component drag = Component.translatable(LANG + "drag");
        // The drag hint is measured at its 0.7 scale so the part name can use the rest of the
        // heading width.
        float dw = font.width(drag) * 0.7f;
        fit(g, partName(r).getString(), x + 6, y + 5, RIGHT_W - 16 - dw, 0xE8E4DC, false);
        fitScaled(g, drag.getString(), x + RIGHT_W - 6 - dw, y + 6.5f, dw + 1, 0.7f, 0xA8A49C);

        // The picture
        float px = pictureX(), py = pictureY();
        UiShapes.fill(g, px, py, PICTURE_W, PICTURE_H, 3, 0, 0.4f);
        // Clips the model to the picture box so large or rotated models do not spill over the
        // panel.
        g.enableScissor(Math.round(px), Math.round(py), Math.round(px + PICTURE_W), Math.round(py + PICTURE_H));
        picture(g, r.result(), px + PICTURE_W / 2f, py + PICTURE_H / 2f, 34);
        g.disableScissor();

        // The materials
        float my = y + 56;
        // Materials start 56 pixels below the column top, under the picture that ends near 53.
        UiDraw.text(g, font, Component.translatable(LANG + "materials"), x + 6, my, 0xA8A49C, 1f);
        // crafting time, right-aligned on the materials line
        Component time = Component.translatable(LANG + "seconds", seconds(r.ticks()));
        UiDraw.text(g, font, time, x + RIGHT_W - 6 - font.width(time), my, 0xA8A49C, 1f);

        // In creative mode no count is marked as short, though the button still follows
        // WorkbenchMenu.affords.
        boolean creative = minecraft.player.getAbilities().instabuild;
        // At most three inputs are listed, 11 pixels apart; tooltips uses the same limit and
        // spacing.
        for (int i = 0; i < r.inputs().size() && i < 3; i++) {
            ItemStack in = r.inputs().get(i);
            float ry = my + 10 + i * 11;
            g.pose().pushPose();
            g.pose().translate(x + 6, ry, 0);
            // 0.625 scale shrinks the 16-pixel icon to 10 pixels so it fits an 11-pixel row.
            g.pose().scale(0.625f, 0.625f, 1f);
            g.renderItem(in, 0, 0);
            g.pose().popPose();

            int have = WorkbenchMenu.count(minecraft.player, in);
            String count = have + " / " + in.getCount();
            // A short material's count is drawn in the same colour the button uses for its short
            // text.
            boolean short_ = !creative && have < in.getCount();
            float cwid = font.width(count);
            // The material's name gets the width left over after the right-aligned count.
            fit(g, in.getHoverName().getString(), x + 19, ry + 1, RIGHT_W - 30 - cwid, 0xE8E4DC, false);
            UiDraw.text(g, font, Component.literal(count), x + RIGHT_W - 6 - cwid, ry + 1,
                    short_ ? 0xD98A72 : 0xE8E4DC, 1f);
        }

        // The button
        float bx = buttonX(), by = buttonY();
        boolean hover = inside(mouseX, mouseY, bx, by, BUTTON_W, BUTTON_H);
        int making = menu.making();
        // True when the selected part is the job now running.
        boolean mine = making == selected;

        if (mine && menu.duration() > 0) {
            // For example, 30 of 120 ticks gives k = 0.25, a 28-pixel fill and the label 25.
            // Hovering swaps the label to cancel, which mouseClicked then sends.
            float k = Mth.clamp(menu.elapsed() / (float) menu.duration(), 0, 1);
            UiShapes.box(g, bx, by, BUTTON_W, BUTTON_H, 3, 0, 0.45f, 0xE0A84A, 1, 0, 0);
            UiShapes.fill(g, bx + 1, by + 1, (BUTTON_W - 2) * k, BUTTON_H - 2, 2, 0xE0A84A, 0.45f);
            Component text = hover ? Component.translatable(LANG + "cancel")
                    : Component.translatable(LANG + "making", Math.round(k * 100));
            UiDraw.centred(g, font, text, bx + BUTTON_W / 2, by + 4, hover ? 0xD98A72 : 0xE8E4DC, 1f);
        } else {
            // Any running job, even one for another part, disables making and shows the busy
            // label.
            boolean can = making < 0 && WorkbenchMenu.affords(minecraft.player, r);
            // The returned value shifts the label down along with the button's face.
            float sink = UiDraw.button(g, bx, by, BUTTON_W, BUTTON_H, hover, false, can, 1f);
            Component text = making >= 0 ? Component.translatable(LANG + "busy")
                    : can ? Component.translatable(LANG + "make")
                    : Component.translatable(LANG + "short");
            UiDraw.centred(g, font, text, bx + BUTTON_W / 2, by + sink + 4,
                    !can ? (making >= 0 ? 0x6C6A66 : 0xD98A72) : hover ? 0xE0A84A : 0xE8E4DC, 1f);
        }
    }

    /** The part as a 3D item, turned by dragging the mouse over it. */
    private void picture(GuiGraphics g, ItemStack stack, float cx, float cy, float size) {
        PoseStack pose = g.pose();
        pose.pushPose();
        // z 200 lifts the model in front of the panel. The negative y scale flips the model's
        // upward y into the GUI's downward y, and size turns the unit model into about 34 pixels.
        pose.translate(cx, cy, 200);
        pose.scale(size, -size, size);
        // Pitch is applied before yaw, so yaw spins the model about its own vertical axis inside
        // the tilt.
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Flushing first draws pending GUI geometry before the 3D item lighting is set. Flushing
        // after draws the model at once, before the pose is popped.
        g.flush();
        Lighting.setupFor3DItems();
        minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, 0xF000F0,
                OverlayTexture.NO_OVERLAY, pose, g.bufferSource(), minecraft.level, 0);
        g.flush();
        Lighting.setupFor3DItems();
        pose.popPose();
    }

    // ---------------------------------------------------------------- text helpers

    /** Draws the string scaled down to fit the width, to no less than 60%, cutting it short beyond that. */
    private void fit(GuiGraphics g, String text, float x, float y, float w, int rgb, boolean centre) {
        // k shrinks the text to fit: a 100-pixel string in 80 pixels is drawn at 0.8. A 200-pixel
        // string would need 0.4, so k stays 0.6 and the text is cut to 80 / 0.6 = 133 pixels minus
        // the dots.
        float k = Math.min(1f, w / Math.max(1, font.width(text)));
        if (k < 0.6f) {
            k = 0.6f;
            text = font.plainSubstrByWidth(text, (int) (w / k) - font.width("...")) + "...";
        }
        g.pose().pushPose();
        // The vertical offset centres the shrunk text within a full line height. In centre mode
        // the origin moves to the middle of w and the text is centred on it.
        g.pose().translate(centre ? x + w / 2 : x, y + (1 - k) * font.lineHeight / 2f, 0);
        g.pose().scale(k, k, 1f);
        if (centre) UiDraw.centred(g, font, Component.literal(text), 0, 0, rgb, 1f);
        else UiDraw.text(g, font, Component.literal(text), 0, 0, rgb, 1f);
        g.pose().popPose();
    }

    /**
     * Unlike fit, the scale is fixed at k; too-long text is cut and given dots instead of
     * shrinking further.
     */
    private void fitScaled(GuiGraphics g, String text, float x, float y, float w, float k, int rgb) {
        if (w <= 4) return;
        if (font.width(text) * k > w)
            text = font.plainSubstrByWidth(text, (int) (w / k) - font.width("...")) + "...";
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(k, k, 1f);
        UiDraw.text(g, font, Component.literal(text), 0, 0, rgb, 1f);
        g.pose().popPose();
    }

    // ----------------------------------------------------------------- tooltips

    /** Tooltips for the selected part's materials and for the part cards, unless an item is carried. */
    private void tooltips(GuiGraphics g, int mouseX, int mouseY) {
        WorkbenchRecipe r = recipe(selected);
        // Nothing is shown while an item is carried on the cursor.
        if (r == null || !menu.getCarried().isEmpty()) return;

        // the materials
        float my = topPos + COL_Y + 56;
        for (int i = 0; i < r.inputs().size() && i < 3; i++) {
            // The hit rows follow the drawn materials list, one 11-pixel row per input across the
            // column's inner width.
            if (inside(mouseX, mouseY, leftPos + RIGHT_X + 5, my + 9 + i * 11, BUTTON_W, 11))
                g.renderTooltip(font, r.inputs().get(i), mouseX, mouseY);
        }
        // the part cards
        List<Integer> list = inGroup(group);
        for (int i = 0; i < list.size() && i < 4; i++) {
            if (inside(mouseX, mouseY, cardX(i), cardY(i), cardW(), cardH()))
                g.renderTooltip(font, menu.recipes().get(list.get(i)).result(), mouseX, mouseY);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn twice over renderBg's
     * own.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // the title and inventory labels are drawn in renderBg.
    }

    // -------------------------------------------------------------------- input

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Left clicks outside the search box are tested against the list, cards, picture and
        // button in that order; anything else goes to super, for slots and widgets.
        if (button == 0 && !search.isMouseOver(mouseX, mouseY)) {
            int x = leftPos + LEFT_X, top = listTop();
            if (inside(mouseX, mouseY, x + 4, top, LEFT_W - 8, visibleRows() * ROW_H)) {
                // For example, with scroll 3, a click 30 pixels below top gives 30 / 13 = 2, so
                // row 5. The hit area covers only visibleRows rows, so the cut-off extra row
                // cannot be clicked.
                int i = scroll + (int) ((mouseY - top) / ROW_H);
                if (i >= 0 && i < rows.size() && !rows.get(i).header()) {
                    group = rows.get(i).group();
                    lastGroup = group;
                    selectFirst();
                    click();
                }
                // Clicks on headers or empty list space are still consumed, so they never reach
                // slots behind the list.
                return true;
            }
            List<Integer> list = inGroup(group);
            for (int i = 0; i < list.size() && i < 4; i++) {
                if (inside(mouseX, mouseY, cardX(i), cardY(i), cardW(), cardH())) {
                    // The sound plays only when the selection actually changes.
                    if (selected != list.get(i)) click();
                    selected = list.get(i);
                    return true;
                }
            }
            // Starts a rotation; mouseDragged turns the picture until mouseReleased clears the
            // flag.
            if (inside(mouseX, mouseY, pictureX(), pictureY(), PICTURE_W, PICTURE_H)) {
                dragging = true;
                return true;
            }
            if (inside(mouseX, mouseY, buttonX(), buttonY(), BUTTON_W, BUTTON_H)) {
                WorkbenchRecipe r = recipe(selected);
                if (r != null) {
                    // Clicking the running part cancels it; otherwise a make is sent only when
                    // idle and affordable, and busy or short clicks do nothing but are consumed.
                    // The make packet carries the selected recipe index.
                    if (menu.making() == selected) {
                        VetturaNetwork.toServer(new WorkbenchPackets.Cancel());
                        click();
                    } else if (menu.making() < 0 && WorkbenchMenu.affords(minecraft.player, r)) {
                        // shift held asks the server to repeat the job
                        VetturaNetwork.toServer(new WorkbenchPackets.Make(selected, hasShiftDown()));
                        click();
                    }
                }
                return true;
            }
        }
        // Any click outside the search box drops its focus, so keys reach the screen again.
        if (!search.isMouseOver(mouseX, mouseY)) search.setFocused(false);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // While dragging, each pixel turns the picture 2.5 degrees. Yaw is unbounded and pitch is
        // held between -75 and 75.
        if (dragging) {
            yaw += (float) dx * 2.5f;
            pitch = Mth.clamp(pitch + (float) dy * 2.5f, -75, 75);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left release ends the rotation, matching the left press that started it.
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // Scrolling anywhere over the left column moves one row per event whatever the delta's
        // size. A negative delta moves down the list.
        if (inside(mouseX, mouseY, leftPos + LEFT_X, topPos + COL_Y, LEFT_W, COL_H)) {
            scroll = Mth.clamp(scroll - (int) Math.signum(delta), 0, Math.max(0, rows.size() - visibleRows()));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box is focused, every key except code 256 goes to the box first; key 256
        // always reaches super.
        if (search.isFocused() && keyCode != 256) {
            if (search.keyPressed(keyCode, scanCode, modifiers)) return true;
            // while the search box takes text, keys such as the inventory key do not reach the screen.
            if (search.canConsumeInput()) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Follows a newly started job to its part. */
    @Override
    protected void containerTick() {
        // Runs every client tick after super's own tick.
        super.containerTick();
        int making = menu.making();
        // Acts only when making changes, so during a job the player can select another part
        // without being pulled back every tick.
        if (making != seenMaking) {
            // Switching group and selection calls rebuild to re-clamp scroll; lastGroup is not
            // updated by this.
            if (making >= 0 && making < menu.recipes().size() && making != selected) {
                group = menu.recipes().get(making).group();
                selected = making;
                rebuild();
            }
        }
        // Updated on every tick, including when the job stops and making goes negative.
        seenMaking = making;
    }

    /**
     * Starts at -1, so a job already running at opening counts as new on the first tick; init has
     * already selected it, so the making != selected test skips it.
     */
    private int seenMaking = -1;

    /**
     * Plays the standard UI click when a client instance is present.
     */
    private void click() {
        if (this.minecraft != null)
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    /**
     * Sets the group and search query the next workbench screen opens with.
     *
     * <p>{@code group} is a vehicle type id string, or {@code ""} for the general parts.
     */
    public static void preset(String group, String query) {
        // Only static fields change; the next init reads them, and a group with no recipes falls
        // back to the general parts there.
        lastGroup = group;
        lastQuery = query;
    }
}
