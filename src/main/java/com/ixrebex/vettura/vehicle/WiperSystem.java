package com.ixrebex.vettura.vehicle;

/**
 * Windshield wiper timing: the blade's sweep phase per mode and the eased stalk position.
 */
public final class WiperSystem {
    public static final int OFF = 0;
    public static final int INTERMITTENT = 1;
    public static final int LOW = 2;
    public static final int HIGH = 3;
    public static final int MODES = 4;

    /** Full-stroke times in seconds. */
    public static final double LOW_STROKE = 1.3333333333333333;
    public static final double HIGH_STROKE = 0.9230769230769231;
    public static final double PAUSE = 4.0; // intermittent pause between sweeps, in seconds

    /** Blade sweep angles, left and right. */
    public static final float SWEEP_L = 105;
    public static final float SWEEP_R = 92;

    /** Stalk position per mode. */
    private static final float[] STALK = {0, 7, 14, 21};
    /** Time the stalk takes to travel its full range, in seconds. */
    private static final double STALK_TIME = 0.08;
    private double phase; // sweep cycle position in [0, 1); 0 is parked
    private double parked; // intermittent pause counter
    private int mode = OFF;
    private double stalk; // eased stalk position
    private double last = Double.NaN;

    public void update(double now, int mode, boolean powered) {
        double dt = Double.isNaN(last) ? 0 : Math.max(0, Math.min(0.25, now - last));
        last = now;
        if (dt == 0) return;
        if (mode != this.mode) {
            this.mode = mode;
            parked = PAUSE; // a newly selected intermittent mode sweeps at once
        }
        double to = STALK[Math.max(0, Math.min(3, mode))];
        stalk += Math.copySign(Math.min(Math.abs(to - stalk), dt * STALK[3] / STALK_TIME), to - stalk);
        if (!powered) return;
        if (phase == 0) {
            if (mode == OFF) return;
            if (mode == INTERMITTENT) {
                parked += dt;
                if (parked < PAUSE) return;
            }
        }
        phase += dt / (mode == HIGH ? HIGH_STROKE : LOW_STROKE);
        if (phase >= 1)
        {
            // low and high keep sweeping; other modes park after the cycle
            phase = (mode == LOW || mode == HIGH) ? phase - 1 : 0;
            parked = 0;
        }
    }

    /** Eased stalk position. */
    public float stalk() {
        return (float) stalk;
    }

    /** 0 fully back, 1 fully forward, eased (the blade dwells at the ends). */
    public double sweep() {
        return 0.5 * (1 - Math.cos(2 * Math.PI * phase));
    }

    public double phase() {
        return phase;
    }

    public boolean moving() {
        return phase > 0;
    }
}
