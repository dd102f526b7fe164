/*
 * Buffers vehicle states as they arrive and replays them slightly behind the newest one, so the
 * shown motion trails the feed by about DELAY ticks. add appends a state and resets the buffer on
 * a jump in position or after a long coast. step moves a fractional playhead through the deque,
 * blending its two oldest states or coasting on the last one, and records how stale the shown
 * state is. Ahead takes that staleness and pushes the shown state forward along a smoothed
 * velocity and yaw rate.
 */
package com.ixrebex.vettura.vehicle;

import com.ixrebex.vettura.vehicle.physics.VehicleState;

import java.util.ArrayDeque;

import net.minecraft.util.Mth;

import org.joml.Quaterniond;

/// The client delay buffer for vehicle states.
///
/// `add` appends a received state and resets the buffer on a discontinuity
/// (teleport, or a long dry spell). `step` advances the playhead at a slightly
/// steered playback rate, interpolates between the two oldest states, coasts
/// across an empty buffer for a few ticks, and returns null when nothing was
/// received yet. `Ahead` extrapolates the displayed state forward by the
/// smoothed playback lag.
public final class StatePlayback {

    /// target playback delay behind the newest state, in ticks.
    static final double DELAY = Double.parseDouble(System.getProperty("vettura.sync.delay", "1.5"));
    private static final double RATE_SPAN  = 0.10;   // max ±10% steering of the playback rate
    private static final double RATE_SLEW  = 0.004;  // max rate change per tick
    private static final double RATE_GAIN  = 0.05;   // rate error (ticks) -> correction
    private static final double COAST      = 3.0;    // ticks to coast on an empty buffer, then wait
    private static final double FAR        = 8.0;    // blocks: a discontinuity (resync)
    private static final int    BACKLOG    = 10;     // too far behind -> drop + resync
    private static final boolean AHEAD     = !"false".equals(System.getProperty("vettura.sync.ahead"));

    private final ArrayDeque<VehicleState> states = new ArrayDeque<>();
    private double at;            // playhead: ticks past states.peekFirst()
    private double rate = 1.0;    // playback speed, steered toward the buffer target
    /**
     * Steps spent past the last state with nothing newer arriving; add treats more than COAST of
     * them as a discontinuity.
     */
    private int dry;
    private double newestAge;     // age of the newest state at its add — staleness seed
    private int held;             // steps since the last add
    private double stale = Double.NaN; // the staleness step() last displayed (NaN when waiting or empty)
    /// debug telemetry: c=coasted ticks, w=waited ticks, f=discontinuity resets, s=far-behind skips.
    public static int devCoasted, devWaited, devFresh, devSkipped;

    /// append a state that was `age` ticks old on arrival.
    /// A discontinuity resets the buffer.
    void add(VehicleState s, double age) {
        VehicleState last = states.peekLast();
        // discontinuity: no previous state, the buffer ran dry for more than COAST steps, or a teleport
        if (last == null || dry > COAST || far(last, s)) {
            states.clear();
            at = 0;
            rate = 1.0;
            devFresh++;
        }
        states.addLast(s);
        dry = 0;
        newestAge = age;
        held = 0;
    }

    /**
     * Drops every state, so step returns null until the next add, and that add starts fresh
     * because there is no previous state.
     */
    void clear() {
        states.clear();
        at = 0;
        rate = 1;
    }

    /// ticks the displayed state trails the newest one; NaN when the last step was waiting or had nothing to show.
    double stale() {
        return stale;
    }

    /// advance one tick and return the state to display, or null when the buffer is empty.
    VehicleState step() {
        stale = Double.NaN;
        if (states.isEmpty()) return null;
        // Whole states still ahead of the playhead: with 5 states and at = 0.4 this is 3.6.
        double inHand = states.size() - 1 - at;
        if (inHand > BACKLOG) {
            // far behind: drop the oldest states down to the target delay
            while (states.size() - 1 > DELAY + 1.0) states.pollFirst();
            at = 0;
            rate = 1.0;
            inHand = states.size() - 1;
            devSkipped++;
        }
        // Steers toward DELAY states in hand: 3.5 in hand gives (3.5 - 1.5) * 0.05 = 0.1, so want
        // = 1.1, while 0 in hand gives 0.925.
        double want = 1.0 + Mth.clamp((inHand - DELAY) * RATE_GAIN, -RATE_SPAN, RATE_SPAN);
        // The slew limit means going from 1.0 to 1.1 takes 25 steps, so the playback speed never
        // jumps.
        rate += Mth.clamp(want - rate, -RATE_SLEW, RATE_SLEW);
        at += rate;
        // Each whole tick of playhead consumes the oldest state, but the last one is always kept
        // so there is something to show.
        while (at >= 1.0 && states.size() > 1) {
            states.pollFirst();
            at -= 1.0;
        }
        VehicleState a = states.peekFirst();
        boolean waiting = false;
        // Only one state is left and the playhead is past it, so the step coasts; once COAST ticks
        // have passed, the playhead is pinned and the step counts as waiting.
        if (states.size() == 1 && at > 0) {
            dry++;
            if (at > COAST) {
                at = COAST;
                waiting = true;
                if (!a.asleep()) devWaited++;
            } else if (!a.asleep()) {
                devCoasted++;
            }
        }
        if (!waiting) {
            // Age of the shown state: the newest state's age on arrival, plus steps since that
            // arrival, plus how far the playhead trails the newest state.
            stale = newestAge + held + (states.size() - 1 - at);
        }
        held++;
        if (states.size() == 1) return coast(a, at);
        // Second-oldest state, which the interpolation blends toward.
        VehicleState b = states.stream().skip(1).findFirst().orElse(a);
        return between(a, b, at);
    }

