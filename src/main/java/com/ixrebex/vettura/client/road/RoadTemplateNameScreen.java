/*
 * Shows a captured road template's size, lets the player step its length between 1 and 64 with
 * minus and plus buttons, and saves it under a typed name. Each length step asks the slice to take
 * a fresh template at the new length from the client level. On success the screen keeps the new
 * template and length; on failure it keeps the old ones and shows the returned problem text. init
 * sets x and y, and render and mouseClicked both derive every row position from them through
 * lengthY, nameY and buttonsY. Saving stores the template in the library, tries to make it active,
 * closes the screen and reports the outcome as an overlay message.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.client.ui.UiStyle;
import com.ixrebex.vettura.road.RoadTemplate;
import com.ixrebex.vettura.road.RoadTemplateSlice;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Names a captured road template, and lets its length be corrected first.
 */
public final class RoadTemplateNameScreen extends Screen {

    private static final String LANG = "screen.vettura.road_templates.";

    private static final float PANEL_W = 240f;
    private static final float PAD = 10f;
    private static final float BUTTON_H = 16f;
    private static final float STEP_W = 18f;

    private final RoadTemplateSlice slice;
    /**
     * The period reported at capture. Its length is the baseline the status line compares against,
     * and its found and picked flags choose the status text while the length is unchanged.
     */
    private final RoadTemplateSlice.Period found;
    private RoadTemplate template;
    /**
     * The length the current template was taken at. It starts at found.length() and changes only
     * when a take succeeds.
     */
    private int length;
    /**
     * Null unless the last length step failed. It is drawn in red in place of the status line and
     * cleared by the next successful step.
     */
    private @Nullable Component problem;
    private EditBox name;
    private float x;
    private float y;

    public RoadTemplateNameScreen(RoadTemplateSlice slice, RoadTemplateSlice.Period found,
                                  RoadTemplate template) {
        super(Component.translatable(LANG + "name_title"));
        this.slice = slice;
        this.found = found;
        this.template = template;
        this.length = found.length();
    }

    /**
     * Sits below the title and size lines, each lineHeight + 4 tall. With y = 100 and lineHeight
     * 9: 100 + 10 + 26 = 136.
     */
    private float lengthY() {
        return y + PAD + (this.font.lineHeight + 4) * 2;
    }

    private float nameY() {
        // Below the length row and one status line: 136 + 16 + 9 + 10 = 171 in the same example.
        return lengthY() + BUTTON_H + this.font.lineHeight + PAD;
    }

    private float buttonsY() {
        // Below the 18-pixel name field.
        return nameY() + 18 + PAD;
    }

