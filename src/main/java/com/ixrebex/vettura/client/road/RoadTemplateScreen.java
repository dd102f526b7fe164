/*
 * Client screen for the road planner's template library and options. It lists saved templates with
 * a use button and a two-step delete button, starts a capture, clears the active template, and
 * changes the fill, keep and marking options on the planner in the main hand. The panel's height
 * depends on how many rows are shown, so render recomputes x, y and h every frame and mouseClicked
 * reuses the stored values. The layout helpers chain down from y (optionsY, marksY, markRow,
 * listY) and serve both drawing and hit testing. Option changes are written to the held stack,
 * sent to the server as a packet, and followed by RoadPlannerPreview.countAgain. Every handled
 * click goes through click, which runs the action and plays the UI click sound.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiShapes;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadMarkOptions;
import com.ixrebex.vettura.road.RoadPackets;
import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.road.RoadTemplate;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The road-template library: picks the active template, starts a capture and sets the planner's
 * placement and marking options.
 */
public final class RoadTemplateScreen extends Screen {

    private static final String LANG = "screen.vettura.road_templates.";

    private static final float PANEL_W = 300f;
    private static final float PAD = 10f;
    private static final float BUTTON_H = 16f;
    private static final float ROW_H = 24f;
    private static final float SMALL_W = 44f;
    private static final int ROWS = 7;

    /**
     * Snapshot of the library taken at construction. It is re-read only after a delete.
     */
    private List<RoadTemplateLibrary.Entry> entries = RoadTemplateLibrary.list();
    /**
     * Index of the first visible entry. Scrolling and deleting keep it between 0 and size - ROWS.
     */
    private int scroll;
    /**
     * Entry whose delete button is armed, compared by identity. A second click on that button
     * deletes it. A left click that reaches the end of mouseClicked disarms it.
     */
    private @Nullable RoadTemplateLibrary.Entry deleting;

    private float x;
    private float y;
    /**
     * Set by render each frame; mouseClicked and bottomY rely on the value from the last render.
     */
    private float h;

    public RoadTemplateScreen() {
        super(Component.translatable(LANG + "title"));
    }

