/* Stand-in for Minecraft 1.21.1's net.minecraft.client.player.KeyboardInput: reads the movement key
   mappings each tick into the Input flags and impulses (slowed while sneaking). */
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends Input {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    private static float impulse(boolean positive, boolean negative) {
        return positive == negative ? 0.0F : (positive ? 1.0F : -1.0F);
    }

    @Override
    public void tick(boolean isSneaking, float sneakingSpeedMultiplier) {
        up = options.keyUp.isDown();
        down = options.keyDown.isDown();
        left = options.keyLeft.isDown();
        right = options.keyRight.isDown();
        forwardImpulse = impulse(up, down);
        leftImpulse = impulse(left, right);
        jumping = options.keyJump.isDown();
        shiftKeyDown = options.keyShift.isDown();
        if (isSneaking) {
            leftImpulse *= sneakingSpeedMultiplier;
            forwardImpulse *= sneakingSpeedMultiplier;
        }
    }
}
