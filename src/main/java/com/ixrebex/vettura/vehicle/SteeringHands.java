/*
 * Animates two hands on a steering wheel from a stream of wheel angles. Each hand either holds,
 * riding the rim with the wheel inside its own angle range, or makes a timed move to a target
 * angle along a small lift arc. update, called with a time and the wheel angle, releases one hand
 * for a handover when the turning wheel would push a hand past its range, or re-centres the
 * farthest hand once the wheel is still. angle, lift and holding are the public outputs.
 */
package com.ixrebex.vettura.vehicle;

/// Visual-only steering-wheel hands.
public final class SteeringHands {

    /// hand range in degrees on the rim; hand 1 mirrors hand 0.
    public static final double UP = 50.0;
    public static final double DOWN = 70.0;
    /**
     * Hand 0 spans -70..50 degrees and hand 1 the mirror, -50..70.
     */
    public static double min(int hand) {
        return hand == 1 ? -UP : -DOWN;
    }

    public static double max(int hand) {
        return hand == 1 ? DOWN : UP;
    }

    public static final double BACK = 30.0;
    public static final double LIFT = 0.025;
    public static final double STILL = 30.0;
    public static final double SETTLE_AFTER = 0.3;
    public static final double SETTLE_OFF = 12.0;
    public static final double MOVE = 0.16;
    public static final double PER_90 = 0.14;

    public final double[] angle = new double[2];
    public final double[] lift = new double[2];
    public final boolean[] holding = new boolean[2];

    /**
     * grip is the hand's place on the rim relative to the wheel's rotation, so a held hand's angle
     * is grip plus the wheel angle.
     */
    private final double[] grip = new double[2];
    private final double[] from = new double[2];
    private final double[] to = new double[2];
    private final double[] start = new double[2];
    private final double[] length = new double[2];
    private double time = Double.NaN;
    private double wheel;
    private double still;
    private boolean away;

    public SteeringHands() {
        holding[0] = true;
        holding[1] = true;
    }

    public void reset(double now, double wheelDeg) {
        time = now;
        wheel = wheelDeg;
        still = 0.0;
        away = false;
        for (int i = 0; i < 2; i++) {
            holding[i] = true;
            grip[i] = -wheelDeg;
            angle[i] = 0.0;
            lift[i] = 0.0;
        }
    }

    public void update(double now, double wheelDeg) {
        update(now, wheelDeg, false);
    }

    public void update(double now, double wheelDeg, boolean rightAway) {
        // The first call, or a gap over 0.5 in now's units, snaps both hands back to holding at
        // angle 0.
        if (Double.isNaN(time) || now - time > 0.5) {
            reset(now, wheelDeg);
            return;
        }
        double dt = now - time;
        // Time that does not advance returns early without storing now, so the next call measures
        // from the last real step.
        if (dt <= 0.0) return;
        if (rightAway != away) {
            away = rightAway;
            holding[1] = !away;
            lift[1] = 0.0;
            if (!away) { angle[1] = 0.0; grip[1] = -wheelDeg; }
        }
        double rate = (wheelDeg - wheel) / dt;
        // Wheel speed in degrees per unit of now; below STILL it adds to the still timer,
        // otherwise it resets the timer.
        still = Math.abs(rate) < STILL ? still + dt : 0.0;
        // Turning in means moving away from centre: the wheel angle and the rate have the same
        // sign.
        boolean turningIn = Math.abs(rate) >= STILL && wheelDeg * rate > 0.0;
        double dir = Math.signum(rate);

        for (int i = 0; i < 2; i++) {
            if (i == 1 && away) continue;
            if (!holding[i]) {
                double s = (now - start[i]) / length[i];
                if (s >= 1.0) {
                    holding[i] = true;
                    grip[i] = to[i] - wheelDeg;
                    angle[i] = to[i];
                    lift[i] = 0.0;
                } else {
                    double e = smooth(s);
                    angle[i] = from[i] + (to[i] - from[i]) * e;
                    // Lift follows a half sine, peaking at LIFT midway through the move.
                    lift[i] = LIFT * Math.sin(Math.PI * s);
                }
            }
            if (holding[i]) {
                // Clamping and then rewriting grip lets a held hand slide along the rim at its
                // limit instead of passing it.
                double a = clamp(grip[i] + wheelDeg, min(i), max(i));
                grip[i] = a - wheelDeg;
                angle[i] = a;
                lift[i] = 0.0;
            }
        }

        // No handover begins while either hand is already moving: taking two hands
        // off the rim together creates a no-contact pose.
        if (holding[0] && holding[1]) {
        // This also blocks handovers while hand 1 is away, since hand 1 is not holding then.
        int hand = -1;
        double target = 0.0;
        if (turningIn) {
            double[] room = new double[2];
            for (int i = 0; i < 2; i++) {
                room[i] = ((dir > 0.0 ? max(i) : min(i)) - angle[i]) * dir;
            }
            int i = room[0] <= room[1] ? 0 : 1;
            target = -dir * BACK;
            // over is how far the wheel turns during the move: at 200 degrees per unit, a move
            // from 40 to -30 lasts 0.16 + 0.14·70/90 ≈ 0.269, so the wheel turns about 54 degrees.
            double over = Math.abs(rate) * moveLength(target - angle[i]);
            // The hand with less room lets go when it is at its limit, or when the other hand
            // would run out of room before the move ends, with a 10% margin.
            if (room[i] <= 1.0 || room[1 - i] <= over * 1.1) hand = i;
        } else if (still >= SETTLE_AFTER) {
            // Only a hand more than SETTLE_OFF from centre is re-centred, and the farthest one
            // goes first.
            double off = SETTLE_OFF;
            for (int i = 0; i < 2; i++) {
                if (Math.abs(angle[i]) > off) {
                    off = Math.abs(angle[i]);
                    hand = i;
                }
            }
            target = 0.0;
        }
        if (hand >= 0) {
            holding[hand] = false;
            from[hand] = angle[hand];
            to[hand] = target;
            start[hand] = now;
            length[hand] = moveLength(target - angle[hand]);
        }
        }
        time = now;
        wheel = wheelDeg;
    }

    static double moveLength(double deg) {
        // For example, a 90-degree move lasts 0.16 + 0.14 = 0.3.
        return MOVE + PER_90 * Math.abs(deg) / 90.0;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double smooth(double t) {
        // Smoothstep has zero slope at both ends, so a move starts and stops gently.
        t = clamp(t, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }
}
