/*
 * Simulates the wiper stalk and motor over time. update() eases the stalk toward the chosen
 * setting and, while powered, advances the sweep phase. left(), right() and stalk() turn that
 * state into angles to draw, and update expects the time in seconds on every call.
 */
package com.ixrebex.vettura.vehicle;

/**
 * The wiper stalk: four settings, and one wiper motor under it.
 */
public final class WiperSystem {

    /** The stalk's settings. */
    public static final int OFF = 0, INTERMITTENT = 1, LOW = 2, HIGH = 3, MODES = 4;

    /** Seconds per full sweep at low and at high speed. */
    public static final double LOW_STROKE = 1.3333333333333333;
    public static final double HIGH_STROKE = 0.9230769230769231;

    /** Seconds the arms rest between intermittent sweeps. */
    public static final double PAUSE = 4.0;

    /** Each arm's full sweep angle, degrees. */
    public static final float SWEEP_L = 105F, SWEEP_R = 92F;

    /** The stalk's angle for each setting, degrees. */
    private static final float[] STALK = { 0, 7, 14, 21 };

    /** Seconds for the stalk to travel its full range. */
    private static final double STALK_TIME = 0.08;

    private double phase;
    private double parked;
    private int mode = OFF;
    /** Current stalk angle, easing toward the setting's position. */
    private double stalk;
    private double last = Double.NaN;

    /** Advances the stalk and the sweep to time {@code now}, in seconds. */
    public void update(double now, int mode, boolean powered) {
        // The first call only records the time. Gaps are clamped to 0.25 s and a backwards clock
        // gives 0, so a 1 s stall advances the wipers by only 0.25 s.
        double dt = Double.isNaN(last) ? 0 : Math.max(0, Math.min(0.25, now - last));
        last = now;
        if (dt == 0) return;
        if (mode != this.mode) {
            this.mode = mode;
            // Setting parked to the full pause makes a newly chosen intermittent setting sweep at
            // once instead of waiting 4 s.
            parked = PAUSE;
        }
        double to = STALK[Math.max(0, Math.min(3, mode))];
        // Moves at most 21 / 0.08 = 262.5 degrees per second toward the target without
        // overshooting; a 0.02 s step covers up to 5.25 degrees.
        stalk += Math.copySign(Math.min(Math.abs(to - stalk), dt * STALK[3] / STALK_TIME), to - stalk);
        if (!powered) return;
        // A sweep in progress always finishes; a new one starts only when the setting asks for it.
        if (phase == 0) {
            if (mode == OFF) return;
            // Intermittent waits out the pause at rest between sweeps.
            if (mode == INTERMITTENT && (parked += dt) < PAUSE) return;
        }
        // A sweep still running after leaving HIGH finishes at the low stroke rate.
        phase += dt / (mode == HIGH ? HIGH_STROKE : LOW_STROKE);
        if (phase >= 1) {
            // Continuous settings keep sweeping; the others come to rest.
            phase = mode == LOW || mode == HIGH ? phase - 1 : 0;
            parked = 0;
        }
    }

    /** The sweep fraction: 0 at rest, 1 at full sweep, and back. */
    public double sweep() {
        // For example, phase 0.5 gives (1 - cos π) / 2 = 1, which is full sweep.
        return (1 - Math.cos(2 * Math.PI * phase)) / 2;
    }

    public float left() { return (float) sweep() * SWEEP_L; }
    public float right() { return (float) sweep() * SWEEP_R; }

    public double phase() { return phase; }

    /** The stalk's angle, degrees. */
    public float stalk() { return (float) stalk; }

    /** Whether a sweep is in progress. */
    public boolean moving() { return phase > 0; }
}
