package com.ixrebex.vettura.api.client;

/**
 * Everything the stock HUD reads, in one immutable snapshot, for an addon that
 * wants to draw its own. The gauge values are partial-tick interpolated.
 */
public record VehicleReadings(
        float speedKmh,
        float rpm,
        int gear,
        boolean engineRunning,
        boolean electricsOn,
        boolean electric,
        int fuel,
        int fuelCapacity,
        float fuelGauge,
        float coolantC,
        float bodyHealth,
        float engineHealth,
        boolean headlights,
        boolean highBeam,
        int turnSignal,
        boolean hazard) {
}
