/* Stand-in for Minecraft 1.21.1's net.minecraft.client.MouseHandler: accumulates mouse movement and
   turns the local player by it (vanilla's sensitivity curve), with no GLFW callbacks. */
package net.minecraft.client;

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
