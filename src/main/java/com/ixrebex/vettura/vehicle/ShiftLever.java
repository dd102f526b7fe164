/*
 * Holds the animation state for one lever, advanced by update with the current time and the wanted
 * gear; callers then read fore, across and hand. The hand and the lever run on separate timelines.
 * The lever move starts when the hand would reach it, and the hand heads back HOLD after the lever
 * comes to rest. Positions are planned in slot units, which are offsets divided by FORE and
 * ACROSS. A new gear can arrive mid-move, and it restarts the move from wherever the lever is.
 */
package com.ixrebex.vettura.vehicle;

/**
 * Animates a gear lever on an H-pattern: the lever's offset ({@link #fore},
 * {@link #across}) and how far the hand has moved from the wheel onto the
 * lever ({@link #hand}).
 *
 * On a shift the hand first reaches the lever; the lever then pulls out of its
 * slot, crosses the gate and drops into the new slot. A move within the same
 * column goes straight. Once the lever has rested for {@link #HOLD} the hand
 * returns to the wheel.
 */
public final class ShiftLever {
    /** Lever offset for one slot unit, forward and sideways. */
    public static final double FORE = 11, ACROSS = 9;

    /** Time for the hand to move from the wheel onto the lever. */
    public static final double REACH = 0.12;

    /** Shortest a lever move may take. */
    public static final double LEAST = 0.18;

    /** How long the hand stays on the lever after it comes to rest before
     *  heading back to the wheel. */
    public static final double HOLD = 0.1;

    /** Time for the hand to return to the wheel. */
    public static final double BACK = 0.22;

    /** Fractions of a move at which the lever has left its slot and has
     *  finished crossing the gate. */
    private static final double OUT = 0.35, ACROSS_END = 0.6;

    /** 0 with the hand on the wheel, 1 with it on the lever. */
    public double hand;

    /** The hand is heading for, or staying on, the lever. */
    public boolean handGoing;

    /**
     * NaN and MIN_VALUE mark the lever as never updated, so the first update snaps.
     */
    private double time = Double.NaN;
    private int gear = Integer.MIN_VALUE;

    /**
     * Start and target of the current move in slot units: column, and row where forward is
     * positive.
     */
    private double fromCol, fromRow, toCol, toRow;
    /**
     * moveStart is NaN when no lever move is pending or running. Before the hand arrives it can
     * lie in the future.
     */
    private double moveStart = Double.NaN, moveLength;
    /**
     * Time and hand position at the last change of direction, used to interpolate both ways.
     */
    private double handStart, handFrom;
    /** Time the lever came to rest. NaN while it is still moving. */
    private double restAt = Double.NaN;

    /** Lever offset forward (positive) or back. */
    public double fore;

    /** Lever offset sideways. */
    public double across;

    /** Gate column for a gear: 1st and 2nd on -1, 5th and reverse on 1, the
     *  rest on 0. */
    public static int column(int gear) {
        // Gear 3 maps to column 0, gear 5 and any negative gear to 1, and gear 1 to -1.
        return gear == 1 || gear == 2 ? -1 : gear == 5 || gear < 0 ? 1 : 0;
    }

    /** Row for a gear: neutral in the middle, odd gears forward, even gears
     *  and reverse back. */
    public static int row(int gear) {
        // Gear 3 maps to row 1, and gear 4 and reverse to -1.
        return gear == 0 ? 0 : gear < 0 ? -1 : gear % 2 == 1 ? 1 : -1;
    }

    /** Duration of a lever move for the given shift time, never shorter than
     *  {@link #LEAST}. */
    public static double moveLength(double shiftTimeFactor) {
        // A factor of 0.5 gives 0.4; a factor of 0.1 gives 0.08, which is raised to 0.18.
        return Math.max(LEAST, shiftTimeFactor * 0.8);
    }

    /** Advance to time {@code now}, moving toward gear {@code wanted}. The
     *  first call, or one after more than a second, snaps straight to it. */
    public void update(double now, int wanted, double shiftTimeFactor) {
        // A gap of more than 1 in now, for example after a pause, also snaps with no animation.
        if (Double.isNaN(time) || now - time > 1 || gear == Integer.MIN_VALUE) {
            time = now;
            gear = wanted;
            fore = row(wanted) * FORE;
            across = column(wanted) * ACROSS;
            hand = 0;
            handGoing = false;
            moveStart = Double.NaN;
            restAt = Double.NaN;
            return;
        }
        // Updates at the same time or earlier are ignored.
        if (now <= time) return;

        if (wanted != gear) {
            gear = wanted;
            // The move starts from the current offset, not the old gear's slot, so a change
            // mid-move continues from wherever the lever is.
            fromCol = across / ACROSS;
            fromRow = fore / FORE;
            toCol = column(wanted);
            toRow = row(wanted);
            // Send the hand to the lever unless it is already heading there.
            if (!handGoing) {
                handGoing = true;
                handStart = now;
                handFrom = hand;
            }
            // The lever starts moving once the hand has reached it.
            double reachLeft = REACH * (1 - hand);
            moveStart = now + reachLeft;
            moveLength = moveLength(shiftTimeFactor);
            restAt = Double.NaN;
        }

        // The hand reaches the lever over REACH and returns over BACK.
        if (handGoing) {
            // Linear travel from where the hand was. For example, from 0.5, 0.03 later it is at
            // 0.75.
            hand = handFrom >= 1 ? 1 : Math.min(1, handFrom + (now - handStart) / REACH);
        } else if (hand > 0) {
            // handFrom times (1 - elapsed / BACK), so the return always takes BACK whatever the
            // starting point.
            hand = Math.max(0, handFrom - (now - handStart) / BACK * handFrom);
        }

        if (!Double.isNaN(moveStart)) {
            // p is still 0 or below while the hand is on its way, so the lever has not moved yet.
            double p = (now - moveStart) / moveLength;
            if (p >= 1) {
                fore = toRow * FORE;
                across = toCol * ACROSS;
                moveStart = Double.NaN;
                // Starts the HOLD timer checked below.
                restAt = now;
            } else if (p > 0) {
                double col, row;
                if (Math.abs(toCol - fromCol) < 0.001) {
                    // Same column: straight up/down the gate.
                    col = toCol;
                    row = fromRow + (toRow - fromRow) * smooth(p);
                } else if (p < OUT) {
                    col = fromCol;
                    row = fromRow * (1 - smooth(p / OUT));
                } else if (p < ACROSS_END) {
                    col = fromCol + (toCol - fromCol) * smooth((p - OUT) / (ACROSS_END - OUT));
                    row = 0;
                } else {
                    col = toCol;
                    row = toRow * smooth((p - ACROSS_END) / (1 - ACROSS_END));
                }
                fore = row * FORE;
                across = col * ACROSS;
            }
        }

        if (handGoing && !Double.isNaN(restAt) && now - restAt >= HOLD) {
            // The lever has rested long enough; send the hand back to the wheel.
            handGoing = false;
            handStart = now;
            handFrom = hand;
            restAt = Double.NaN;
        }

        time = now;
    }

    /** Whether the hand is off the wheel this tick. */
    public boolean handOff() {
        // Still true while the hand is heading back and has not yet reached 0.
        return hand > 0 || handGoing;
    }

    private static double smooth(double p) {
        p = Math.max(0, Math.min(1, p));
        // Smoothstep: eased at both ends, with 0, 0.5 and 1 mapped to themselves.
        return p * p * (3 - 2 * p);
    }
}
