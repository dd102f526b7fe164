/*
 * Immutable cone shape passed to Lights.spot, which copies every component into the per-light
 * float array.
 */
package com.ixrebex.vettura.client.light;

import com.ixrebex.vettura.vehicle.HeadlightBeam;

/**
 * Ksztalt stozka swiatla: katy w stopniach, odleglosci w blokach.
 * {@code nearDistance} jest ograniczone do przedzialu od 0.05 do
 * {@code reach * 0.7 * 0.9}.
 */
public record LightCone(double aimDown, double across, double below, double above, double reach,
                        double near, double far, double rightReach,
                        double nearDistance, double back, double belowLoss) {
    public LightCone {
        // Clamp example: reach 10 gives an upper bound of 6.3, so nearDistance 8 becomes 6.3 and 0
        // becomes 0.05; max is applied last, so 0.05 wins when reach is tiny.
        nearDistance = Math.max(0.05, Math.min(nearDistance, reach * 0.7 * 0.9));
    }

    /** Swiatlo prawie dookolne. */
    public static LightCone round(double reach, double near, double far, double nearDistance) {
        return new LightCone(-90.0, 89.5, 89.5, 89.5, reach, near, far, 0, nearDistance, 10000.0, 0);
    }

    /** Stozek z wzoru reflektora. */
    public static LightCone of(HeadlightBeam.Pattern p) {
        // Patterns fix nearDistance at 4, back at 2.5 and belowLoss at 0.4.
        return new LightCone(p.aimDown(), p.across(), p.below(), p.above(),
                p.reach(), p.near(), p.far(), p.rightReach(), 4.0, 2.5, 0.4);
    }
}
