/*
 * Animates a transfer-case lever and the hand that works it against a clock passed to update(). A
 * mode change records a start angle, a target and an optional neutral waypoint, then starts the
 * hand reaching. The lever begins travelling once the hand arrives, easing with a smoothstep
 * curve. After the lever has rested for HOLD, the hand eases back home over 0.22 time units. fore,
 * hand and handGoing are the outputs to read after each call.
 */
package com.ixrebex.vettura.vehicle;

/**
 * Animates the transfer-case lever and the hand that moves it. On a mode change the hand
 * reaches out, the lever travels to the new mode's angle (pausing at neutral when a shift
 * into or out of low crosses it), and the hand returns once the lever has rested for
 * {@link #HOLD}.
 */
public final class TransferLever {

    // Lever angles for each mode.
    public static final double TWO_HIGH = 8.0;
    public static final double FOUR_HIGH = -1.0;
    public static final double NEUTRAL = -7.0, FOUR_LOW = -14.0;
    /** Base travel time, extra time per degree of travel, and the pause at neutral. */
    public static final double MOVE = 0.16, PER_DEG = 0.012, DETENT = 0.08;
    /** Time for the hand to reach the lever, and how long it stays after the lever rests. */
    public static final double HOLD = 0.12;

    /** Current lever angle. */
    public double fore;
    /** Home (0) .. on the lever (1). */
    public double hand;
    /** True while the hand is reaching for or holding the lever. */
    public boolean handGoing;

    /**
     * NaN and MIN_VALUE mean not started, which makes the first update() snap to rest.
     */
    private double time = Double.NaN;
    private int mode = Integer.MIN_VALUE;
    /**
     * via is NaN when the lever travels straight. moveStart is NaN while the lever is not moving.
     */
    private double from, via = Double.NaN, to, moveStart = Double.NaN, moveLength;
    private double handStart, handFrom, restAt = Double.NaN;

    /** Lever angle for a mode: 2 is four-low, 1 is four-high, anything else two-high. */
    public static double tilt(int mode) {
        // Any mode other than 1 or 2 is read as two-high.
        return mode == 2 ? FOUR_LOW : mode == 1 ? FOUR_HIGH : TWO_HIGH;
    }

    /** Advances the lever and hand to time {@code now}, towards the {@code wanted} mode.
        After a gap of more than one time unit, or on the first call, it snaps to rest. */
    public void update(double now, int wanted) {
        if (Double.isNaN(time) || now - time > 1.0 || mode == Integer.MIN_VALUE) {
            time = now;
            mode = wanted;
            fore = tilt(wanted);
            hand = 0;
            handGoing = false;
            moveStart = restAt = Double.NaN;
            return;
        }
        // A time that does not advance is ignored, so calling twice in the same tick changes
        // nothing.
        if (now <= time) return; // same tick, twice
        if (wanted != mode) {
            // A new shift re-aims from where the lever is now; a shift into or out of low
            // that crosses neutral pauses there.
            boolean low = wanted == 2 || mode == 2;
            mode = wanted;
            from = fore;
            to = tilt(wanted);
            // The product is negative when the two ends lie on opposite sides of neutral. From 8
            // to -14 it is 15 * -7 < 0, so the lever pauses. From 8 to -1 is not a low shift, so
            // it does not.
            via = low && (from - NEUTRAL) * (to - NEUTRAL) < 0 ? NEUTRAL : Double.NaN;
            if (!handGoing) {
                handGoing = true; // the hand leaves from wherever it is
                handStart = now;
                handFrom = hand;
            }
            // The lever starts moving once the hand has covered what is left of its reach.
            moveStart = now + HOLD * (1 - hand);
            // For instance, a shift from 8 to -14 with a neutral pause takes 0.16 + 0.012 * 22 +
            // 0.08 = 0.504.
            moveLength = MOVE + PER_DEG * Math.abs(to - from)
                    // the pause at neutral, if any
                    + (Double.isNaN(via) ? 0 : DETENT);
            restAt = Double.NaN;
        }
        if (handGoing) {
            // Reaches linearly over HOLD from wherever the hand was. A hand already on the lever
            // stays at 1.
            hand = handFrom >= 1 ? 1 : Math.min(1, handFrom + (now - handStart) / HOLD);
        } else if (hand > 0) {
            // Returns linearly from handFrom to 0 over 0.22.
            hand = Math.max(0, handFrom - (now - handStart) / 0.22 * handFrom);
        }
        if (!Double.isNaN(moveStart)) {
            // t is negative while the hand is still reaching, so the lever holds its angle.
            double t = now - moveStart;
            if (t >= moveLength) {
                fore = to;
                restAt = now;
                moveStart = Double.NaN;
            } else if (t > 0) {
                if (Double.isNaN(via)) {
                    fore = from + (to - from) * smooth(t / moveLength);
                } else {
                    // To neutral, pause, then on to the target, each leg eased.
                    double span = moveLength - DETENT;
                    // The first leg gets a share of the travel time in proportion to its distance.
                    // From 8 to -14, span is 0.424 and out is 0.424 * 15 / 22 ≈ 0.289.
                    double out = span * Math.abs(via - from) / Math.abs(to - from);
                    if (t < out) fore = from + (via - from) * smooth(t / out);
                    else if (t < out + DETENT) fore = via;
                    else fore = via + (to - via) * smooth((t - out - DETENT) / (span - out));
                }
            }
        }
        // The hand lets go only after the lever has rested HOLD. A new shift in that window clears
        // restAt and keeps the hand on.
        if (handGoing && !Double.isNaN(restAt) && now - restAt >= HOLD) {
            handGoing = false;
            handStart = now;
            handFrom = hand;
            restAt = Double.NaN;
        }
        time = now;
    }

    /** True while the hand is away from home. */
    public boolean handOff() {
        // True also while the hand is reaching but has not moved yet.
        return hand > 0 || handGoing;
    }

    /**
     * Smoothstep on t clamped to 0..1, starting and ending with zero slope.
     */
    private static double smooth(double t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
