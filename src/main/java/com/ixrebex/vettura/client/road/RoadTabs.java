/*
 * Draws and handles the tab row that sits above the road planner's screens. Each of the three tabs
 * (roads, markings, shapes) takes an equal share of the panel width. draw and click use the same
 * geometry, so a tab's hit area matches its drawn rectangle. Switching tabs flips the held
 * planner's painting flag, both on the stack locally and on the server, then opens the matching
 * screen. open picks the entry screen from that same flag.
 */
package com.ixrebex.vettura.client.road;

import com.ixrebex.vettura.client.ui.UiDraw;
import com.ixrebex.vettura.network.VetturaNetwork;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.road.RoadMarker;
import com.ixrebex.vettura.road.RoadPackets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** The tab row above the planner's screens: roads, markings and shapes,
 *  spanning the panel's width. */
final class RoadTabs {
    /**
     * H is the tab height and OVER the gap between the tabs and the panel's top edge.
     */
    static final float H = 16;
    static final float OVER = 4;
    static final float TOP = 24;

    private RoadTabs() {
    }

    /** Opens the markings screen while the held planner is painting, the templates screen otherwise. */
    static void open(Minecraft mc) {
        boolean painting = mc.player != null
                && RoadMarker.painting(mc.player.getMainHandItem());
        if (painting) {
            RoadMarkerScreen.open();
        } else {
            mc.setScreen(new RoadTemplateScreen());
        }
    }

    private static final String[] NAMES = {"roads", "markings", "shapes"};

    /**
     * The boolean overload maps painting to the markings tab (1) and anything else to the roads
     * tab (0). It never selects shapes.
     */
    static void draw(GuiGraphics g, Font font, float panelX, float panelY,
                     float panelW, boolean painting, int mouseX, int mouseY) {
        draw(g, font, panelX, panelY, panelW, painting ? 1 : 0, mouseX, mouseY);
    }

    static void draw(GuiGraphics g, Font font, float panelX, float panelY, float panelW,
                     int shown, int mouseX, int mouseY) {
        // Three tabs with 6-pixel gaps. On a 300-pixel panel each tab is (300 − 12) / 3 = 96 wide.
        float w = (panelW - 6 * (NAMES.length - 1)) / NAMES.length;
        float y = panelY - H - OVER;
        for (int i = 0; i < NAMES.length; i++) {
            float x = panelX + i * (w + 6);
            boolean on = shown == i;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + H;
            float sink = UiDraw.button(g, x, y, w, H, hover, on, true, 1f);
            UiDraw.centred(g, font, Component.translatable("screen.vettura.road_tabs." + NAMES[i]),
                    x + w / 2f, y + sink + (H - font.lineHeight) / 2f + 1, on ? 14723146 : 15262940, 1f);
        }
    }

    /** @return whether the click landed on a tab. */
    static boolean click(Minecraft mc, float panelX, float panelY, float panelW,
                         boolean painting, double mouseX, double mouseY) {
        return click(mc, panelX, panelY, panelW, painting ? 1 : 0, mouseX, mouseY);
    }

    static boolean click(Minecraft mc, float panelX, float panelY, float panelW,
                         int shown, double mouseX, double mouseY) {
        float w = (panelW - 6 * (NAMES.length - 1)) / NAMES.length;
        float y = panelY - H - OVER;
        // A click outside the tab band returns false at once, so the screen goes on to test its
        // own buttons.
        if (mouseY < y || mouseY >= y + H) return false;
        for (int i = 0; i < NAMES.length; i++) {
            float x = panelX + i * (w + 6);
            if (mouseX < x || mouseX >= x + w) continue;
            // Clicking the tab already shown does nothing but play the click sound.
            if (i != shown && mc.player != null) {
                ItemStack held = mc.player.getMainHandItem();
                // When the main hand is not a road planner, the click is still consumed, but it
                // switches nothing and plays no sound.
                if (!held.is(VetturaItems.ROAD_PLANNER.get())) return true;
                // Only the markings tab means painting. Both roads and shapes clear the flag, so
                // the flag is rewritten only when it changes.
                boolean to = i == 1;
                if (to != RoadMarker.painting(held)) {
                    RoadMarker.setPainting(held, to);
                    VetturaNetwork.toServer(new RoadPackets.Painting(to));
                    // Switching to markings cancels a template capture in progress.
                    if (to) RoadTemplateCapture.cancel();
                    // The preview is asked to refresh because the planner's mode just changed.
                    RoadPlannerPreview.askAgain();
                }
                if (i == 1) {
                    RoadMarkerScreen.open();
                } else {
                    mc.setScreen(i == 0 ? new RoadTemplateScreen() : new RoadShapeScreen());
                }
            }
            mc.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1f));
            return true;
        }
        return false;
    }
}
