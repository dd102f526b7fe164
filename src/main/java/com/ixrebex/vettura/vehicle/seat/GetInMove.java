/*
 * Computes, from elapsed seconds alone, how far each part of a rider's body has moved while
 * getting in, getting out or bailing out of a seat, with no state kept between calls. Callers take
 * the timing of a way from inLead, inLength and outLength, then sample in, out or bail each frame
 * to get a Moment of body weights; dive and push give single extra curves. Every curve is built
 * from clamp and smooth, so once a phase is over its values stay at their end values. The
 * constants are shared between the timing methods and the curves: each phase's start plus its
 * length lines up with the matching total.
 */
package com.ixrebex.vettura.vehicle.seat;

import org.jetbrains.annotations.Nullable;

/** Pure time math for getting into and out of a seat. It uses no engine classes.
    Everything here takes seconds since the move started and returns a {@link Moment}. */
public final class GetInMove {
    private GetInMove() {}

    /** How you get on: through a door, climbing in, straddling, or over a cockpit rim.
        {@link #INSTANT} takes no time at all: the body is placed at once. */
    public enum Way {
        DOOR, CLIMB, STRADDLE, COCKPIT, INSTANT;

        /** Looks a way up by name, ignoring case; null for a null or unknown name. */
        @Nullable
        public static Way of(@Nullable String name) {
            if (name == null) return null;

            // Enum names are unique, so the first case-insensitive match is the only one. Callers
            // must handle the null result, because switching on a null way in the methods below
            // throws NullPointerException.
            for (Way way : values()) if (way.name().equalsIgnoreCase(name)) return way;

            return null;
        }
    }

    /**
     * Most fields are 0-to-1 weights for one body part. Facing and the cockpit veer can go
     * negative, and stride swings both ways.
     */
    public record Moment(
        double walk, double seated, double facing,
        double innerLeg, double outerLeg, double swingLeg, double stride,
        double outerHand, double innerHand, double lift,
        double innerSwing, double inside, boolean cockpit
    ) {
        /**
         * The short form leaves innerSwing and inside at 0 and cockpit false; only the COCKPIT
         * cases fill them in.
         */
        public Moment(double walk, double seated, double facing, double innerLeg, double outerLeg,
               double swingLeg, double stride, double outerHand, double innerHand, double lift) {
            this(walk, seated, facing, innerLeg, outerLeg, swingLeg, stride, outerHand, innerHand, lift, 0.0, 0.0, false);
        }
    }

    // Walk-up to a door, and the extra lead spent opening it when it is shut.
    public static final double WALK = 0.35, OPEN_LEAD = 0.3, SHUT_IN = 0.55;

    // Into the seat through a door.
    /*package*/ static final double IN_BODY = 0.75, PULL_FROM = 0.45, IN_END = 1.7;

    // Out of the seat through a door.
    /*package*/ static final double OUT_FROM = 0.35, OUT_BODY = 0.75;
    public static final double OUT_END = 1.1;

    // Shutting the door from inside; PUSH_SHUT is how fast the shove ramps up.
    public static final double PUSH = 0.5, PUSH_SHUT = 0.15;

    // Climbing / straddling: short boardings.
    /*package*/ static final double CLIMB_WALK = 0.25, CLIMB_BODY = 0.45, CLIMB_OUT = 0.6;
    /*package*/ static final double STRADDLE_WALK = 0.25, STRADDLE_BODY = 0.65, STRADDLE_OUT = 0.7;

    // Climbing in over the cockpit rim: walk, step up, settle into the seat; out rises, steps and stands.
    /*package*/ static final double COCKPIT_WALK = 0.3, COCKPIT_STEP_FROM = 0.1, COCKPIT_STEP = 0.6,
        COCKPIT_SIT_FROM = 0.6, COCKPIT_SIT = 0.65, COCKPIT_IN = 1.25;
    /*package*/ static final double COCKPIT_UP = 0.5;
    /*package*/ static final double COCKPIT_OUT_STEP_FROM = 0.45, COCKPIT_OUT_STEP = 0.6, COCKPIT_OUT = 1.05;

    // Bailing out: the quick lean, and the time spent in the air.
    public static final double BAIL_LEAD = 0.3, BAIL_AIR = 0.9;
    
