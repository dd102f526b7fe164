/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.screens.Screen: a GUI screen with its title,
   size, Minecraft and Font, a list of child widgets and renderables, focus/drag tracking, and mouse
   and key dispatch to the children. init(Minecraft, w, h) fills the fields, runs init() and posts
   NeoForge's ScreenEvent.Init.Pre/Post; Escape and onClose close it; hasShiftDown reads the raw
   shift keys. Backgrounds draw nothing. */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    private final List<GuiEventListener> children = new ArrayList<>();
    public final List<Renderable> renderables = new ArrayList<>();
    @Nullable
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    @Nullable
    private GuiEventListener focused;
    private boolean isDragging;
    private boolean focusedFlag;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        setFocused(null);
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(this, children, this::addEventWidget,
                this::removeWidget)).isCanceled()) {
            init();
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::addEventWidget, this::removeWidget));
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.add(r);
        children.add(listener);
    }

    protected void init() {
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable r) renderables.remove(r);
        children.remove(listener);
        if (focused == listener) focused = null;
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        for (Renderable r : List.copyOf(renderables)) r.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    protected void renderMenuBackground(GuiGraphics guiGraphics) {
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        if (minecraft != null) minecraft.setScreen(null);
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public static boolean hasShiftDown() {
        Minecraft mc = Minecraft.getInstance();
        long window = mc == null ? 0L : mc.getWindow().getWindow();
        return InputConstants.isKeyDown(window, InputConstants.KEY_LSHIFT)
                || InputConstants.isKeyDown(window, InputConstants.KEY_RSHIFT);
    }

    @Nullable
    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(@Nullable GuiEventListener listener) {
        if (focused == listener) return;
        if (focused != null) focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        focused = listener;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean isDragging() {
        return isDragging;
    }

    public void setDragging(boolean dragging) {
        this.isDragging = dragging;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focusedFlag = focused;
    }

    @Override
    public boolean isFocused() {
        return focusedFlag;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && isDragging) {
            setDragging(false);
            if (focused != null) return focused.mouseReleased(mouseX, mouseY, button);
        }
        // This stub offers the event to every child under the mouse until one accepts it, and
        // mouseScrolled does the same. Minecraft offers it only to the first child under the
        // mouse.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseReleased(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && isDragging && button == 0
                && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // In this stub the key goes only to the focused child. Minecraft's Screen also moves focus
        // between widgets with Tab and the arrow keys when nothing handles the key.
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return focused != null && focused.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return true;
    }
}
