/*
 * The glass of one vehicle layout as the rain water sees it: the panes, the windshield's middle
 * and the wiper blade angles. VehicleLayout holds no panes of its own, so only the built-in T15
 * layout has glass, TruckGlass's four panes with WindshieldGlass's wipers; every other layout has
 * none. The wiper sweeps come from the layout, as the drawn wipers take them. One instance is kept
 * per layout, so WindshieldRenderer can tell a changed body by identity.
 */
package com.ixrebex.vettura.client.rain;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleLayout;
import com.ixrebex.vettura.vehicle.WiperSystem;

import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The glass layout of one vehicle type: its panes, where its windshield is and how far its wiper
 * blades have turned.
 */
final class VehicleGlass {
    /**
     * One entry per layout seen, NONE for a layout without glass. Weak keys let layouts of a
     * reloaded vehicle pack go; the map is locked for every access.
     */
    private static final Map<VehicleLayout, VehicleGlass> BY_LAYOUT = new WeakHashMap<>();
    private static final VehicleGlass NONE = new VehicleGlass(new TruckGlass.Pane[0], 0, 0);

    final TruckGlass.Pane[] panes;
    /** The pane that carries the wipers, or null; blades are in its wiper order. */
    @Nullable
    private final TruckGlass.Pane wiped;
    /** Full sweep of the left and right blade, in degrees. */
    private final double sweepL;
    private final double sweepR;

    private VehicleGlass(TruckGlass.Pane[] panes, double sweepL, double sweepR) {
        this.panes = panes;
        TruckGlass.Pane w = null;
        for (TruckGlass.Pane p : panes) {
            if (p.wipers.length > 0) {
                w = p;
                break;
            }
        }
        this.wiped = w;
        this.sweepL = sweepL;
        this.sweepR = sweepR;
    }

    /** The glass of the truck's layout, or null when it has none. */
    static @Nullable VehicleGlass of(PickupTruckEntity truck) {
        VehicleGlass g = of(truck.layout());
        return g == NONE ? null : g;
    }

    /** The entry for a layout, NONE when it has no glass; built on first use. */
    private static VehicleGlass of(VehicleLayout layout) {
        synchronized (BY_LAYOUT) {
            return BY_LAYOUT.computeIfAbsent(layout, l -> l == VehicleLayout.T15
                    ? new VehicleGlass(TruckGlass.PANES, l.wiperSweepL, l.wiperSweepR) : NONE);
        }
    }

    /**
     * The middle of the pane facing most forward, in model coordinates (x right, y up, -z
     * forward), or null when no pane faces forward.
     */
    @Nullable
    float[] windshieldMiddle() {
        TruckGlass.Pane front = null;
        for (TruckGlass.Pane p : panes) {
            // facingForward is the forward part of the outward normal; side glass gives 0.
            if (p.facingForward() > 0.5 && (front == null || p.facingForward() > front.facingForward())) {
                front = p;
            }
        }
        if (front == null) {
            return null;
        }
        float[] out = new float[3];
        front.model(front.uMid(), front.sMid(), 0, out, 0);
        return out;
    }

    /**
     * Each wiper's turn from rest in degrees, in the wiped pane's wiper order: the stroke share
     * times the layout's sweep, the first wiper being the left one. Empty without wipers.
     */
    double[] blades(WiperSystem wipers) {
        int n = wiped == null ? 0 : wiped.wipers.length;
        double[] out = new double[n];
        double share = wipers.sweep();
        for (int k = 0; k < n; k++) {
            // A third wiper or more has no sweep in the layout and follows its own.
            double sweep = k == 0 ? sweepL : k == 1 ? sweepR : wiped.wipers[k].sweep();
            out[k] = share * sweep;
        }
        return out;
    }
}
