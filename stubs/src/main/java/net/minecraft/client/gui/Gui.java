/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: the in-game HUD; keeps the action-bar
   (overlay) message last set and a boss bar overlay with no bosses. */
package net.minecraft.client.gui;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;

public class Gui {
    private final BossHealthOverlay bossOverlay;
    @Nullable
    private Component overlayMessageString;

    public Gui(Minecraft minecraft) {
        this.bossOverlay = new BossHealthOverlay(minecraft);
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
    }

    /** The last action-bar message, or null (test hook). */
    @Nullable
    public Component getOverlayMessage() {
        return overlayMessageString;
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }
}