    /**
     * Total seconds the move in takes before the body is where it belongs.
     */
    public static double inLength(Way way, boolean shut) {
        return switch (way) {
            // With a shut door this is 0.35 + 0.3 + 1.7 = 2.35 s, and 2.05 s with an open one. The
            // inner hand's pull on the door in in() fades out exactly when t reaches IN_END.
            case DOOR -> WALK + (shut ? OPEN_LEAD : 0) + IN_END;
            // Equals CLIMB_WALK + CLIMB_BODY, that is 0.25 + 0.45.
            case CLIMB -> CLIMB_WALK + CLIMB_BODY;
            case STRADDLE -> STRADDLE_WALK + STRADDLE_BODY;
            // COCKPIT_IN is when the sitting clock in in() finishes: COCKPIT_SIT_FROM +
            // COCKPIT_SIT = 0.6 + 0.65 = 1.25.
            case COCKPIT -> COCKPIT_WALK + COCKPIT_IN;
            case INSTANT -> 0.0;
        };
    }
    
    /**
     * Total seconds the move out takes.
     */
    public static double outLength(Way way) {
        return switch (way) {
            // Matches out(): the DOOR body clock starts at OUT_FROM and runs for OUT_BODY, so 0.35
            // + 0.75 = 1.1.
            case DOOR -> OUT_END;
            case CLIMB -> CLIMB_OUT;
            case STRADDLE -> STRADDLE_OUT;
            // COCKPIT_OUT_STEP_FROM + COCKPIT_OUT_STEP = 0.45 + 0.6 = 1.05, which is when the step
            // clock in out() ends.
            case COCKPIT -> COCKPIT_OUT;
            case INSTANT -> 0.0;
        };
    }

    /**
     * The wind-up before the boarding: the walk, and the opening of a shut door.
     * Until this time, the body remains outside.
     */
    public static double inLead(Way way, boolean shut) {
        return switch (way) {
            case DOOR -> WALK + (shut ? OPEN_LEAD : 0);
            case CLIMB -> CLIMB_WALK;
            case STRADDLE -> STRADDLE_WALK;
            case COCKPIT -> COCKPIT_WALK;
            case INSTANT -> 0.0;
        };
    }
    
    /**
     * How high the step up is for this way; {@code cab} picks the lower step for a climb.
     */
    public static double stepUp(Way way, boolean cab) {
        return switch (way) {
            case DOOR -> 0.12;
            case CLIMB -> cab ? 0.12 : 0.35;
            case STRADDLE -> 0.1;
            case COCKPIT -> 0.12;
            case INSTANT -> 0.0;
        };
    }

