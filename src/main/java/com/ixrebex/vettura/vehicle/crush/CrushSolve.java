/*
 * Simulates a wall pushing into a node-and-beam frame and returns each node's lasting
 * displacement. hit copies node positions into flat xyz arrays and sets up each beam's rest
 * length, stiffness, damping and yield force. A fixed-step loop then computes beam forces and
 * moves the nodes. While pressing, it also advances the wall, which shoves nodes it has passed and
 * loses speed for the momentum it hands over. Once the wall slows or time runs out, the frame
 * settles for a fixed number of steps, and each node's movement is limited and added to the
 * earlier dents.
 */
package com.ixrebex.vettura.vehicle.crush;

import java.util.Arrays;

/**
 * Mass-spring crumple solver. The frame is a set of nodes joined by beams; a wall is driven
 * into it along the hit normal at the impact speed until the frame has taken up the car's
 * motion, and the frame is then left to settle. Beams pushed or pulled past their yield
 * force take a new rest length, which is what leaves a lasting dent.
 */
public final class CrushSolve {
    private CrushSolve() {}

    /** The new total displacement of each node (it replaces the previous one), how far the
     * wall travelled, and the step at which it stopped pressing. */
    public record Result(float[] moved, double depth, int steps) {}

    /**
     * Scaled by the cell area and each beam's hardness to give that beam's yield force.
     */
    public static final double YIELD = 30_000.0;           // yield stress
    /**
     * A beam exactly one cell long gets a natural frequency of this many radians per second, since
     * k/m = RATE² there.
     */
    static final double RATE     = 500.0;    // spring rate, 1/s
    static final double DAMPING  = 0.12;     // damping ratio
    /**
     * Fixed step; 700 pressing steps make 0.28 s and 90 settling steps make 0.036 s.
     */
    static final double DT       = 4e-4;       // s
    /**
     * Keeps the starting rest length of a beam squashed by an earlier dent from falling below half
     * its built length.
     */
    static final double LEAST    = 0.5;      // shortest rest length, as a share of the built length
    static final double MOST     = 1.25;     // longest rest length, the same
    /**
     * Each axis of the returned displacement is clamped to ±2.5.
     */
    static final double MOST_MOVE = 2.5;     // largest displacement on any axis
    static final int    MOST_STEPS  = 700;           // ~0.28 s of impact
    /**
     * Number of steps the frame keeps settling after the wall stops pressing.
     */
    static final int    SPRING_BACK = 90;

