/*
 * An immutable body snapshot. It can check its own validity and report the body's speed.
 */
package com.ixrebex.vettura.vehicle.physics;

/**
 * A snapshot of the vehicle body: position, orientation, linear and angular velocity, steering,
 * per-wheel suspension travel and spin rate, sleep state and drivetrain state.
 */
public record VehicleState(
        double x, double y, double z,
        float qx, float qy, float qz, float qw,
        float vx, float vy, float vz,
        float wx, float wy, float wz,
        float steer,
        float[] travel,
        float[] spinRate,
        boolean asleep,
        // What the drivetrain is doing.
        Drivetrain.State drive
) {

    /**
     * Whether the wheel arrays hold 1 to 12 matching entries, the drive state is present and valid,
     * and every number is finite.
     */
    public boolean finite() {
        // The sum is finite only if every term is, so one test covers them all.
        if (travel.length < 1 || travel.length > 12 || spinRate.length != travel.length
                || drive == null || !drive.valid()) return false;
        // The coordinates are doubles, so the floats are widened as they are added and the single
        // test covers every field.
        double s = x + y + z + qx + qy + qz + qw + vx + vy + vz + wx + wy + wz + steer;
        for (int i = 0; i < travel.length; i++) s += travel[i] + spinRate[i];
        return Double.isFinite(s);
    }

    /** Magnitude of the linear velocity. */
    public double speed() {
        // Each component is widened to double before squaring, so the products are not rounded to
        // float.
        return Math.sqrt((double) vx * vx + (double) vy * vy + (double) vz * vz);
    }
}
