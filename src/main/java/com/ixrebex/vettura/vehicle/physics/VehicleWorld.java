/*
 * The contract between vehicle physics and a world, with mutable result holders that callers reuse
 * across queries. `ground` fills a `Ground` and `solid` fills a `Push`, and a return value of
 * false means the holder was not written for this call.
 */
package com.ixrebex.vettura.vehicle.physics;

/**
 * What the vehicle physics asks of the world: where the ground is under a point, and what a point
 * is standing in.
 */
public interface VehicleWorld {

    /** What kind of surface answered a ground query. */
    enum Source { NONE, ROAD, EARTH, SMOOTH, BLOCK }

    /** Reusable result of a ground query. */
    final class Ground {
        public double height;
        /**
         * The default normal points straight up.
         */
        public double nx, ny = 1.0, nz;
        public double grip = 1.0;
        public boolean found;
        public Source source = Source.NONE;

        /**
         * Every call marks the result as found.
         */
        public void set(double height, double nx, double ny, double nz, double grip, Source source) {
            this.height = height;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.grip = grip;
            this.source = source;
            this.found = true;
        }

        /**
         * Only `found` and `source` are reset, and the height, normal and grip keep their previous
         * values, so a reader must check `found` first.
         */
        public void none() {
            found = false;
            source = Source.NONE;
        }
    }

    /**
     * Support under {@code (x, z)}, searched between {@code yTop} and {@code yBottom}.
     *
     * @return whether the query could be answered; {@code out} holds the answer when it could.
     */
    boolean ground(double x, double z, double yHint, double yTop, double yBottom, Ground out);

    /**
     * What the point {@code (x, y, z)} is standing in.
     *
     * @return whether the point has to be pushed out; {@code out} then holds the direction and depth.
     */
    boolean solid(double x, double y, double z, Push out);

    /** A contact to push out of. {@link #set} leaves no mass and no other body, as for the static world. */
    final class Push {
        public double nx, ny, nz, depth;
        public double mass, vx, vy, vz;
        /**
         * `set` sets this to null.
         */
        public Object other;

        /** Whether this contact may be resolved by stepping up, see {@link #mayStep}. */
        public boolean low;

        public double sink;

        public static final double LAND = 0.05;

        /** Highest rise, in blocks, taken as a step rather than a wall. */
        public static final double STEP_UP = 0.501;

        /** Whether an upward push of {@code up} may replace a sideways push of {@code side}: only for
         *  low contacts, when the side way is the shorter one and {@code up} is within a step. */
        public boolean mayStep(double up, double side) {
            // For example, up = 0.4 and side = 0.2 allow a step on a low contact, but up = 0.6
            // does not, because it exceeds STEP_UP.
            return low && side < up && up <= STEP_UP;
        }

        /** Whether {@code top} is within a step above {@code floor}. */
        public static boolean onto(double top, double floor) {
            // For example, a top of 64.5 over a floor of 64.0 gives 0.5 ≤ 0.501, which counts as a
            // step.
            return top - floor <= STEP_UP;
        }

        /**
         * Only the direction and depth are written here, plus clearing `mass` and `other`. The
         * velocity, `low` and `sink` are left as they were.
         */
        public void set(double nx, double ny, double nz, double depth) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.depth = depth;
            mass = 0;
            other = null;
        }
    }

}