    /**
     * The boarding at {@code s} seconds: how far along each part of the body is.
     */
    public static Moment in(Way way, double s, boolean shut) {
        double lead = inLead(way, shut);
        // A DOOR walks for WALK alone; the rest of its lead is spent at the door.
        double walkLength = (way == Way.DOOR) ? WALK : lead;
        // A zero lead, as INSTANT has, would divide by zero, so the walk counts as done at once.
        double walk = walkLength > 0 ? smooth(s / walkLength) : 1;
        // For a shut DOOR the lead is 0.65 s but the walk is done at 0.35 s, so the rider stands
        // at the door for 0.3 s. During the lead t is negative and each body clock clamps it to 0.
        // Stride is three half-waves damped by (1 − walk), so it is 0 at both ends of the walk.
        double t = s - lead;
        // Little steps of body weight on the way in.
        double stride = walk < 1 ? Math.sin(walk * Math.PI * 3.0) * (1.0 - walk) : 0;

        return switch (way) {
            case DOOR -> {
                // p runs from 0 to 1 over IN_BODY after the lead. For example, with a shut door at
                // s = 1.025: t = 0.375, p = 0.5 and seated = 0.5.
                double p = clamp(t / IN_BODY), seated = smooth(p);
                // The turn runs a little ahead of the seating.
                double swing = smooth(1.3 * p);
                // Shut: the outer hand opens the door, then lets go as the body starts in.
                double shove = shut ? smooth((s - 0.1) / 0.25) * (1 - smooth((t + 0.05) / 0.35)) : 0;
                // Shut: the inner hand pulls the door to once the body is mostly in, then lets go.
                double hold = shut ? smooth((t - PULL_FROM) / 0.25) * (1 - smooth((t - 1.4) / 0.3)) : 0;
                // Facing holds 1, turned to the door, through the lead, then falls to 0 by p ≈
                // 0.77 as swing reaches 1. The inner leg is done at p = 0.8 and the outer leg only
                // starts at p = 0.2, so the legs step in one after the other.
                yield new Moment(walk, seated,
                    t < 0 ? 1 : 1.0 - swing,
                    smooth(1.25 * p), smooth(1.25 * p - 0.25),
                    0, stride, shove, hold, Math.sin(Math.PI * seated));
            }
            // Climbing IN: rise, swing the legs, settle.
            case CLIMB -> { double p = clamp(t / CLIMB_BODY);
                // The outer leg lags the inner by 0.3 of p. Lift, sin(π·seated), is 0 at both ends
                // and peaks halfway through the seating.
                double sE = smooth(p);
                yield new Moment(walk, sE, 0,
                    smooth(1.3 * p),
                    smooth(1.3 * p - 0.3), 0, stride, 0, 0, Math.sin(Math.PI * sE)); }
            // Straddling IN: swing a leg over and settle into the seat.
            // Chest turns forward (facing → 0) as the hips settle.
            case STRADDLE -> { double p = clamp(t / STRADDLE_BODY);
                // The swung leg, sin(π·clamp(1.3p)), is over and down again by p ≈ 0.77, before
                // the hips finish settling.
                double sE = smooth(p);
                yield new Moment(walk, sE, 0.3 * (1 - sE),
                    smooth(1.6 * p),
                    smooth(1.4 * p - 0.4),
                    Math.sin(Math.PI * clamp(1.3 * p)), stride, 0, 0,
                    Math.sin(Math.PI * sE)); }
            // Over the cockpit rim: step up, swing the legs in, settle. The step runs on its own
            // clock (q), overlapping the sitting (p).
            case COCKPIT -> { double q = (t < 0) ? 0 : clamp((t - COCKPIT_STEP_FROM) / COCKPIT_STEP);
                // The step clock q runs from t = 0.1 to 0.7 and the sitting clock p from t = 0.6
                // to 1.25, so the two overlap for 0.1 s. The (t < 0) guards keep both clocks at 0
                // during the walk.
                double p = (t < 0) ? 0 : clamp((t - COCKPIT_SIT_FROM) / COCKPIT_SIT);
                double sE = smooth(p);
                // Turns sideways to the rim, then back forward as the body sits.
                double veer = t < 0 ? 0 : smooth(t / 0.2) * (1 - smooth(1.4 * p));
                // Lunge peaks at q = 0.3125 and is 0 from q = 0.625. Tuck waits until q = 0.375
                // and peaks at q = 0.6875, so the two legs overlap only briefly.
                double lunge = Math.sin(Math.PI * clamp(1.6 * q));
                double tuck  = Math.sin(Math.PI * clamp(1.6 * q - 0.6));
                double climb = Math.sin(Math.PI * q);
                // Inside follows smooth(q), so the body counts as inside once the step is done,
                // even though the sitting is still going on.
                yield new Moment(walk, sE, veer,
                    smooth(1.2 * p),
                    smooth(1.2 * p - 0.2),
                    tuck, stride, 0, 0, climb, lunge, smooth(q), true); }
            // Already seated.
            case INSTANT -> new Moment(1, 1, 0, 1, 1, 0, 0, 0, 0, 0);
        };
    }

