/*
 * Lets the player pick a road-marking brush from a paged six-column grid of icons and captions,
 * which the constructor builds once as a sorted list of visible definitions. render computes the
 * panel layout and draws the grid, and mouseClicked and mouseScrolled reuse that layout, so clicks
 * land only on what the last frame drew. Choosing a cell turns the marking definition into brush
 * numbers, stores them on the main-hand planner, sends the same numbers to the server and closes
 * the screen.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPackets;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Picker for the road-marking brush. Shows every non-hidden marking from {@link RoadMarkings} in a scrollable grid,
 * lines first, then the rest, each group ordered by id. Picking one sets the active brush of the road planner held
 * in the main hand and sends it to the server.
 */
public final class RoadMarkerScreen extends Screen {
    private static final String LANG = "screen.vettura.road_marker.";

    /** One choosable marking with its display name. */
    private record Entry(String id, RoadMarkings.Def def, Component name) {}

    /**
     * Filled and sorted only in the constructor; entry i sits at column i % COLUMNS and absolute
     * row i / COLUMNS.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * First visible row, kept within 0 to rows() - ROWS by mouseScrolled, so it stays 0 while
     * everything fits.
     */
    private int scroll;
    /**
     * Written by render on every frame and read by mouseClicked, so hit testing follows the most
     * recently drawn layout.
     */
    private float panelX, panelY, panelH;
    private static final float PANEL_W = 300;
    private static final float PAD = 10;
    private float cellW() { return (PANEL_W - 2 * PAD) / COLUMNS; }
    private static final float CELL_H = 52, TILE = 34, BUTTON_H = 16;
    private static final int COLUMNS = 6, ROWS = 4;

    /**
     * Private, so open is the only way to show the picker.
     */
    private RoadMarkerScreen() {
        super(Component.translatable(LANG + "title"));
        for (var e : RoadMarkings.all().entrySet())
            if (!e.getValue().hidden())
                entries.add(new Entry(e.getKey(), e.getValue(), name(e.getKey())));
        // lines first, then everything else; inside each group by id
        entries.sort((a, b) -> a.def.line() != b.def.line()
                ? (a.def.line() ? -1 : 1)
                : a.id.compareTo(b.id));
    }

    public static void open() {
        Minecraft.getInstance().setScreen(new RoadMarkerScreen());
    }

    /**
     * Friendly name from the model id, lang key {@code marking.<namespace>.<path/with/slashes/as.dots>}; falls back to
     * the last path segment when no translation exists.
     */
    public static Component name(String id) {
        int colon = id.indexOf(':');
        // With a made-up id "vettura:lines/dashed" this gives "marking.vettura.lines.dashed", and
        // the fallback name would be "dashed".
        String key = "marking." + id.substring(0, Math.max(0, colon)) + "." + id.substring(colon + 1).replace('/', '.');
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(id.substring(id.lastIndexOf('/') + 1));
    }

    @Override public boolean isPauseScreen() { return false; }

    private float gridY() {
        return panelY + PAD + 9 * 2 + 10;
    }