    @Override
    protected void init() {
        this.x = (this.width - PANEL_W) / 2f;
        // The 130 is used only to centre the panel vertically. The drawn height comes from
        // buttonsY in render and is about 125 when lineHeight is 9.
        this.y = (this.height - 130) / 2f;

        // init runs again when the window is resized, so text typed into the old field is carried
        // into the new one. On the first call the field is still null and the template's name is
        // used.
        String entered = this.name != null ? this.name.getValue() : this.template.name;
        this.name = new EditBox(this.font, (int) (this.x + PAD), (int) nameY(), 220, 18,
                Component.translatable(LANG + "name"));
        this.name.setMaxLength(40);
        this.name.setValue(entered);
        this.addRenderableWidget(this.name);
        this.setInitialFocus(this.name);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Left empty so the world stays visible behind the form.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fillGradient(0, 0, this.width, this.height, UiStyle.argb(0x0a0b0c, 0.35f),
                UiStyle.argb(0x0a0b0c, 0.6f));

        // Spans from y to one padding below the save and cancel row.
        float panelH = buttonsY() + BUTTON_H + PAD - this.y;
        UiDraw.panel(graphics, this.x, this.y, PANEL_W, panelH, 1f);
        UiDraw.text(graphics, this.font, this.title, this.x + PAD, this.y + PAD, 0xE8E4DC, 1f);
        UiDraw.text(graphics, this.font,
                Component.translatable(LANG + "size", this.template.width, this.template.length,
                        this.template.height),
                this.x + PAD, this.y + PAD + this.font.lineHeight + 4, 0xA8A49C, 1f);

        float lengthY = lengthY();
        UiDraw.text(graphics, this.font, Component.translatable(LANG + "length_label"),
                this.x + PAD, lengthY + (BUTTON_H - this.font.lineHeight) / 2f + 1, 0xE8E4DC, 1f);
        // Right-aligns the minus button, a 44-wide value gap and the plus button, so the plus
        // button ends at x + PANEL_W - PAD (x + 150 + 18 + 44 + 18 = x + 230).
        float fieldX = this.x + PANEL_W - PAD - STEP_W * 2 - 44;
        button(graphics, fieldX, lengthY, STEP_W, Component.literal("−"), false, mouseX, mouseY);
        UiDraw.centred(graphics, this.font,
                Component.translatable(LANG + "length_value", this.length),
                fieldX + STEP_W + 22, lengthY + (BUTTON_H - this.font.lineHeight) / 2f + 1, 0xE8E4DC, 1f);
        button(graphics, fieldX + STEP_W + 44, lengthY, STEP_W, Component.literal("+"), false,
                mouseX, mouseY);

        // The status text is chosen in this order: a pending problem, then a length that differs
        // from the found one, then found, then picked, then not found.
        Component status = this.problem != null ? this.problem
                : Component.translatable(this.length != this.found.length()
                        ? LANG + "length_changed"
                        : this.found.found()
                                ? LANG + "length_found"
                                : this.found.picked() ? LANG + "length_picked" : LANG + "length_not_found");
        UiDraw.text(graphics, this.font, status, this.x + PAD, lengthY + BUTTON_H + 3,
                this.problem != null ? 0xFFE06A5A : 0xA8A49C, 1f);

        float buttonW = (PANEL_W - PAD * 2 - 6) / 2f;
        button(graphics, this.x + PAD, buttonsY(), buttonW,
                Component.translatable(LANG + "save"), true, mouseX, mouseY);
        button(graphics, this.x + PAD + buttonW + 6, buttonsY(), buttonW,
                Component.translatable(LANG + "cancel"), false, mouseX, mouseY);

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void button(GuiGraphics graphics, float bx, float by, float w, Component label,
                        boolean accent, int mouseX, int mouseY) {
        boolean hot = mouseX >= bx && mouseX < bx + w && mouseY >= by && mouseY < by + BUTTON_H;
        // The offset UiDraw.button returns is added to the label's y.
        float sink = UiDraw.button(graphics, bx, by, w, BUTTON_H, hot, false, true, 1f);
        UiDraw.centred(graphics, this.font, label, bx + w / 2f,
                by + sink + (BUTTON_H - this.font.lineHeight) / 2f + 1, accent ? 0xE0A84A : 0xE8E4DC, 1f);
    }

    private void length(int next) {
        // Clamps to 1..64. Pressing minus at length 1 gives 0, which clamps back to 1, matches the
        // current length and returns without a take.
        next = Math.max(1, Math.min(64, next));
        if (next == this.length || this.minecraft == null || this.minecraft.level == null) {
            return;
        }
        RoadTemplate.Taken took = this.slice.take(this.minecraft.level, next, this.template.name);
        // A null template means the take failed, so the length and template keep their previous
        // values.
        if (took.template() == null) {
            this.problem = Component.translatable(took.problem(), took.args());
            return;
        }
        this.problem = null;
        this.length = next;
        this.template = took.template();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        float lengthY = lengthY();
        // Must match the geometry used in render, or clicks will miss the drawn buttons.
        float fieldX = this.x + PANEL_W - PAD - STEP_W * 2 - 44;
        if (button == 0 && mouseY >= lengthY && mouseY < lengthY + BUTTON_H) {
            if (mouseX >= fieldX && mouseX < fieldX + STEP_W) {
                length(this.length - 1);
                // The click sound plays even when the step is clamped away or rejected.
                click();
                return true;
            }
            if (mouseX >= fieldX + STEP_W + 44 && mouseX < fieldX + STEP_W * 2 + 44) {
                length(this.length + 1);
                click();
                return true;
            }
        }

        float buttonW = (PANEL_W - PAD * 2 - 6) / 2f;
        float buttonsY = buttonsY();
        if (button == 0 && mouseY >= buttonsY && mouseY < buttonsY + BUTTON_H) {
            if (mouseX >= this.x + PAD && mouseX < this.x + PAD + buttonW) {
                save();
                return true;
            }
            if (mouseX >= this.x + PAD + buttonW + 6 && mouseX < this.x + PAD + buttonW * 2 + 6) {
                // Cancel closes the screen without saving anything.
                this.onClose();
                return true;
            }
        }
        // Unhandled clicks fall through so the name field still receives them.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void click() {
        if (this.minecraft != null) {
            this.minecraft.getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Handled before super, so the name field never sees Enter, and Enter saves just as the
        // save button does.
        if (key == 257 || key == 335) { // Enter
            save();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    private void save() {
        String typed = this.name.getValue().trim();
        // A blank or whitespace-only entry keeps the template's current name.
        RoadTemplate saved = this.template.named(typed.isEmpty() ? this.template.name : typed);
        boolean stored = RoadTemplateLibrary.save(saved) != null;
        // Activation is attempted even when storing failed. In that case the not-saved message is
        // shown whatever use returned.
        boolean activated = RoadTemplateLibrary.use(saved);
        this.onClose();
        if (this.minecraft != null) {
            this.minecraft.gui.setOverlayMessage(Component.translatable(
                    stored ? activated
                            ? "message.vettura.road.template_saved"
                            : "message.vettura.road.template_saved_only"
                            : "message.vettura.road.template_not_saved",
                    saved.name), false);
        }
        // Plays after the screen has closed; click checks for a null minecraft itself.
        click();
    }
}
