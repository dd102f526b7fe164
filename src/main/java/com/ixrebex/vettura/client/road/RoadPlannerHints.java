/*
 * Builds and draws the on-screen control hints for the road planner tool, plus a cost grid for the
 * previewed road run. A GUI layer registered at mod setup runs OVERLAY, which hands DRAW to
 * HudLayout for the ROAD_KEYS element. Each frame DRAW reads shared client state from RoadEdit,
 * RoadTemplateCapture, RoadMarker and RoadPlannerPreview, picks one mode, fills a fresh row list
 * and passes it to the single shared KeyHintPanel. It then calls cost, which lays out the
 * preview's item counts against what the player carries.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.Vettura;
import com.ixrebex.vettura.client.ui.HudLayer;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.client.ui.KeyHint;
import com.ixrebex.vettura.client.ui.KeyHintPanel;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.VetturaFonts;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadBuilder;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadTemplate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

import org.jetbrains.annotations.Nullable;

/**
 * The road planner's control hints, drawn in the shared key-hint panel
 * ({@link KeyHintPanel}) while the planner is held, showing whichever mode the
 * tool is in (sculpting, capturing, painting, placing), with the previewed
 * run cost drawn just below the panel. The row set follows the mode and the
 * current target ({@link RoadPlannerInput}); the keys are read from the key
 * mappings.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class RoadPlannerHints {
    /**
     * Holds only static state and handlers and is never instantiated.
     */
    private RoadPlannerHints() {}

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        // The layer is stacked above the vanilla effects layer and comes from OVERLAY, so drawing
        // always goes through HudLayout rather than straight to DRAW.
        event.registerAbove(VanillaGuiLayers.EFFECTS, Vettura.id("road_planner_keys"), OVERLAY.layer());
    }

    /**
     * Every key passed here is a suffix under hud.vettura.road, so t("undo") resolves
     * hud.vettura.road.undo.
     */
    private static Component t(String key) {
        return Component.translatable("hud.vettura.road." + key);
    }

    /**
     * One panel instance is reused across frames, so whatever it keeps between render calls
     * persists; DRAW only supplies a new row list each time.
     */
    private static final KeyHintPanel PANEL = new KeyHintPanel();

    /**
     * DRAW is named through the class because it is declared below; the lambda body reads it only
     * when the layer runs, after class initialisation has set it.
     */
    static final HudLayer OVERLAY = (gui, g, tick, w, h) ->
            HudLayout.draw(HudLayout.Element.ROAD_KEYS, RoadPlannerHints.DRAW, gui, g, tick, w, h);

    /**
     * The branches are tried in a fixed order: point editing, then template capture, then marker
     * painting, then plain planning. Only one mode's rows show even when several of those states
     * are set.
     */
    private static final HudLayer DRAW = (gui, g, tick, w, h) -> {
        Minecraft mc = Minecraft.getInstance();
        // A hidden GUI or another item in hand leaves held false, which yields no rows and a null
        // cost, yet PANEL.render is still called with that flag.
        boolean held = mc.player != null && !mc.options.hideGui
                && mc.player.getMainHandItem().is(VetturaItems.ROAD_PLANNER.get());
        List<KeyHintPanel.Row> rows = new ArrayList<>();
        if (held && RoadEdit.active()) {
            KeyHint alt = KeyHint.of(RoadPlannerInput.MODIFIER);
            KeyHint use = KeyHint.of(mc.options.keyUse);
            KeyHint attack = KeyHint.of(mc.options.keyAttack);
            // grabbed and hovered use negative values for nothing. While something is grabbed, use
            // drops it and attack cancels the drag.
            if (RoadEdit.grabbed >= 0) {
                rows.add(new KeyHintPanel.Row(use, t("edit_drop")));
                rows.add(new KeyHintPanel.Row(attack, t("edit_drop_cancel")));
                // The snap row carries no keys and applies only to the IN and OUT parts, not to
                // points or the UP height part.
                if (RoadEdit.grabPart == RoadEdit.Part.IN || RoadEdit.grabPart == RoadEdit.Part.OUT)
                    rows.add(new KeyHintPanel.Row(null, null, t("edit_snap")));
            } else if (RoadEdit.hovered >= 0) {
                boolean node = RoadEdit.hoverPart == RoadEdit.Part.POINT;
                rows.add(new KeyHintPanel.Row(use, t(node ? "edit_grab_point"
                        : RoadEdit.hoverPart == RoadEdit.Part.UP ? "edit_grab_height" : "edit_grab_handle")));
                rows.add(new KeyHintPanel.Row(alt, KeyHint.MOUSE_SCROLL, t("edit_rotate")));
                // Middle-click removal is offered only on a point, and only when
                // RoadEdit.removable accepts that index.
                if (node && RoadEdit.removable(RoadEdit.hovered))
                    rows.add(new KeyHintPanel.Row(KeyHint.MOUSE_MIDDLE, t("edit_remove_point")));
            } else {
                rows.add(new KeyHintPanel.Row(use, t("edit_confirm_look")));
                rows.add(new KeyHintPanel.Row(KeyHint.MOUSE_MIDDLE, t("edit_add_point")));
            }
            rows.add(new KeyHintPanel.Row(KeyHint.of(RoadEdit.CONFIRM), t("edit_confirm")));
            // Exit is left out while dragging because attack then cancels the drop instead.
            if (RoadEdit.grabbed < 0)
                rows.add(new KeyHintPanel.Row(attack, t("edit_exit")));
        } else if (held && RoadTemplateCapture.active) {
            KeyHint use = KeyHint.of(mc.options.keyUse);
            KeyHint attack = KeyHint.of(mc.options.keyAttack);
            // Capture runs in stages. With no box yet the player picks corners, and a null first
            // asks for corner one. A grabbed box part can then be dropped; otherwise the box can
            // be grabbed, turned or taken.
            if (RoadTemplateCapture.box == null) {
                rows.add(new KeyHintPanel.Row(use, t(RoadTemplateCapture.first == null ? "corner1" : "corner2")));
                rows.add(new KeyHintPanel.Row(attack, t("capture_cancel")));
            } else if (RoadTemplateCapture.grabbed >= 0) {
                rows.add(new KeyHintPanel.Row(use, t("box_drop")));
                rows.add(new KeyHintPanel.Row(attack, t("box_drop_cancel")));
            } else {
                rows.add(new KeyHintPanel.Row(use, t(RoadTemplateCapture.hovered >= 0 ? "box_grab" : "box_take")));
                rows.add(new KeyHintPanel.Row(KeyHint.MOUSE_MIDDLE, t("box_turn")));
                rows.add(new KeyHintPanel.Row(KeyHint.of(RoadEdit.CONFIRM), t("box_take_key")));
                rows.add(new KeyHintPanel.Row(attack, t("capture_cancel")));
            }
        } else if (held && RoadMarker.painting(mc.player.getMainHandItem())) {
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse),
                    Component.translatable("hud.vettura.road.paint", RoadMarkerScreen.name(
                            RoadMarker.brush(mc.player.getMainHandItem()).id()))));
            rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyAttack), t("erase")));
            rows.add(new KeyHintPanel.Row(KeyHint.of(RoadTemplateCapture.KEY), t("markings")));
        } else if (held) {
            KeyHint modifier = KeyHint.of(RoadPlannerInput.MODIFIER);
            // The target decides the use-key row. Target types not matched below, including null,
            // add no use row.
            RoadPlannerItem.Target now = RoadPlannerPreview.current;
            rows.add(new KeyHintPanel.Row(KeyHint.of(RoadPlannerInput.SNAP),
                    t(RoadPlannerItem.snap(mc.player.getMainHandItem()) ? "snap_on" : "snap_off")));
            if (now instanceof RoadPlannerItem.Slope) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("slope")));
                rows.add(new KeyHintPanel.Row(modifier, KeyHint.MOUSE_SCROLL, t("run")));
            } else if (now instanceof RoadPlannerItem.Bend) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("bend_edit")));
            } else if (now instanceof RoadPlannerItem.Start) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("pick_start")));
            } else if (now instanceof RoadPlannerItem.NeedBlock) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse), t("need_block")));
            } else if (now instanceof RoadPlannerItem.Widen widen) {
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyUse),
                        Component.translatable("hud.vettura.road.widen", widen.width(),
                                t(widen.side() > 0 ? "side_left" : widen.side() < 0 ? "side_right" : "side_both"))));
            }
            if (now instanceof RoadPlannerItem.Bend c && c.freeTo())
                rows.add(new KeyHintPanel.Row(modifier, t("lock_way")));
            // Scrolling widens the existing road only when no start is stored and the preview
            // chain is non-empty. Otherwise the plain width row appears if widthApplies accepts
            // the item and target. Slopes get neither, since their scroll row adjusts the run.
            boolean onRoad = !(now instanceof RoadPlannerItem.Slope)
                    && RoadPlannerItem.start(mc.player.getMainHandItem()) == null
                    && !RoadPlannerPreview.chain.isEmpty();
            if (onRoad)
                rows.add(new KeyHintPanel.Row(modifier, KeyHint.MOUSE_SCROLL, t("widen_width")));
            else if (!(now instanceof RoadPlannerItem.Slope)
                    && RoadPlannerInput.widthApplies(mc.player.getMainHandItem(), now))
                rows.add(new KeyHintPanel.Row(modifier, KeyHint.MOUSE_SCROLL, t("width")));
            // Attack cancels a stored start first. Only with no start and a previewed piece does
            // it remove that piece, and the rebuild row needs the same condition.
            if (RoadPlannerItem.start(mc.player.getMainHandItem()) != null)
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyAttack), t("cancel")));
            else if (RoadPlannerPreview.piece)
                rows.add(new KeyHintPanel.Row(KeyHint.of(mc.options.keyAttack), t("remove")));
            if (RoadPlannerItem.start(mc.player.getMainHandItem()) == null && RoadPlannerPreview.piece)
                rows.add(new KeyHintPanel.Row(modifier, KeyHint.of(mc.options.keyUse), t("rebuild")));
            rows.add(new KeyHintPanel.Row(modifier, KeyHint.of(mc.options.keyAttack), t("undo")));
            // The templates row names the template stored on the item when there is one.
            RoadTemplate used = RoadPlannerItem.template(mc.player.getMainHandItem());
            rows.add(new KeyHintPanel.Row(KeyHint.of(RoadTemplateCapture.KEY), used != null
                    ? Component.translatable("hud.vettura.road.templates_using", used.name)
                    : t("templates")));
        }
        PANEL.render(g, w, rows, held);

        // Passing null when not held makes cost return at once.
        cost(g, mc, w, held ? RoadPlannerPreview.shownCost : null);
    };

    // The previewed run cost, right-aligned just below the panel, as a grid of
    // items over their counts, up to eight per row and filled from the right;
    // counts the player is short of show as have/need in red.
    private static final float COST_SCALE = 0.75f;
    /**
     * Sizes are in unscaled units. The whole cost grid is shrunk by COST_SCALE afterwards, so
     * MARGIN 8 ends up 6 pixels from the screen edge.
     */
    private static final float MARGIN = 8;
    private static final float PAD = 4;
    private static final float CELL = 20;
    private static final float PER_ROW = 8;
    private static final Font.DisplayMode NORMAL = Font.DisplayMode.NORMAL;

    private static void cost(GuiGraphics g, Minecraft mc, int sw,
            @Nullable Map<Item, Integer> needed) {
        if (needed == null || needed.isEmpty() || mc.player == null) return;
        Font font = VetturaFonts.font();
        // In creative the player counts as carrying exactly what is needed, so nothing shows as
        // short.
        boolean free = mc.player.getAbilities().instabuild;
        List<Item> items = new ArrayList<>(needed.keySet());
        List<String> texts = new ArrayList<>();
        List<Boolean> shorts = new ArrayList<>();
        float cell = CELL;
        for (Item item : items) {
            int n = needed.get(item);
            int have = free ? n : RoadBuilder.carried(mc.player, item);
            boolean lacking = have < n;
            String text = lacking ? have + "/" + n : String.valueOf(n);
            texts.add(text);
            shorts.add(lacking);
            // cell starts at CELL and grows to the widest label plus 4, so every column shares one
            // width; a label 30 wide makes all cells 34.
            cell = Math.max(cell, font.width(text) + 4);
        }
        int columns = (int) Math.min(PER_ROW, items.size());
        // PER_ROW is a float, so this division is not truncated. Nine items give 1.125, rounded up
        // to 2 lines, while eight give exactly 1.
        int rows = (int) Math.ceil(items.size() / PER_ROW);
        float rowH = 18 + font.lineHeight;
        float w = cell * columns + PAD * 2;
        float h = rowH * rows + PAD * 2 - 1;
        g.pose().pushPose();
        // The origin moves to the screen's right edge, 3 pixels under the panel, before scaling.
        // Negative x values then place the box leftward from that edge.
        g.pose().translate(sw, PANEL.bottom() + 3, 0);
        g.pose().scale(COST_SCALE, COST_SCALE, 1);
        float right = -MARGIN;
        float x = right - w;
        UiShapes.box(g, x, 0, w, h, PAD, 0x101010, 0.62f, 0xe8e4dc, 0.28f, 0, 0);
        for (int i = 0; i < items.size(); i++) {
            // col is the position within a line and row is the line index, so the first eight
            // items share one line.
            int col = i % (int) PER_ROW;
            int row = i / (int) PER_ROW;
            // With cell 20, item 0 sits at -8-4-20 = -32 and item 1 at -52, so each line fills
            // right to left from the box's inner edge.
            float x2 = right - PAD - (col + 1) * cell;
            float y = PAD + row * rowH;
            // Items are 16 wide and centred in the cell. The count is drawn 18 below the item's
            // top, which rowH's 18 plus one text line accounts for.
            g.renderItem(new ItemStack(items.get(i)), Math.round(x2 + (cell - 16) / 2), Math.round(y));
            String line = texts.get(i);
            int tone = shorts.get(i) ? 0xFFFF5555 : 0xFFE8E4DC;
            g.drawString(font, line, Math.round(x2 + (cell - font.width(line)) / 2),
                    Math.round(y + 18), tone, true);
        }
        g.pose().popPose();
    }
}
