/*
 * The per-frame camera shake: CameraDirector resets it, lets every source in CameraSources.SHAKES
 * add its part, then adds the sum, times shakeScale, to the camera angles.
 */
package com.ixrebex.vettura.client.camera;

import net.minecraft.client.Camera;

/**
 * Shake offsets in degrees, summed from every registered {@link Source} for one frame.
 */
public final class CameraShake {

    /** Degrees added to the camera's pitch, yaw and roll this frame; sources add into them. */
    public double pitch, yaw, roll;

    /**
     * Something that shakes the camera. It adds its offsets to {@code out} rather than setting
     * them, so several sources stack.
     */
    @FunctionalInterface
    public interface Source {
        void shake(Camera camera, float partialTick, CameraShake out);
    }

    /** Back to no shake, before the sources of a new frame add theirs. */
    public void reset() {
        pitch = 0;
        yaw = 0;
        roll = 0;
    }
}
