/*
 * Gives client-side addons a read of the vehicle they drive and control over which stock HUDs are
 * drawn. playerVehicle resolves the local player through VetturaApi.ridden. readings turns a
 * vehicle facade into one VehicleReadings snapshot: the four gauges come from the
 * PickupTruckEntity at the partial tick, and everything else comes from the facade. The HUD
 * methods map string ids onto HudLayout.Element values. CAB_PROMPTS is one extra id that is routed
 * to the prompt-hiding calls instead, and hudIds, setHudHidden and isHudHidden all accept the same
 * id set.
 */
package com.ixrebex.vettura.api.client;

import com.ixrebex.vettura.api.VetturaApi;
import com.ixrebex.vettura.api.VetturaVehicle;
import com.ixrebex.vettura.client.ui.HudLayout;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;

/**
 * Client-only reads and HUD control for addons.
 *
 * <p>These touch {@code net.minecraft.client.*} and must only be called on the
 * client.
 */
public final class VetturaClientApi {

    private VetturaClientApi() {
    }

    /** The vehicle you're currently driving, or empty. */
    public static Optional<VetturaVehicle> playerVehicle() {
        // With no local player, for example outside a world, the ridden lookup is skipped and the
        // result is empty.
        var mc = Minecraft.getInstance();
        return mc.player == null ? Optional.empty() : VetturaApi.ridden(mc.player);
    }

    /** All the readings stock HUDs use, partial-tick interpolated. */
    public static VehicleReadings readings(VetturaVehicle vehicle, float partialTick) {
        // Readings need a PickupTruckEntity because speed, revs, fuel gauge and coolant are
        // interpolated by that entity's own methods rather than by the facade.
        if (vehicle.entity() instanceof PickupTruckEntity t) {
            return new VehicleReadings(
                    t.speedometer(partialTick),
                    t.tachometer(partialTick),
                    vehicle.gear(),
                    vehicle.engineRunning(),
                    vehicle.electricsOn(),
                    vehicle.electric(),
                    vehicle.fuel(),
                    vehicle.fuelCapacity(),
                    t.fuelGauge(partialTick),
                    t.coolantGauge(partialTick),
                    vehicle.bodyHealth(),
                    vehicle.engineHealth(),
                    vehicle.headlights(),
                    vehicle.highBeam(),
                    vehicle.turnSignal(),
                    vehicle.hazard());
        }
        // Any facade whose entity is not a PickupTruckEntity throws here instead of returning a
        // partial snapshot.
        throw new IllegalArgumentException("not a Vettura vehicle");
    }

    // -------------------------------------------------------------------
    // HUD control
    // -------------------------------------------------------------------

    /**
     * Ids of every HUD an addon can hide (the built-in elements plus
     * {@code "cab_prompts"}).
     */
    public static List<String> hudIds() {
        // A new list is built on every call, in enum order with the cab-prompt id last, so a
        // caller may modify it.
        var ids = new ArrayList<String>();
        for (var e : HudLayout.Element.values())
            ids.add(e.id);
        ids.add(CAB_PROMPTS);
        return ids;
    }

    /**
     * Hide or show one HUD (an {@link HudLayout.Element} id, or
     * {@code "cab_prompts"} for the in-cab keycap hints).
     */
    public static void setHudHidden(String id, boolean hidden) {
        // The pseudo-id is checked before the element ids, and ids are compared exactly, so case
        // matters.
        if (CAB_PROMPTS.equals(id)) {
            HudLayout.apiHidePrompts(hidden);
            return;
        }
        for (var e : HudLayout.Element.values()) {
            if (e.id.equals(id)) {
                HudLayout.apiHide(e, hidden);
                return;
            }
        }
        // Unknown ids throw rather than being ignored, so a misspelt id in an addon surfaces on
        // the first call.
        throw new IllegalArgumentException("Vettura API: no HUD " + id + " (see hudIds())");
    }

    /**
     * Hide or show every HUD (elements + cab prompts).
     */
    public static void setAllHudHidden(boolean hidden) {
        HudLayout.apiHideAll(hidden);
    }

    /** Whether a HUD is hidden by an addon. */
    public static boolean isHudHidden(String id) {
        if (CAB_PROMPTS.equals(id))
            return HudLayout.promptsHidden();
        for (var e : HudLayout.Element.values()) {
            if (e.id.equals(id))
                return HudLayout.apiHidden(e);
        }
        throw new IllegalArgumentException("Vettura API: no HUD " + id + " (see hudIds())");
    }

    /** The pseudo-id {@link #setHudHidden} takes for the cab keycap hints. */
    public static final String CAB_PROMPTS = "cab_prompts";
}