    private static Component t(String key, Object... args) {
        return Component.translatable(LANG + key, args);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // --- Layout ---

    private float listY() {
        // With lineHeight 9, listY sits 138 below y: optionsY at 60, marksY at 82, markRow(1) at
        // 114, then 16 + 8.
        return markRow(1) + BUTTON_H + 8f;
    }

    private float marksY() {
        return optionsY() + BUTTON_H + 6f;
    }

    private float markRow(int row) {
        // Row 0 starts below the marks label, and each following row adds a button height plus a 4
        // gap.
        return marksY() + this.font.lineHeight + 3f + row * (BUTTON_H + 4f);
    }

    private float optionsY() {
        // Below the title line, the using line, padding, and the capture and off row with a 6 gap.
        return this.y + PAD + this.font.lineHeight * 2 + PAD + BUTTON_H + 6f;
    }

    private float bottomY() {
        // The done button is anchored to the panel's bottom edge.
        return this.y + this.h - PAD - BUTTON_H;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Left empty so the world stays visible behind the form.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, this.width, this.height, UiStyle.argb(0x0a0b0c, 0.35f),
                UiStyle.argb(0x0a0b0c, 0.6f));

        // At least one row is reserved so an empty library still leaves room for the empty
        // message.
        int rows = Math.max(1, Math.min(ROWS, this.entries.size()));
        // listY() - this.y does not depend on y, so using the previous frame's y is harmless here.
        // With 3 entries and lineHeight 9: 138 + 72 + 6 + 16 + 10 = 242.
        this.h = listY() - this.y + rows * ROW_H + 6f + BUTTON_H + PAD;
        this.x = (this.width - PANEL_W) / 2f;
        // Never above 24. A panel taller than the window runs off the bottom rather than the top.
        this.y = Math.max(24f, (this.height - this.h) / 2f);

        RoadTabs.draw(graphics, this.font, this.x, this.y, PANEL_W, false, mouseX, mouseY);
        UiDraw.panel(graphics, this.x, this.y, PANEL_W, this.h, 1f);
        float x = this.x + PAD;
        float w = PANEL_W - PAD * 2;

        UiDraw.text(graphics, this.font, this.title, x, this.y + PAD, 0xE8E4DC, 1f);

        RoadTemplate active = this.minecraft != null && this.minecraft.player != null
                ? RoadPlannerItem.template(this.minecraft.player.getMainHandItem()) : null;
        UiDraw.text(graphics, this.font,
                t("using", active != null ? Component.literal(active.name) : t("none")),
                x, this.y + PAD + this.font.lineHeight + 4, 0xA8A49C, 1f);

        float buttonsY = this.y + PAD + this.font.lineHeight * 2 + PAD;
        float halfW = (w - 6) / 2f;
        button(graphics, x, buttonsY, halfW, t("capture"), true, mouseX, mouseY);
        button(graphics, x + halfW + 6, buttonsY, halfW, t("off"), false, mouseX, mouseY);

        ItemStack plannerStack = this.minecraft != null && this.minecraft.player != null
                ? this.minecraft.player.getMainHandItem() : ItemStack.EMPTY;
        boolean filled = RoadPlannerItem.fill(plannerStack);
        // The keep button's label key and accent both follow the keep flag, while the fill button
        // is accented when fill is off.
        boolean keeps  = RoadPlannerItem.keep(plannerStack);
        button(graphics, x, optionsY(), halfW,
                t(filled ? "fill_on" : "fill_off"), !filled, mouseX, mouseY);
        button(graphics, x + halfW + 6, optionsY(), halfW,
                t(keeps ? "break_off" : "break_on"), keeps, mouseX, mouseY);

        RoadMarkOptions marks = RoadMarkOptions.of(plannerStack);
        UiDraw.text(graphics, this.font, t("marks"), x, marksY(), 0xA8A49C, 1f);
        // The middle option is accented whenever its value is not 0.
        button(graphics, x, markRow(0), halfW,
                t("middle", t("middle_" + RoadMarkOptions.MIDDLE_NAMES[marks.middle()])),
                marks.middle() != 0, mouseX, mouseY);
        button(graphics, x + halfW + 6, markRow(0), halfW,
                t(marks.lanes() ? "lanes_on" : "lanes_off"), marks.lanes(), mouseX, mouseY);
        button(graphics, x, markRow(1), halfW,
                t(marks.edges() ? "edges_on" : "edges_off"), marks.edges(), mouseX, mouseY);
        button(graphics, x + halfW + 6, markRow(1), halfW,
                t("arrows", t("arrows_" + RoadMarkOptions.ARROW_NAMES[marks.arrows()])),
                marks.arrows() != 0, mouseX, mouseY);

        float listY = listY();
        if (this.entries.isEmpty()) {
            // The empty message is wrapped to the list width, and at most two lines are drawn.
            List<FormattedCharSequence> lines = this.font.split(t("empty"), (int) w);
            for (int i = 0; i < lines.size() && i < 2; i++) {
                graphics.drawString(this.font, lines.get(i), (int) x,
                        (int) (listY + 2 + i * (this.font.lineHeight + 1)), UiStyle.argb(0xA8A49C, 1f), false);
            }
        }
        for (int row = 0; row < ROWS && this.scroll + row < this.entries.size(); row++) {
            RoadTemplateLibrary.Entry entry = this.entries.get(this.scroll + row);
            float rowY = listY + row * ROW_H;
            // A row is highlighted when its name, width and length match the held template; height
            // is not compared.
            boolean using = active != null && active.name.equals(entry.template().name)
                    && active.width == entry.template().width
                    && active.length == entry.template().length;

            UiShapes.fill(graphics, x, rowY + ROW_H - 3, w, 1f, 0f, 0xE8E4DC, 0.15f);
            UiDraw.text(graphics, this.font, Component.literal(entry.template().name),
                    x, rowY + 1, using ? 0xE0A84A : 0xE8E4DC, 1f);
            UiDraw.text(graphics, this.font,
                    t("size", entry.template().width, entry.template().length,
                            entry.template().height),
                    x, rowY + this.font.lineHeight + 2, 0xA8A49C, 1f);

            // Places the use and delete buttons right-aligned: 44 + 4 + 44 = 92 pixels, ending at
            // x + w.
            float actionX = x + w - SMALL_W * 2 - 4;
            button(graphics, actionX, rowY + 2, SMALL_W, t("use"), false, mouseX, mouseY);
            button(graphics, actionX + SMALL_W + 4, rowY + 2, SMALL_W,
                    this.deleting == entry ? t("confirm") : t("delete"),
                    this.deleting == entry, mouseX, mouseY);
        }

        // The thumb is drawn only when entries overflow. With 14 entries the thumb is 164 × 7 / 14
        // = 82 tall, and at scroll 7 (the maximum) thumbY = 82.
        if (this.entries.size() > ROWS) {
            float trackH = 164f;
            float thumbH = trackH * ((float) ROWS / this.entries.size());
            float thumbY = (trackH - thumbH)
                    * ((float) this.scroll / (this.entries.size() - ROWS));
            UiShapes.fill(graphics, this.x + PANEL_W - PAD / 2, listY + thumbY, 2, thumbH, 1f, 0xA8A49C,
                    0.6f);
        }

        button(graphics, x, bottomY(), w, t("done"), false, mouseX, mouseY);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void button(GuiGraphics graphics, float bx, float by, float w, Component label,
                        boolean accent, int mouseX, int mouseY) {
        boolean hot = inside(mouseX, mouseY, bx, by, w, BUTTON_H);
        float sink = UiDraw.button(graphics, bx, by, w, BUTTON_H, hot, false, true, 1f);
        float labelW = this.font.width(label);
        // Shrinks labels wider than the button less 6. A 60-wide label on a 44-wide button is
        // scaled by 38 / 60 ≈ 0.63.
        float labelScale = labelW > w - 6 ? (w - 6) / labelW : 1f;
        // Push and pop keep the translate and scale from leaking into later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(bx + w / 2f,
                by + sink + (BUTTON_H - this.font.lineHeight * labelScale) / 2f + labelScale, 0);
        graphics.pose().scale(labelScale, labelScale, 1f);
        UiDraw.centred(graphics, this.font, label, 0, 0, accent ? 0xE0A84A : 0xE8E4DC, 1f);
        graphics.pose().popPose();
    }