    /**
     * Drives a wall along the normal ({@code nx, ny, nz}) into the frame at speed {@code v},
     * starting from the displacement {@code bends} (may be {@code null}), then lets it settle.
     *
     * @return the result, or {@code null} if there is nothing to hit or the simulation diverged
     */
    public static Result hit(CrushFrame frame, float[] bends, double nx, double ny, double nz, double v) {
        double nn = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Rejects a zero-length normal, a speed of 0.05 or less and an empty frame; the negated
        // form also rejects NaN inputs.
        if (!(nn > 1e-9 && v > 0.05 && frame.count != 0)) return null;

        // The normal must be unit length so that projections onto it are distances.
        nx /= nn; ny /= nn; nz /= nn;
        // Node data is stored flat, three doubles per node, so node i's axis q sits at i*3+q.
        int N = frame.count, E = frame.a.length;
        double[] x = new double[N * 3], vel = new double[N * 3], f = new double[N * 3];
        // start from where the nodes already are, including earlier dents
        for (int i = 0; i < N * 3; i++) x[i] = frame.rest[i] + (bends == null ? 0 : bends[i]);

        double[] L0 = new double[E], k = new double[E], c = new double[E], Ymax = new double[E];
        double cellArea = frame.spacing * frame.spacing;
        double nodeMass = frame.nodeMass;
        for (int e = 0; e < E; e++) {
            // the current length is the rest length, but never shorter than the least allowed
            L0[e] = Math.max(frame.length[e] * LEAST, len(x, frame.a[e], frame.b[e]));
            // Stiffness falls with built length: nodeMass 2, spacing 0.5 and length 0.5 give k =
            // 2·500²·1 = 500000, and a beam twice as long gets half that.
            k[e] = nodeMass * RATE * RATE * frame.spacing / frame.length[e];
            // Damping is 2·ζ·m·ω with ω = RATE, the same for every beam whatever its length.
            c[e] = 2 * DAMPING * nodeMass * RATE;
            // force at which the beam yields
            Ymax[e] = YIELD * cellArea * frame.hard[e];
        }

        // the wall starts at the foremost node along the normal
        double plane = Double.POSITIVE_INFINITY;
        // plane is the smallest projection on the normal; the wall moves toward larger
        // projections, so it starts at the node it meets first.
        for (int i = 0; i < N; i++) plane = Math.min(plane, x[i * 3] * nx + x[i * 3 + 1] * ny + x[i * 3 + 2] * nz);
        // back is the moving wall position; plane stays fixed so back − plane is the depth
        // travelled.
        double back = plane;
        double wv = v;
        int STEPS = 0;                              // where the wall stopped, so we may let go

        boolean pressing = true;
        for (int s = 0; s < MOST_STEPS + SPRING_BACK; s++) {
            // Stops pressing once the wall speed falls to 2% of the impact speed or after
            // MOST_STEPS; this runs once, since pressing then stays false.
            if (pressing && (wv <= v * 0.02 || s >= MOST_STEPS)) {
                // the wall has stopped or run out of time: let the frame spring back
                pressing = false;
                STEPS = s;
            }
            // STEPS is at most MOST_STEPS, so the settling phase always fits inside the loop bound
            // and ends here.
            if (!pressing && s >= STEPS + SPRING_BACK) break;

            // Forces are rebuilt from scratch each step.
            Arrays.fill(f, 0);
            for (int e = 0; e < E; e++) {
                int a = frame.a[e] * 3, b = frame.b[e] * 3;
                double dx = x[b] - x[a], dy = x[b + 1] - x[a + 1], dz = x[b + 2] - x[a + 2];
                double L = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Skips coincident nodes, whose direction is undefined.
                if (L < 1e-9) continue;
                dx /= L; dy /= L; dz /= L;

                // past the yield force the rest length gives way, within its limits;
                // a beam already shorter than built holds more before it gives
                double built = frame.length[e];
                // Positive when stretched; with the unit vector pointing from a to b, a positive
                // force pulls a toward b and b toward a.
                double force = k[e] * (L - L0[e]);       // + stretched, − compressed
                // Example: built 1.0 and current rest 0.8 raise the yield force by 1.25; a beam at
                // or above its built length uses Ymax unchanged.
                double yield = Ymax[e] * Math.max(1.0, built / L0[e]);
                // Moving the rest length to L + yield/k leaves the beam carrying exactly −yield; k
                // 1000, yield 100, L 0.8 and L0 1.0 give force −200, so L0 becomes 0.9 and the
                // force −100.
                if (force < -yield && L0[e] > built * LEAST)    L0[e] = Math.max(built * LEAST, L + yield / k[e]);
                else if (force >  yield && L0[e] < built * MOST) L0[e] = Math.min(built * MOST, L - yield / k[e]);
                // Recomputed so this step uses the yielded rest length.
                force = k[e] * (L - L0[e]);

                // Rate at which the ends separate along the beam, positive when b moves away from
                // a, so the damping term opposes the change in length.
                double vApart = (vel[b] - vel[a]) * dx + (vel[b + 1] - vel[a + 1]) * dy + (vel[b + 2] - vel[a + 2]) * dz;
                force += c[e] * vApart;

                // Equal and opposite, so beam forces add no net momentum.
                f[a] += force * dx; f[a + 1] += force * dy; f[a + 2] += force * dz;
                f[b] -= force * dx; f[b + 1] -= force * dy; f[b + 2] -= force * dz;
            }

            // while springing back, velocities are damped so the dent does not bounce out
            double keep = pressing ? 1.0 : 0.9;
            for (int i = 0; i < N; i++) {
                // Pinned nodes never move from their starting position.
                if (frame.pinned[i]) continue;
                for (int q = 0; q < 3; q++) {
                    // Velocity first, then position with the new velocity; every free node has the
                    // same mass, and while settling each step removes a tenth of the velocity.
                    vel[i * 3 + q] = (vel[i * 3 + q] + f[i * 3 + q] / nodeMass * DT) * keep;
                    x[i * 3 + q] += vel[i * 3 + q] * DT;
                }
            }

            // The wall neither moves nor pushes during settling.
            if (!pressing) continue;

            back += wv * DT;
            // Stops scanning once the wall has no speed left.
            for (int i = 0; i < N && wv > 0; i++) {
                // Projection of the node on the normal; a value below back means the wall has
                // passed it.
                double at = x[i * 3] * nx + x[i * 3 + 1] * ny + x[i * 3 + 2] * nz;
                if (at >= back) continue;                         // still in front of the wall

                // a pinned node stops the wall dead
                if (frame.pinned[i]) { wv = 0; break; }

                // push the node out to the wall; if it is slower than the wall, speed it up
                // and take that momentum from the wall
                x[i * 3]     += nx * (back - at);
                x[i * 3 + 1] += ny * (back - at);
                x[i * 3 + 2] += nz * (back - at);
                // Node speed along the normal.
                double vPlane = vel[i * 3] * nx + vel[i * 3 + 1] * ny + vel[i * 3 + 2] * nz;
                // A node already moving at least as fast as the wall keeps its velocity.
                if (vPlane >= wv) continue;
                // Raises the node's normal speed to exactly the wall speed.
                double exchanged = wv - vPlane;
                vel[i * 3]     += nx * exchanged;
                vel[i * 3 + 1] += ny * exchanged;
                vel[i * 3 + 2] += nz * exchanged;
                // Momentum is kept against the whole car mass: nodeMass 2, mass 1000, wv 10 and a
                // node at rest give exchanged 10, so wv drops by 0.02 to 9.98.
                wv -= frame.nodeMass * exchanged / frame.mass;
            }
        }

        float[] out = new float[N * 3];
        // no node moves farther than the wall went plus half a cell; a non-finite value means the run diverged
        double reach = (back - plane) + frame.spacing / 2;
        for (int i = 0; i < N; i++) {
            double mx = 0, my = 0, mz = 0;
            for (int q = 0; q < 3; q++) {
                // Movement from this hit alone, measured against the starting shape including
                // earlier bends.
                double mv = x[i * 3 + q] - frame.rest[i * 3 + q] - (bends == null ? 0 : bends[i * 3 + q]);
                if (!Double.isFinite(mv)) return null;
                switch (q) { case 0 -> mx = mv; case 1 -> my = mv; default -> mz = mv; }
            }
            double mm = Math.sqrt(mx * mx + my * my + mz * mz);
            // Scales the whole vector, keeping its direction: a movement 0.8 long with reach 0.4
            // is halved.
            double clamp = mm > reach ? reach / mm : 1;
            for (int q = 0; q < 3; q++) {
                // The returned value is the new total: earlier bends plus this hit's limited
                // movement, then clamped per axis to ±MOST_MOVE.
                double mv = (bends == null ? 0 : bends[i * 3 + q]) + (q == 0 ? mx : q == 1 ? my : mz) * clamp;
                out[i * 3 + q] = (float) Math.max(-MOST_MOVE, Math.min(MOST_MOVE, mv));
            }
        }
        // depth is the wall travel back − plane; STEPS is the step at which pressing ended.
        return new Result(out, back - plane, STEPS);
    }

    /**
     * Distance between nodes a and b in the flat position array.
     */
    private static double len(double[] x, int a, int b) {
        double dx = x[a * 3] - x[b * 3], dy = x[a * 3 + 1] - x[b * 3 + 1], dz = x[a * 3 + 2] - x[b * 3 + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
