/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.Input: the local player's movement input
   for this tick (impulses and key flags); the base class keeps whatever was set. */
package net.minecraft.client.player;

public class Input {
    public float leftImpulse;
    public float forwardImpulse;
    public boolean up;
    public boolean down;
    public boolean left;
    public boolean right;
    public boolean jumping;
    public boolean shiftKeyDown;

    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
    }
}
