/*
 * Pure functions for a rider autopilot that work from tunable static constants. `allow` gives a
 * target speed, `pedals` turns the gap to that speed into throttle and brake, `look` sets the
 * look-ahead distance, and `steer` turns a lateral offset into a clipped steering command.
 */
package com.ixrebex.vettura.vehicle.physics;

/**
 * Rider autopilot: the speed allowed ahead, throttle and brake to hold it, and steering toward a
 * line seen at a look-ahead distance that grows with speed.
 */
public final class RiderAim {

    private RiderAim() {}

    public static double LOOK = 12.0;       // metres ahead, at standstill
    public static double LOOK_PER = 1.2;    // extra metres ahead per m/s
    public static double LOOK_MOST = 80.0;
    public static double CAP = 0.8;         // largest steer output
    /** Lateral acceleration allowed in a corner, m/s². */
    public static double CORNER = 6.0;
    /** Braking deceleration, m/s². */
    public static double BRAKING = 5.0;
    /** Seconds spent at the current speed before braking starts. */
    public static double REACT = 0.6;

    /**
     * Speed allowed by a corner of {@code radius} together with a stop inside {@code distance},
     * the first {@link #REACT} seconds of which are spent at {@code v}.
     */
    public static double allow(double radius, double distance, double v) {
        // Adds the corner term to the braking term, after the reaction distance is taken off. For
        // radius 20, distance 30 and v = 10: 6·20 = 120, 30 − 6 = 24, 2·5·24 = 240, so √360 ≈
        // 18.97 m/s.
        return Math.sqrt(CORNER * radius + 2.0 * BRAKING * Math.max(0.0, distance - REACT * v));
    }

    /**
     * Throttle and brake for the speed the rider wants, both eased off the closer {@code lean} comes
     * to the most the bike and its tyres allow.
     */
    public static float[] pedals(VehicleSpec spec, double v, double allow, double lean) {
        // The lean limit is the smaller of the bike's own and the tyres' friction angle,
        // atan(0.8·grip).
        double max = Math.min(spec.maxLean, Math.atan(0.8 * spec.tyreGrip));
        double load = Math.min(1.0, Math.abs(lean) / max);
        double gap = allow - v;
        // A 2 m/s shortfall gives 0.6 gas before load scaling, and 0.21 at load 0.5. Throttle
        // never drops below 12 % of its demand, while the brake reaches zero once load passes
        // about 0.87.
        double gas = Math.max(0, Math.min(1, gap * 0.3)) * Math.max(0.12, 1.0 - 1.3 * load);
        double stop = Math.max(0, Math.min(1, -gap * 0.6)) * Math.max(0.0, 1.0 - 1.15 * load);
        return new float[] {(float) gas, (float) stop};
    }

    public static double look(double v) {
        // At v = 20 the distance is 12 + 24 = 36 m. It reaches the 80 m ceiling at about 56.7 m/s.
        return Math.max(LOOK, Math.min(LOOK_MOST, LOOK + LOOK_PER * v));
    }

    /**
     * Steering for a bike at {@code v}, {@code cross} metres off its line, looking {@code look}
     * metres out.
     */
    public static float steer(VehicleSpec spec, double v, double cross, double look) {
        // At walking pace, steer straight toward the line
        if (v < 3.0) return (float) Math.max(-1, Math.min(1, cross * 4.0));
        // The curvature needed to reach the line is estimated from the offset and the look-ahead
        // distance.
        double kappa = 2.0 * cross / (look * look);
        // Lean the curvature needs at this speed
        double need = Math.atan(v * v * kappa / 9.81);
        // Lean reachable at full steering lock
        double d = v * v * Math.tan(spec.maxSteer);
        // The lean at full lock follows from the lateral acceleration v²·tan(maxSteer)/wheelbase,
        // divided by g.
        double lock = Math.atan(d / (9.81 * spec.wheelbase));
        // Most lean available: the bike's limit, the tyres' and the steering's
        double mostLean = Math.max(0.001, Math.min(spec.maxLean, Math.min(Math.atan(0.8 * spec.tyreGrip), lock)));
        // The command is the needed lean as a fraction of the smallest available limit, clipped to
        // ±CAP.
        return (float) Math.max(-CAP, Math.min(CAP, need / mostLean));
    }
}
