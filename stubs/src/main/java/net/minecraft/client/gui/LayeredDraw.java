/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.LayeredDraw: the HUD layer callback type. */
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
