/*
 * Picks a detail level of 0, 1 or 2 for a truck from its distance, scaled by the client config and
 * the entity distance option, with hysteresis on the boundaries. level stores the main pass's
 * result per entity id in LAST, and pick uses that earlier level to move each boundary in its
 * favour. The shadow pass reads LAST but never writes it, so it bases its level on the most recent
 * main pass.
 */
package com.ixrebex.vettura.client.vehicle;

import com.ixrebex.vettura.VetturaClientConfig;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * Distance-based detail levels for trucks: 0 is full detail, 1 and 2 are cheaper
 * levels further away. Distances are scaled by the client config and the entity
 * distance option.
 */
public final class VehicleLod {
    /** Full detail inside this distance (blocks). */
    public static final double NEAR = 24.0;

    /** Lowest detail beyond this distance (blocks). */
    public static final double FAR = 64.0;

    /** Relative margin around each boundary so the level does not flicker. */
    public static final double HYSTERESIS = 0.05;

    private static final double SHADOW_SAME = 8.0;

    /** Last level picked per truck id on the main pass. */
    private static final Map<Integer, Integer> LAST = new HashMap<>();

    private VehicleLod() {}

    /** This truck's level at this squared distance. {@code shadow} asks for the shadow
     *  pass, which is one level cheaper (at least 1, at most 2), except for a damaged
     *  truck or a nearby single-track vehicle, which keep the main pass's last level. */
    public static int level(PickupTruckEntity truck, double distanceSq, boolean shadow) {
        // A forced level ignores distance and is capped at 2.
        if (FORCE >= 0) return Math.min(2, FORCE);
        double k = scale();
        // A scale of zero or less keeps full detail at every distance.
        if (k <= 0) return 0;

        // Distance divided by the scale; 48 blocks at scale 2 gives 24, right at NEAR.
        double d = Math.sqrt(distanceSq) / k;

        int last = LAST.getOrDefault(truck.getId(), 0);
        int level = pick(d, last);

        if (!shadow) {
            // Bounded so the map does not grow with every truck ever seen.
            if (LAST.size() > 1024) LAST.clear();
            LAST.put(truck.getId(), level);
            return level;
        }

        if (truck.damage().crushField() != null) return last;

        // A distanceSq under 64 means closer than 8 blocks.
        if (truck.spec().singleTrack && distanceSq < SHADOW_SAME * SHADOW_SAME) return last;

        // Main level 0 gives shadow 1, and levels 1 and 2 both give shadow 2.
        return Math.max(1, Math.min(2, level + 1));
    }

    /** Forces a level (0/1/2) on every truck through the system property {@code vettura.lod.force}. */
    private static final int FORCE = Integer.getInteger("vettura.lod.force", -1);

    /** The level for a scaled distance, given the truck's previous level. */
    static int pick(double d, int last) {
        // Each boundary moves by HYSTERESIS in favour of the current level.
        final double up = 1.0 + HYSTERESIS;
        final double down = 1.0 - HYSTERESIS;

        // From level 0, level 1 starts at 25.2 and level 2 at 67.2; from level 2, the level drops
        // to 1 below 60.8 and to 0 below 22.8.
        double near = last >= 1 ? NEAR * down : NEAR * up;
        double far = last >= 2 ? FAR * down : FAR * up;

        return d >= far ? 2 : d >= near ? 1 : 0;
    }

    private static double scale() {
        // Until the config is loaded the factor is 1.
        double config = VetturaClientConfig.SPEC.isLoaded()
                ? VetturaClientConfig.LOD_DISTANCE.get() : 1.0;

        // A config at or below zero returns 0, which level() treats as full detail everywhere.
        if (config <= 0) return 0;

        return config * Minecraft.getInstance().options.entityDistanceScaling().get();
    }
}
