/*
 * An immutable record of one tick's controls, with two ready-made no-driver presets, a short
 * constructor for an occupied seat, and a test for whether any control is active.
 */
package com.ixrebex.vettura.vehicle.physics;

/**
 * One tick of the driver's controls.
 *
 * <p>{@code shift} asks for a gear change, {@code transfer} toggles the transfer case,
 * {@code ignition} asks the key to turn, {@code fuel} is whether fuel is on, and {@code driver}
 * is whether someone sits in the driver's seat.
 */
public record VehicleInput(
        float throttle,   // 0..1
        float brake,      // 0..1
        float steer,      // -1..1
        boolean handbrake,
        int shift,
        boolean transfer,
        boolean ignition,
        boolean fuel,
        boolean driver
) {

    /** No driver, handbrake on, everything else off. */
    public static final VehicleInput PARKED = new VehicleInput(0, 0, 0, true, 0, false, false, false, false);

    /** No driver, handbrake on, fuel on. */
    public static final VehicleInput IDLING = new VehicleInput(0, 0, 0, true, 0, false, false, true, false);

    /** A driver at the controls: no shift, no transfer, no ignition request, fuel on. */
    public VehicleInput(float throttle, float brake, float steer, boolean handbrake) {
        // The short form always sets the driver present and fuel on.
        this(throttle, brake, steer, handbrake, 0, false, false, true, true);
    }

    /** No pedal, steering, shift, transfer or ignition request; the handbrake does not count. */
    public boolean idle() {
        // Fuel and the driver flag are ignored along with the handbrake, so both PARKED and IDLING
        // count as idle.
        return throttle == 0 && brake == 0 && steer == 0 && shift == 0 && !transfer && !ignition;
    }
}