    /**
     * Getting out at {@code s} seconds.
     */
    public static Moment out(Way way, double s, boolean shut) {
        // These cases mirror in(): weights that rose from 0 now fall from 1, walk is fixed at 1,
        // and there is no lead. In the STRADDLE case the outer leg moves before the inner one.
        return switch (way) {
            // Rising and standing off the seat.
            case CLIMB -> { double p = clamp(s / CLIMB_OUT), sE = 1.0 - smooth(p);
                yield new Moment(1, sE, 0,
                    1.0 - smooth(1.3 * p), 1.0 - smooth(1.3 * p - 0.3),
                    0, 0, 0, 0, Math.sin(Math.PI * p)); }
            // Straddling OUT: stand off the seat and swing the leg back over.
            case STRADDLE -> { double p = clamp(s / STRADDLE_OUT), sE = 1.0 - smooth(p);
                yield new Moment(1, sE, 0.3 * (1 - sE),
                    1.0 - smooth(1.4 * p - 0.4), 1.0 - smooth(1.6 * p),
                    Math.sin(Math.PI * clamp(1.3 * p)), 0, 0, 0,
                    Math.sin(Math.PI * p)); }
            // Climbing OUT the top: rise, step over the rim, step down.
            case COCKPIT -> { double p = clamp(s / COCKPIT_UP),
                    q = clamp((s - COCKPIT_OUT_STEP_FROM) / COCKPIT_OUT_STEP);
                // Rising ends at COCKPIT_UP = 0.5 s, while the step clock has already started at
                // 0.45 s.
                double sE = 1.0 - smooth(p);
                // Unlike veer in in(), this one is negative. It ramps from s = 0.2 to 0.5 and then
                // holds at −1 to the end.
                double veer = -smooth((s - 0.2) / 0.3);
                double lunge = Math.sin(Math.PI * clamp(1.6 * q));
                double tuck  = Math.sin(Math.PI * clamp(1.6 * q - 0.6));
                double climb = Math.sin(Math.PI * q);
                yield new Moment(1, sE, veer,
                    1.0 - smooth(1.2 * p),
                    1.0 - smooth(1.2 * p - 0.2),
                    tuck, 0, 0, 0, climb, lunge, (1.0 - smooth(q)), true); }
            // Already standing.
            case INSTANT -> new Moment(1, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            case DOOR -> {
                // The body waits OUT_FROM seconds before it moves. For example, at s = 0.725: p =
                // 0.5, seated = 0.5, swing peaks and facing is −0.8.
                double p = clamp((s - OUT_FROM) / OUT_BODY),
                    seated = 1.0 - smooth(p);
                // The turn out is zero at both ends of the move.
                double swing = Math.sin(Math.PI * p);
                // Shut: the inner hand pushes the door open before the body moves.
                double shove = shut ? smooth(s / 0.2) *
                    (1 - smooth((s - 0.45) / 0.25)) : 0;
                // When the door is shut, the shove ramps in over 0.2 s and fades out from 0.45 to
                // 0.7 s. It goes into innerHand here, whereas the opening hand in in() is
                // outerHand.
                yield new Moment(1, seated, -0.8 * swing,
                    1.0 - smooth(1.25 * p),
                    1.0 - smooth(1.25 * p - 0.25), 0, 0, 0, shove,
                    Math.sin(Math.PI * p));
            }
        };
    }

    /**
     * Bailing out at {@code s} seconds: the body leans forward, down and out; a shut door is shoved open.
     */
    public static Moment bail(double s, boolean shut) {
        // After BAIL_LEAD the pose holds: seated 0.55, facing −0.9, inner leg 0.2, outer leg 0.5,
        // lift 0.6. The door shove reaches 1 at 0.1 s and stays there.
        double p = smooth(s / BAIL_LEAD);
        double shove = shut ? smooth(s / 0.1) : 0;
        return new Moment(1, 1.0 - 0.45 * p, -0.9 * p,
            1.0 - 0.8 * p,
            1.0 - 0.5 * p, 0, 0, 0, shove, 0.6 * p);
    }
    
    /**
     * The forward lean of the dive at {@code t} seconds, or 0 before and after it.
     */
    public static double dive(double t) {
        // Rises over the first 0.12 s, then fades over 0.3 s, ending at about BAIL_AIR, so the
        // cut-off there meets a curve that is already near 0.
        return (t < 0 || t > BAIL_AIR) ? 0 : smooth(t / 0.12) * (1 - smooth((t - (BAIL_AIR - 0.3)) / 0.3));
    }

    /**
     * The hand in the act of shutting the door behind it.
     */
    public static double push(double t) {
        if (t < 0 || t > PUSH) return 0;

        // Rises over PUSH_SHUT = 0.15 s, then falls from 0.3 s to 0 at PUSH = 0.5 s, so the
        // cut-off at PUSH meets a curve already at 0.
        return smooth(t / PUSH_SHUT) * (1 - smooth((t - PUSH * 0.6) / (PUSH * 0.4)));
    }

    /*package*/static double clamp(double x) {return Math.max(0, Math.min(1, x));}
    public static double smooth(double x) {x = clamp(x);
        // Smoothstep 3x² − 2x³ applied after clamping: 0 → 0, 0.25 → 0.15625, 0.5 → 0.5, 1 → 1.
        // Its slope is zero at both ends, so curves built from it start and stop gently.
        return x * x * (3 - 2 * x);}

}