    /// extrapolates a displayed state forward by the smoothed playback lag.
    static final class Ahead {
        private static final double MOST      = 10.0;  // max lead, ticks
        private static final double MOST_RISE = 1.0;   // max vertical extrapolation, blocks
        private static final double LEAD_EASE = 0.1;
        private static final double LEAD_SLEW = 0.05;  // max lead change per call
        private static final double EASE      = 0.2;   // velocity smoothing
        private double lead;
        private double vx;
        private double vy;
        private double vz;
        private double wy;
        private boolean started;

        double lead() {
            return lead;
        }

        VehicleState of(VehicleState s, double stale) {
            // A NaN staleness (waiting) keeps the lead where it is; otherwise the target is
            // clamped to 0..MOST ticks.
            double want = Double.isNaN(stale) ? lead : Mth.clamp(stale, 0.0, MOST);
            if (!started) {
                lead = Double.isNaN(stale) ? StatePlayback.DELAY : want;
                vx = s.vx();
                vy = s.vy();
                vz = s.vz();
                wy = s.wy();
                started = true;
            } else {
                // The lead moves 10% of the gap per call, but at most 0.05 ticks, so a 2-tick gap
                // closes linearly until it is under 0.5 ticks and then eases in.
                lead += Mth.clamp((want - lead) * LEAD_EASE, -LEAD_SLEW, LEAD_SLEW);
                vx += (s.vx() - vx) * EASE;
                vy += (s.vy() - vy) * EASE;
                vz += (s.vz() - vz) * EASE;
                wy += (s.wy() - wy) * EASE;
            }
            if (StatePlayback.AHEAD && !s.asleep()) {
                // At the default 1.5-tick lead, t is 0.075 s.
                double t = lead * 0.05; // ticks -> seconds
                // position along an arc turning at yaw rate wy
                double x = s.x() + vx * t + 0.5 * wy * vz * t * t;
                double z = s.z() + vz * t - 0.5 * wy * vx * t * t;
                // A large vertical speed can shift the shown state by at most MOST_RISE either
                // way.
                double y = s.y() + Mth.clamp(vy * t, -MOST_RISE, MOST_RISE);
                // The yaw advance wy·t is applied in the world frame, before the current
                // orientation.
                Quaterniond q = new Quaterniond().rotationY(wy * t)
                    .mul(new Quaterniond(s.qx(), s.qy(), s.qz(), s.qw()).normalize()).normalize();
                // Only the pose is extrapolated; velocities, steer and wheel data pass through
                // from s unsmoothed.
                return new VehicleState(x, y, z, (float) q.x, (float) q.y, (float) q.z, (float) q.w,
                    s.vx(), s.vy(), s.vz(), s.wx(), s.wy(), s.wz(),
                    s.steer(), s.travel(), s.spinRate(), s.asleep(), s.drive());
            }
            return s;
        }
    }

    /**
     * True when the states are more than FAR blocks apart; the squared comparison avoids a square
     * root.
     */
    private static boolean far(VehicleState a, VehicleState b) {
        double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
        return dx * dx + dy * dy + dz * dz > FAR * FAR;
    }

    private static VehicleState coast(VehicleState a, double ticks) {
        if (ticks <= 0 || a.asleep()) return a;
        // Coasting is linear only: orientation is held, so the shown state does not turn while
        // coasting.
        double t = ticks * 0.05; // ticks -> seconds
        return new VehicleState(
            a.x() + a.vx() * t, a.y() + a.vy() * t, a.z() + a.vz() * t,
            a.qx(), a.qy(), a.qz(), a.qw(), a.vx(), a.vy(), a.vz(),
            a.wx(), a.wy(), a.wz(), a.steer(), a.travel(), a.spinRate(), a.asleep(), a.drive());
    }

    private static VehicleState between(VehicleState a, VehicleState b, double k) {
        // Here k is the fractional playhead in [0, 1), because step consumes whole ticks before
        // calling.
        if (k <= 0) return a;
        Quaterniond q = new Quaterniond(a.qx(), a.qy(), a.qz(), a.qw()).normalize()
            .slerp(new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw()).normalize(), k).normalize();
        // the two states can carry different wheel counts — lerp the overlap
        int n = Math.min(a.travel().length, b.travel().length);
        // The result has the shorter of the two wheel counts.
        float[] travel = new float[n];
        for (int i = 0; i < n; i++) travel[i] = (float) Mth.lerp(k, a.travel()[i], b.travel()[i]);
        float f = (float) k;
        // spinRate, asleep and drive take b's values instead of being blended.
        return new VehicleState(
            Mth.lerp(k, a.x(), b.x()), Mth.lerp(k, a.y(), b.y()), Mth.lerp(k, a.z(), b.z()),
            (float) q.x, (float) q.y, (float) q.z, (float) q.w,
            Mth.lerp(f, a.vx(), b.vx()), Mth.lerp(f, a.vy(), b.vy()), Mth.lerp(f, a.vz(), b.vz()),
            Mth.lerp(f, a.wx(), b.wx()), Mth.lerp(f, a.wy(), b.wy()), Mth.lerp(f, a.wz(), b.wz()),
            Mth.lerp(f, a.steer(), b.steer()), travel, b.spinRate(), b.asleep(), b.drive());
    }
}