    // --- Input ---

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        float x = this.x + PAD;
        float w = PANEL_W - PAD * 2;
        float buttonsY = this.y + PAD + this.font.lineHeight * 2 + PAD;
        float halfW = (w - 6) / 2f;

        // Tabs are tested first, so a click on a tab never reaches the controls below.
        if (button == 0 && this.minecraft != null
                && RoadTabs.click(this.minecraft, this.x, this.y, PANEL_W, false, mouseX, mouseY)) {
            return true;
        }

        // Right click steps the cyclic mark options backwards.
        if (button == 0 || button == 1) {
            // Cells map as 0 middle, 1 lanes, 2 edges, 3 arrows, matching render. The direction
            // matters only for middle and arrows, since lanes and edges just toggle.
            int direction = button == 0 ? 1 : -1;
            for (int cell = 0; cell < 4; cell++) {
                float col = cell % 2;
                // Integer division runs before the float conversion, so cells 2 and 3 land on row
                // 1.
                float cellRow = cell / 2;
                if (inside(mouseX, mouseY, x + col * (halfW + 6), markRow((int) cellRow), halfW,
                        BUTTON_H)) {
                    int which = cell;
                    return click(() -> marks(which, direction));
                }
            }
        }

        // Right clicks outside the mark cells go straight to super and leave any armed delete in
        // place.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }

        if (inside(mouseX, mouseY, x, buttonsY, halfW, BUTTON_H)) {
            return click(() -> {
                RoadTemplateCapture.start();
                this.onClose();
                if (this.minecraft != null) {
                    this.minecraft.gui.setOverlayMessage(
                            Component.translatable("message.vettura.road.template_capture"), false);
                }
            });
        }
        if (inside(mouseX, mouseY, x + halfW + 6, buttonsY, halfW, BUTTON_H)) {
            return click(() -> {
                // Passing null clears the active template.
                RoadTemplateLibrary.use(null);
                this.onClose();
            });
        }
        if (inside(mouseX, mouseY, x, optionsY(), halfW, BUTTON_H)) {
            return click(() -> options(true));
        }
        if (inside(mouseX, mouseY, x + halfW + 6, optionsY(), halfW, BUTTON_H)) {
            return click(() -> options(false));
        }

