/*
 * Small animation helpers for the interface: snap puts a GUI coordinate on the device-pixel grid
 * of the current GUI scale, and Ease shapes a 0..1 progress into an eased curve.
 */
package com.ixrebex.vettura.client.ui;

import net.minecraft.client.Minecraft;

/** Pixel snapping and easing for sliding and fading interface pieces. */
public final class UiTween {

    private UiTween() {}

    /** Easing curves over a progress from 0 to 1. */
    public enum Ease {
        /** Cubic ease-out: fast at the start, settling gently at 1. */
        OUT {
            @Override
            public float apply(float t) {
                float k = 1 - clamp(t);
                return 1 - k * k * k;
            }
        };

        /** The eased value of {@code t}; t is clamped to 0..1 first. */
        public abstract float apply(float t);
    }

    /**
     * Rounds a GUI coordinate to the nearest device pixel. At GUI scale 3, 10.2 becomes
     * round(30.6) = 31 device pixels, returned as 31 / 3 ≈ 10.333.
     */
    public static float snap(float gui) {
        // Rounded like DashDraw.scale, so the dash and the rest of the interface share one grid;
        // at least 1 so the division is safe.
        int s = (int) Math.max(1L, Math.round(Minecraft.getInstance().getWindow().getGuiScale()));
        return Math.round(gui * s) / (float) s;
    }

    private static float clamp(float t) {
        return t < 0 ? 0 : t > 1 ? 1 : t;
    }
}
