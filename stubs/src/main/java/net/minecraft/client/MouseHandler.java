/* Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler: accumulates mouse movement and
   turns the local player by it (vanilla's sensitivity curve), with no GLFW callbacks. onScroll is the
   wheel with no screen open: NeoForge's MouseScrollingEvent, and unless cancelled the hotbar slot moves. */
package net.minecraft.client;

import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

public class MouseHandler {
    private final Minecraft minecraft;
    private double accumulatedDX;
    private double accumulatedDY;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Adds cursor movement in pixels (launcher/test hook). */
    public void onMove(double dx, double dy) {
        accumulatedDX += dx;
        accumulatedDY += dy;
    }

    /** A wheel turn (launcher/test hook; GLFW's scroll callback in the game), with no screen open. */
    public void onScroll(double dx, double dy) {
        if (minecraft.screen != null || minecraft.player == null) return;
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(dx, dy, false, false, false, 0, 0)).isCanceled()) {
            return;
        }
        if (dy != 0 && !minecraft.player.isSpectator()) {
            var inventory = minecraft.player.getInventory();
            inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(dy), 9);
        }
    }

    public void handleAccumulatedMovement() {
        turnPlayer(1.0);
    }

    private void turnPlayer(double movementTime) {
        double s = minecraft.options.sensitivity().get() * 0.6 + 0.2;
        double k = s * s * s * 8.0;
        double dx = accumulatedDX * k;
        double dy = accumulatedDY * k * (minecraft.options.invertYMouse().get() ? -1 : 1);
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
        if (minecraft.player != null) {
            minecraft.player.setYRot(minecraft.player.getYRot() + (float) dx * 0.15F);
            minecraft.player.setXRot(Math.max(-90.0F, Math.min(90.0F, minecraft.player.getXRot() + (float) dy * 0.15F)));
        }
    }
}
