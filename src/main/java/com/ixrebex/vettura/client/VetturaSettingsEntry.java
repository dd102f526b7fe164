/*
 * Adds an icon button to the pause menu that opens the Vettura settings screen, and also registers
 * that screen as the mod's config screen. Once the pause screen has finished initialising, the
 * handler scans its widgets for buttons labelled by translation keys. It places the icon left of
 * the Mods button, or further left of the Options button if no Mods button exists. The inner
 * button draws a scaled texture instead of its text label.
 */
package com.ixrebex.vettura.client;

import com.ixrebex.vettura.Vettura;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * Adds a small Vettura settings button to the pause menu that opens {@link VetturaSettingsScreen}.
 *
 * <p>The button is placed left of the Mods button, or, when there is none, further left of the
 * options button. Both are found by the translation keys of their labels.
 */
@EventBusSubscriber(modid = "vettura", value = Dist.CLIENT)
public final class VetturaSettingsEntry {
    /**
     * The button is SIZE pixels square, the icon is drawn ICON_SIZE pixels square, and
     * TEXTURE_SIZE is the full width and height of the source texture.
     */
    private static final ResourceLocation ICON = Vettura.id("textures/gui/settings_button.png");
    private static final int SIZE = 20;
    private static final int ICON_SIZE = 16;
    private static final int TEXTURE_SIZE = 64;

    /** Registers the settings screen as the mod's config screen. */
    public static void registerConfigScreen(ModContainer container) {
        // The factory receives the parent screen, so the settings screen is built with the screen
        // it was opened from.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new VetturaSettingsScreen(parent));
    }

    @SubscribeEvent
    public static void pauseMenu(ScreenEvent.Init.Post event) {
        // Init.Post fires for every screen, so every screen other than the pause menu is ignored.
        if (!(event.getScreen() instanceof PauseScreen pause)) return;
        // Prefer the spot left of the Mods button; fall back to left of the options button.
        Button options = null;
        // The scan returns at the first Mods button, and it keeps the last Options button it sees
        // in case no Mods button turns up.
        for (GuiEventListener widget : event.getListenersList()) {
            if (!(widget instanceof Button button)) continue;
            if (!(button.getMessage().getContents() instanceof TranslatableContents key)) continue;
            if (key.getKey().equals("fml.menu.mods")) {
                // With a Mods button at x=100, the icon goes to 100-20-4 = 76, leaving a 4-pixel
                // gap.
                event.addListener(new IconButton(button.getX() - SIZE - 4, button.getY(), pause));
                return;
            }
            if (key.getKey().equals("menu.options")) options = button;
        }
        // With Options at x=100, the icon goes to 100-40-8 = 52, which is two button widths plus
        // an 8-pixel gap further left. If neither button is found, nothing is added.
        if (options != null) event.addListener(new IconButton(options.getX() - SIZE * 2 - 8, options.getY(), pause));
    }

    private static final class IconButton extends Button {
        IconButton(int x, int y, Screen parent) {
            // The translated title is never drawn as text, but it still serves as the narration
            // and tooltip text.
            super(x, y, SIZE, SIZE, Component.translatable("screen.vettura.settings.title"),
                    button -> Minecraft.getInstance().setScreen(new VetturaSettingsScreen(parent)), DEFAULT_NARRATION);
            setTooltip(Tooltip.create(getMessage()));
        }

        /** Draws the centred icon in place of the label. */
        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            // setFilter(true, false) turns on linear filtering without mipmaps, so the 64-pixel
            // texture shrinks smoothly to 16 pixels.
            Minecraft.getInstance().getTextureManager().getTexture(ICON).setFilter(true, false);
            // (20-16)/2 = 2 pixels of padding on each side, which centres the icon in the button.
            int inset = (SIZE - ICON_SIZE) / 2;
            // The whole 64x64 texture, starting at u=0 and v=0, is scaled into the 16x16 target
            // area.
            graphics.blit(ICON, getX() + inset, getY() + inset, ICON_SIZE, ICON_SIZE,
                    0.0F, 0.0F, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE);
        }
    }

    /**
     * The private constructor prevents instantiation, because only static members are used.
     */
    private VetturaSettingsEntry() {
    }
}