    /**
     * Ceiling division: 13 entries give 3 rows.
     */
    private int rows() {
        return (entries.size() + COLUMNS - 1) / COLUMNS;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // no-op: render draws its own dimmed backdrop
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // dimmed gradient backdrop, then the panel
        g.fillGradient(0, 0, width, height, UiStyle.argb(0x0A0B0C, 0.35f), UiStyle.argb(0x0A0B0C, 0.60f));

        // At least one row, so the empty message has room, and at most ROWS rows, beyond which the
        // grid scrolls.
        int shown = Math.max(1, Math.min(ROWS, rows()));
        // With four rows shown: 10 + 18 + 10 + 208 + 6 + 16 + 10 = 278 pixels tall.
        panelH = PAD + 9 * 2 + 10 + shown * CELL_H + 6 + BUTTON_H + 10;
        panelX = (width - PANEL_W) / 2f;
        // Centred vertically, but never less than 24 pixels from the top on short windows.
        panelY = Math.max(24, (height - panelH) / 2f);
        RoadTabs.draw(g, font, panelX, panelY, PANEL_W, true, mouseX, mouseY);
        UiDraw.panel(g, panelX, panelY, PANEL_W, panelH, 1f);

        float cx = panelX + PAD, cw = PANEL_W - 2 * PAD;
        UiDraw.text(g, font, title, cx, panelY + PAD, 0xE8E4DC, 1f);

        ItemStack held = (minecraft != null && minecraft.player != null)
                ? minecraft.player.getMainHandItem() : ItemStack.EMPTY;
        // The current brush id drives both the "using" line and the highlight on the matching
        // cell.
        String now = RoadMarker.brush(held).id();
        UiDraw.text(g, font, Component.translatable(LANG + "using", name(now)), cx, panelY + PAD + 9 + 4, 0xA8A49C, 1f);

        float gy = gridY(), cw2 = cellW();
        if (entries.isEmpty())
            UiDraw.text(g, font, Component.translatable(LANG + "empty"), cx, gy + 4, 0xA8A49C, 1f);

        // Only ROWS full rows from the scroll position are drawn: scroll 2 covers indices 12 up
        // to, but not including, min(size, 36).
        int from = scroll * COLUMNS, until = Math.min(entries.size(), from + ROWS * COLUMNS);
        for (int i = from; i < until; i++) {
            Entry e = entries.get(i);
            float cellX = cx + (i % COLUMNS) * cw2;
            // The absolute row minus scroll gives the on-screen row, so scrolled-off rows are
            // never reached because of the from/until bounds.
            float cellY = gy + (i / COLUMNS - scroll) * CELL_H;
            boolean hover = inside(mouseX, mouseY, cellX, cellY, cw2, CELL_H);
            boolean using = e.id.equals(now);
            float tx = cellX + (cw2 - TILE) / 2;
            float ty = cellY + 2;
            // The selected marking gets a solid outline and a hovered one a half-transparent one;
            // selection wins when both apply.
            if (using || hover)
                UiShapes.fill(g, tx - 2, ty - 2, TILE + 4, TILE + 4, 2, using ? 0xE0A84A : 0xE8E4DC,
                        using ? 1f : 0.5f);
            UiShapes.fill(g, tx, ty, TILE, TILE, 1, 0x3E4046, 1f);
            TextureAtlasSprite icon = RoadMarkings.sprite(e.def);
            if (icon != null)
                icon(g, e.def, icon, tx + 2, ty + 2, TILE - 4);
            // the caption scales down to fit the cell width instead of spilling over
            float capW = font.width(e.name);
            // The cell width is (300 - 20) / 6 ≈ 46.7, so a 60-pixel caption scales by about 44.7
            // / 60 ≈ 0.74, and short captions stay at 1.
            float capScale = Math.min(1f, (cw2 - 2f) / Math.max(1f, capW));
            g.pose().pushPose();
            g.pose().translate(cellX + cw2 / 2f, ty + TILE + 4f, 0);
            g.pose().scale(capScale, capScale, 1f);
            UiDraw.centred(g, font, e.name, 0, 0, using ? 0xE0A84A : 0xE8E4DC, 1f);
            g.pose().popPose();
        }
        if (rows() > ROWS) {
            float track = 204;
            // The bar height is the visible share of the rows: with 10 rows, 204 × 0.4 = 81.6, and
            // at scroll 3 of 6 the bar sits 61.2 below the grid top.
            float barH = track * ((float) ROWS / rows());
            float barY = gy + (track - barH) * (scroll / (float) (rows() - ROWS));
            UiShapes.fill(g, panelX + PANEL_W - 5, barY, 2, barH, 1, 0xA8A49C, 0.6f);
        }

        float by = panelY + panelH - PAD - BUTTON_H;
        boolean hot = inside(mouseX, mouseY, cx, by, cw, BUTTON_H);
        float depth = UiDraw.button(g, cx, by, cw, BUTTON_H, hot, false, true, 1f);
        UiDraw.centred(g, font, Component.translatable(LANG + "done"), cx + cw / 2, by + depth + (BUTTON_H - 9) / 2f + 1, 0xE8E4DC, 1f);

        // Drawn last, so any child widgets appear on top of the custom panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button picks; other buttons go to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        if (minecraft != null && RoadTabs.click(minecraft, panelX, panelY, PANEL_W, true, mouseX, mouseY)) return true;
        float cx = panelX + PAD, cw = PANEL_W - 2 * PAD;
        float gy = gridY(), cw2 = cellW();
        // This repeats render's grid geometry, so the two must stay in step when the layout
        // changes.
        int from = scroll * COLUMNS, until = Math.min(entries.size(), from + ROWS * COLUMNS);
        for (int i = from; i < until; i++) {
            float cellX = cx + (i % COLUMNS) * cw2, cellY = gy + (i / COLUMNS - scroll) * CELL_H;
            if (inside(mouseX, mouseY, cellX, cellY, cw2, CELL_H)) {
                choose(entries.get(i));
                click();
                // The screen closes after a pick even when choose returned early because no
                // planner was held.
                onClose();
                return true;
            }
        }
        if (inside(mouseX, mouseY, cx, panelY + panelH - PAD - BUTTON_H, cw, BUTTON_H)) {
            click();
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // Scrolling up gives a positive delta and moves one row towards the top, one row per event
        // whatever the delta's size.
        if (rows() > ROWS) scroll = Math.max(0, Math.min(rows() - ROWS, scroll - (int) Math.signum(delta)));
        return true;
    }

    /** Sets the planner's brush to the chosen marking, turns painting on and sends the brush to the server. */
    private void choose(Entry e) {
        if (minecraft == null || minecraft.player == null) return;
        ItemStack held = minecraft.player.getMainHandItem();
        // Does nothing unless the main hand holds the road planner, so other items never get brush
        // data.
        if (!held.is(VetturaItems.ROAD_PLANNER.get())) return;
        RoadMarkings.Def d = e.def;
        // Maps the texture span to offsets across the marking centred on zero: u0 = 0.25 with
        // width 0.2 gives uMin = -0.05.
        float uMin = (float) ((d.u0() - 0.5) * d.width());
        float uMax = (float) ((d.u1() - 0.5) * d.width());
        float uCentre = d.line() ? 0 : (float) (d.length() / 2);
        // dashed lines get their dash phase within one dash cycle; everything else keeps -1
        float lead = -1f;
        float reach = 0.75f;
        if (d.line() && !d.solid()) {
            double into = d.length() * (1.0 - d.dashMid()) - d.offsetAlong();
            // A positive remainder of into by length: length 3 with into = -1 gives -1 - 3 × (-1)
            // = 2, keeping lead within [0, length).
            lead = (float) (into - d.length() * Math.floor(into / d.length()));
        }
        RoadMarker.setBrush(held, e.id, uMin, uMax, uCentre, lead, reach);
        RoadMarker.setPainting(held, true);
        // The server receives exactly the values stored locally, so both sides share the same
        // brush.
        VetturaNetwork.toServer(new RoadPackets.Marker(e.id, uMin, uMax, uCentre, lead, reach));
    }

    /** Draw one marking's icon inside the given square, keeping the marking's proportions. */
    private static void icon(GuiGraphics g, RoadMarkings.Def def, TextureAtlasSprite sprite,
                             float x, float y, float size) {
        float w = size, h = size;
        // Lines fill the whole square; other markings fit by their shorter scale: width 1 and
        // length 2 in 30 pixels give 15 × 30, centred with a 7.5 offset.
        if (!def.line()) {
            float s = (float) Math.min(size / def.width(), size / def.length());
            w = (float) (def.width() * s);
            h = (float) (def.length() * s);
        }
        float dx = x + (size - w) / 2, dy = y + (size - h) / 2;
        if (def.shapes() == null) {
            // Rounded to whole pixels and at least 2 pixels on each side, so very thin markings
            // still show.
            g.blit(Math.round(dx), Math.round(dy), 0, Math.max(2, Math.round(w)), Math.max(2, Math.round(h)), sprite);
            return;
        }
        // polygon markings: draw each shape as a triangle fan, its coordinates used both as position and UV
        g.flush(); // commit pending GUI geometry before switching the shader and texture
        RenderSystem.setShaderTexture(0, sprite.atlasLocation());
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        // Fan winding may run either way, so culling is off while drawing and switched back on
        // afterwards.
        RenderSystem.disableCull();
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_TEX);
        for (double[] sh : def.shapes())
            for (int i = 1; i + 1 < sh.length / 2; i++)
                for (int vi : new int[]{0, i, i + 1}) {
                    float u = (float) sh[vi * 2], v = (float) sh[vi * 2 + 1];
                    // Shape coordinates run in the 0–1 square, scaled to the fitted box for
                    // position and mapped into the sprite's atlas region for texture.
                    b.addVertex(m, dx + u * w, dy + v * h, 0).setUv(sprite.getU(u), sprite.getV(v));
                }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableCull();
    }

    private void click() {
        if (minecraft != null)
            minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        // Half-open bounds, so a point on the edge shared by two adjacent cells matches only one
        // of them.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

}
