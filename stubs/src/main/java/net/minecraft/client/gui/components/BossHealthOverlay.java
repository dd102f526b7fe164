/* Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.BossHealthOverlay: the boss bar
   list, always empty here, so no boss asks for world fog. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;

public class BossHealthOverlay {
    public BossHealthOverlay(Minecraft minecraft) {
    }

    public boolean shouldCreateWorldFog() {
        return false;
    }
}
