/*
 * A camera placement with an optional field-of-view claim, and the weighted blend the director
 * uses to lay one shot over the pose beneath it.
 */
package com.ixrebex.vettura.client.camera;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * A camera placement: where it is, which way it faces, and how it is rolled.
 *
 * <p>{@code fov} is what the director carries from the shot that claims it to {@code ViewportEvent.ComputeFov},
 * which does not read the camera. {@code Double.NaN} claims nothing, so a shot never has to give
 * up the field of view another shot beneath it is zooming.
 */
public record CameraPose(Vec3 position, float yaw, float pitch, float roll, double fov) {

    /**
     * No roll, and a NaN field of view that claims nothing.
     */
    public CameraPose(Vec3 position, float yaw, float pitch) {
        this(position, yaw, pitch, 0.0f, Double.NaN);
    }

    /**
     * Blend between two poses by {@code w} — position, angles and roll lerp independently, and
     * the field of view is always the target's.
     */
    public static CameraPose blend(CameraPose from, CameraPose to, float w) {
        // At weight 0 the placement is kept but the target's field of view still passes through.
        // Yaw uses rotLerp, which takes the shorter way around, so 350 to 10 at 0.5 gives 0 rather
        // than 180.
        if (w <= 0.0f) {
            return new CameraPose(from.position, from.yaw, from.pitch, from.roll, to.fov);
        }
        if (w >= 1.0f) {
            return to;
        }
        return new CameraPose(from.position.lerp(to.position, w),
                Mth.rotLerp(w, from.yaw, to.yaw),
                Mth.lerp(w, from.pitch, to.pitch),
                Mth.lerp(w, from.roll, to.roll),
                to.fov);
    }
}