        float listY = listY();
        for (int row = 0; row < ROWS && this.scroll + row < this.entries.size(); row++) {
            RoadTemplateLibrary.Entry entry = this.entries.get(this.scroll + row);
            float rowY = listY + row * ROW_H;
            float actionX = x + w - SMALL_W * 2 - 4;
            if (inside(mouseX, mouseY, actionX, rowY + 2, SMALL_W, BUTTON_H)) {
                return click(() -> {
                    // The screen closes only when use reports success.
                    if (RoadTemplateLibrary.use(entry.template())) {
                        this.onClose();
                    }
                });
            }
            if (inside(mouseX, mouseY, actionX + SMALL_W + 4, rowY + 2, SMALL_W, BUTTON_H)) {
                return click(() -> {
                    if (this.deleting == entry) {
                        RoadTemplateLibrary.delete(entry);
                        this.deleting = null;
                        this.entries = RoadTemplateLibrary.list();
                        // Keeps scroll in range after the list shrinks. For example, 8 entries at
                        // scroll 1 become 7 after a delete, so scroll becomes min(1, 0) = 0.
                        this.scroll = Math.max(0, Math.min(this.scroll, this.entries.size() - ROWS));
                    } else {
                        this.deleting = entry;
                    }
                });
            }
        }

        if (inside(mouseX, mouseY, x, bottomY(), w, BUTTON_H)) {
            return click(this::onClose);
        }

        // A left click on nothing disarms a pending delete.
        this.deleting = null;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        if (this.entries.size() > ROWS) {
            // A positive wheel delta moves the list up one row per event, clamped to 0..size -
            // ROWS. The method returns true even when nothing scrolls.
            this.scroll = Math.max(0, Math.min(this.entries.size() - ROWS,
                    this.scroll - (int) Math.signum(delta)));
        }
        return true;
    }

    private void options(boolean fill) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        ItemStack stack = this.minecraft.player.getMainHandItem();
        // Acts only when the main hand holds the road planner.
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) {
            return;
        }
        // Each button flips only its own option.
        boolean newFill = RoadPlannerItem.fill(stack) ^ fill;
        // With fill true, newFill = !fill and keep is unchanged. With fill false, fill is
        // unchanged and newKeep = !keep.
        boolean newKeep = RoadPlannerItem.keep(stack) ^ !fill;
        RoadPlannerItem.setOptions(stack, newFill, newKeep);
        VetturaNetwork.toServer(new RoadPackets.Options(newFill, newKeep));
        RoadPlannerPreview.countAgain();
    }

    /** Changes one road-marking option, keeping the others as they are. */
    private void marks(int which, int direction) {
        if (this.minecraft == null || this.minecraft.player == null) {
            return;
        }
        ItemStack stack = this.minecraft.player.getMainHandItem();
        if (!stack.is(VetturaItems.ROAD_PLANNER.get())) {
            return;
        }
        RoadMarkOptions marks = RoadMarkOptions.of(stack);
        // Middle and arrows get the direction added with no bounds applied in this method.
        marks = switch (which) {
            case 0 -> new RoadMarkOptions(marks.middle() + direction, marks.lanes(), marks.edges(),
                    marks.arrows());
            case 1 -> new RoadMarkOptions(marks.middle(), !marks.lanes(), marks.edges(),
                    marks.arrows());
            case 2 -> new RoadMarkOptions(marks.middle(), marks.lanes(), !marks.edges(),
                    marks.arrows());
            default -> new RoadMarkOptions(marks.middle(), marks.lanes(), marks.edges(),
                    marks.arrows() + direction);
        };
        // The stack is updated locally before the packet, so the screen and preview read the new
        // options straight away.
        marks.save(stack);
        VetturaNetwork.toServer(new RoadPackets.Marks(marks.middle(), marks.lanes(), marks.edges(),
                marks.arrows()));
        RoadPlannerPreview.countAgain();
    }

    /**
     * Always returns true, so callers can return its result as the click being handled.
     */
    private boolean click(Runnable action) {
        action.run();
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
        return true;
    }

    private static boolean inside(double mx, double my, float x, float y, float w, float h) {
        // Half-open bounds, so a point on the right or bottom edge is outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
