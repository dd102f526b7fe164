/*
 * Builds a sparse map from packed block positions to light intensity for one lamp by casting a fan
 * of rays through block answers from a World. cast derives the lamp's right axis and sends rays at
 * even angular spacing from a point BACK behind the lamp. Each ray samples cells in STEP
 * increments, asks cell (which memoises answers in the caller's cache) and hands newly entered
 * cells to light, which scores them with the Pattern's fall-off. A visited set keeps each cell lit
 * at most once per cast, and fill then closes one-cell gaps between lit cells. levels turns the
 * summed intensities into light levels.
 */
package com.ixrebex.vettura.vehicle;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2FloatOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;

/// One head lamp's light field, cast as rays through the block world.
///
/// Rays fan out across and up from the lamp, walk in short steps and stop at the first
/// opaque cell or at the top of a surface. Every new cell a ray enters is lit by the
/// beam pattern's intensity at that point, and single-cell gaps between lit cells are
/// filled afterwards. The result is a sparse map of cell to summed intensity.
public final class HeadlightBeam {

    /// What a cell offers the light.
    public enum Cell {
        /// Nothing interrupts it.
        OPEN,
        /// Solid up to [HeadlightBeam.World#surfaceTop] within the cell: a ray stops
        /// once it is at or below that height.
        SURFACE,
        /// Stops the light entirely.
        OPAQUE
    }

    /// The block answers a cast asks for.
    public interface World {

        /**
         * Answers are memoised per packed position in the cache passed to cast, so each cell is
         * asked at most once per cache; keeping that cache in step with the world is left to the
         * caller.
         */
        Cell cell(int x, int y, int z);

        /// Height of a surface cell's top, within its cell.
        default double surfaceTop(int x, int y, int z) {
            // Read only for SURFACE cells; the default 1.0 makes a surface act as full height, so
            // a ray stops on its first sample inside it because any height within the cell is at
            // or below 1.
            return 1.0;
        }
    }

    /// The shape and strength of a beam.
    ///
    /// - `aimDown`: dip of the aim line below the lamp's axis, in degrees.
    /// - `across`, `below`, `above`: the field's half-width each side of the axis and
    ///   its extent down and up from the aim line, in degrees.
    /// - `reach`: the distance where the light ends.
    /// - `near`, `far`: intensity within [#NEAR] and at [#FAR_SHARE] of the reach.
    /// - `rightReach`: how much further the reach grows toward the right edge, as a
    ///   share of `reach`; 0 for symmetric beams.
    public record Pattern(double aimDown, double across, double below, double above,
                          double reach, double near, double far, double rightReach) { }

    /**
     * LOW reaches 40 blocks at and left of the axis and 40 × 1.15 = 46 at the right edge; on the
     * axis its near 7.5 falls to far 3.6 at 0.7 × 40 = 28 blocks.
     */
    public static final Pattern LOW = new Pattern(1.2, 24.0, 9.0, 5.0, 40.0, 7.5, 3.6, 0.15);
    /**
     * HIGH is symmetric and aimed along the axis; its far 4.5 exceeds near 3.0, so along rises
     * from 1 to 1.5 between NEAR and 0.7 × 70 = 49 blocks instead of falling.
     */
    public static final Pattern HIGH = new Pattern(0.0, 14.0, 5.0, 5.0, 70.0, 3.0, 4.5, 0.0);
    /**
     * REVERSE is wide (40° each side) and short: light ends 9 blocks out, with far 2.2 reached at
     * 6.3.
     */
    public static final Pattern REVERSE = new Pattern(2.0, 40.0, 12.0, 6.0, 9.0, 4.5, 2.2, 0.0);

    /// Distance within which the light keeps its full `near` intensity.
    public static final double NEAR = 4.0;

    /// How far ahead of the lamp, along its axis, a ray starts lighting cells.
    public static final double START = 0.4;
    /// Where `far` lands, as a share of `reach`.
    public static final double FAR_SHARE = 0.7;

    /// Step in block units: finer than a cell, so narrow objects stay casters.
    public static final double STEP = 0.3;

    /// Angle between neighbouring rays, across and up, in degrees.
    public static final double RAY_ACROSS = 1.5;
    /**
     * For LOW this gives rows at -9, -7.8, … 4.2 degrees from the aim line: twelve rows, the last
     * short of the 5° top because the next would be 5.4.
     */
    public static final double RAY_UP = 1.2;

    /// How far behind the lamp the rays start, in blocks.
    public static final double BACK = 2.5;
    /// Largest share of the light lost below the aim line.
    public static final double BELOW_LOSS = 0.4;

    private HeadlightBeam() {}

    /// Casts one lamp's field into `out`.
    ///
    /// - `(ox, oy, oz)`: the lamp's position.
    /// - `fwd`, `up`: the lamp's unit axis and up direction; right is their cross product.
    /// - `p`: the beam pattern.
    /// - `w`: the block answers.
    /// - `out`: intensity per cell, summed over every ray that lights it.
    /// - `cache`: reused cell answers.
    public static void cast(double ox, double oy, double oz, double[] fwd,
                            double[] up, Pattern p, World w, Long2FloatOpenHashMap out,
                            Long2ObjectOpenHashMap<Cell> cache) {
        // right = fwd × up; with fwd and up perpendicular unit vectors it is a unit vector too,
        // which keeps every ray direction at unit length so ray and light distances are in blocks.
        double[] right = {fwd[1] * up[2] - fwd[2] * up[1],
                fwd[2] * up[0] - fwd[0] * up[2],
                fwd[0] * up[1] - fwd[1] * up[0]};
        var b = new Beam(ox, oy, oz, fwd, up, right, p);
        // visited is new for each cast, so within one cast only the first ray to enter a cell
        // lights it; out is never cleared here, so casting several lamps into the same map sums
        // their light. lit keeps first-lit order for fill and litSet answers membership.
        var visited = new LongOpenHashSet();
        var lit = new LongArrayList();
        var litSet = new LongOpenHashSet();
        // All rays share one origin BACK behind the lamp; light measures sideways angles from the
        // same point, so ray spacing and beam edges agree.
        double sx = ox - fwd[0] * BACK, sy = oy - fwd[1] * BACK, sz = oz - fwd[2] * BACK;
        // Sweeps one spacing past each edge (for LOW, -25.5° to 25.5°, 35 rays) so edge cells
        // still get a ray; the 1e-6 keeps the last step from being lost to rounding in the
        // repeated additions.
        for (double h = -p.across() - RAY_ACROSS; h <= p.across() + RAY_ACROSS + 1e-6; h += RAY_ACROSS) {
            double hr = Math.toRadians(h);
            // rays toward the right reach further by rightReach
            double reach = p.reach() * (1 + p.rightReach() * Math.max(0, h / p.across()));
            for (double v = -p.below(); v <= p.above() + 1e-6; v += RAY_UP) {
                // v is measured from the aim line, so subtracting aimDown turns it into the angle
                // from the lamp's axis.
                double vr = Math.toRadians(v - p.aimDown());
                double cv = Math.cos(vr);
                // Spherical direction cos(vr)·(cos(hr)·fwd + sin(hr)·right) + sin(vr)·up.
                double dx = fwd[0] * cv * Math.cos(hr) + right[0] * cv * Math.sin(hr) + up[0] * Math.sin(vr);
                double dy = fwd[1] * cv * Math.cos(hr) + right[1] * cv * Math.sin(hr) + up[1] * Math.sin(vr);
                double dz = fwd[2] * cv * Math.cos(hr) + right[2] * cv * Math.sin(hr) + up[2] * Math.sin(vr);
                // The length includes BACK because the ray starts behind the lamp.
                ray(b, sx, sy, sz, dx, dy, dz, reach + BACK, w, out, cache, visited, lit, litSet);
            }
        }
        // fill runs once after every ray so it sees all lit cells.
        fill(b, w, out, cache, visited, lit, litSet);
    }

    /// Lights every unvisited, non-opaque cell that lies in a one-cell gap between two
    /// lit cells on the same level, so the field has no holes between rays.
    private static void fill(Beam b, World w, Long2FloatOpenHashMap out,
                             Long2ObjectOpenHashMap<Cell> cache, LongOpenHashSet visited,
                             LongArrayList lit, LongOpenHashSet litSet) {
        // n is fixed before the loop and filled cells go to the separate added list, so a filled
        // cell never anchors another gap: only single-cell gaps close, not longer runs.
        int n = lit.size();
        var added = new LongArrayList();
        var addedSet = new LongOpenHashSet();
        for (int i = 0; i < n; i++) {
            long key = lit.getLong(i);
            int x = BlockPos.getX(key), y = BlockPos.getY(key), z = BlockPos.getZ(key);
            for (int[] s : SIDES) {
                int gx = x + s[0], gz = z + s[1];
                long gap = BlockPos.asLong(gx, y, gz);
                // A gap qualifies when it was never visited and the cell two steps further in the
                // same direction is lit, e.g. lit (5, y, 5) and (7, y, 5) with (6, y, 5) unvisited
                // lights (6, y, 5). Cells visited but left unlit, such as faint ones, are skipped.
                if (visited.contains(gap) || !litSet.contains(BlockPos.asLong(gx + s[0], y, gz + s[1]))) {
                    continue;
                }
                var c = cell(w, cache, gx, y, gz, gap);
                // Opaque gaps are not marked visited and stay unlit.
                if (c == Cell.OPAQUE) {
                    continue;
                }
                visited.add(gap);
                // Scored at the surface top for SURFACE cells and at mid-height otherwise, as in
                // ray.
                light(b, gx, y, gz, c == Cell.SURFACE ? w.surfaceTop(gx, y, gz) : 0.5, gap, out, added, addedSet);
            }
        }
    }

    /**
     * Four horizontal directions as (dx, dz); gaps are sought only within one level.
     */
    private static final int[][] SIDES = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};


    private static Cell cell(World w, Long2ObjectOpenHashMap<Cell> cache, int x, int y,
                             int z, long key) {
        // Memoises World.cell per key, which must be the packing of (x, y, z).
        var c = cache.get(key);
        if (c == null) {
            c = w.cell(x, y, z);
            cache.put(key, c);
        }
        return c;
    }

    private static void light(Beam b, int x, int y, int z, double at, long key,
                              Long2FloatOpenHashMap out, LongArrayList lit,
                              LongOpenHashSet litSet) {
        // evaluated at the cell's centre, at height `at` within the cell
        double light = light(b, x + 0.5 - b.ox, y + at - b.oy, z + 0.5 - b.oz);
        // Faint cells enter neither out nor lit, so they add no light and anchor no fill gap.
        if (light <= 0.02) {
            // too faint to count
            return;
        }
        // several rays lighting one cell add up
        out.addTo(key, (float) light);
        // lit receives each key once, in first-lit order.
        if (litSet.add(key)) {
            lit.add(key);
        }
    }

    /**
     * f, r and u are the point's coordinates along fwd, right and up, and d its distance. Points
     * behind the lamp plane, outside the side angle, above the top angle or beyond reach score 0;
     * the rest score near × along × across × vertical.
     */
    private static double light(Beam b, double vx, double vy, double vz) {
        Pattern p = b.p;
        double f = vx * b.fwd[0] + vy * b.fwd[1] + vz * b.fwd[2];
        if (f <= 0) {
            return 0;
        }
        double r = vx * b.right[0] + vy * b.right[1] + vz * b.right[2];
        double u = vx * b.up[0] + vy * b.up[1] + vz * b.up[2];
        double flat = Math.sqrt(f * f + r * r);
        double d = Math.sqrt(flat * flat + u * u);
        // the sideways angle is measured from BACK behind the lamp, so a point
        // abreast of the lamp still falls inside the beam
        double share = Math.toDegrees(Math.atan2(r, f + BACK)) / p.across();
        if (Math.abs(share) >= 1) {
            return 0;
        }
        // v is the angle above the aim line: elevation from the axis plus the dip. For LOW a point
        // 10° below the axis gives v = -8.8 and vs ≈ 0.98.
        double v = Math.toDegrees(Math.atan2(u, flat)) + p.aimDown();
        double vs = v < 0 ? -v / p.below() : v / p.above();
        // Only the top edge cuts off; below the aim line vertical bottoms out at 1 - 0.4 = 0.6, so
        // light far below is dimmed, not removed.
        if (vs >= 1 && v > 0) {
            return 0;
        }
        // further at the right
        double reach = p.reach() * (1 + p.rightReach() * Math.max(0, share));
        double farAt = reach * FAR_SHARE;
        if (d >= reach) {
            return 0;
        }
        // full strength within NEAR, a logarithmic fall to `far` at farAt, then a
        // smooth fade to nothing at the reach
        double along;
        if (d <= NEAR) {
            along = 1;
        } else if (d <= farAt) {
            // For LOW on the axis, at d = 4 along is 1 and at d = 28 it is 1 - 0.52 × ln 7 / ln 7
            // = 0.48, giving 7.5 × 0.48 = 3.6, the far value.
            along = 1 - (1 - p.far() / p.near()) * Math.log(d / NEAR) / Math.log(farAt / NEAR);
        } else {
            double t = (d - farAt) / (reach - farAt);
            // Smoothstep from far/near at farAt down to 0 at reach; t = 0.5 keeps half of
            // far/near.
            along = p.far() / p.near() * (1 - t * t * (3 - 2 * t));
        }
        // across falls as 1 - share², e.g. 0.75 at half the side angle; above the aim line
        // vertical falls as 1 - vs², e.g. LOW at v = 4.2 (vs 0.84) gives 0.29.
        double across = 1 - share * share;
        double vertical = v > 0 ? 1 - vs * vs : 1 - BELOW_LOSS * Math.min(1, vs * vs);
        return p.near() * along * across * vertical;
    }

    /// Rounds intensities to light levels of at most 15, dropping cells that round to 0.
    public static Long2ByteOpenHashMap levels(Long2FloatOpenHashMap light) {
        var out = new Long2ByteOpenHashMap(light.size());
        for (var e : light.long2FloatEntrySet()) {
            // Math.round rounds halves up: 7.5 becomes 8, 0.49 becomes 0 and is dropped, and any
            // sum above 15 is clamped to 15.
            int level = Math.min(15, Math.round(e.getFloatValue()));
            if (level > 0) {
                out.put(e.getLongKey(), (byte) level);
            }
        }
        return out;
    }

    /**
     * Bundles the lamp frame and pattern for the helpers; the arrays are held by reference, not
     * copied.
     */
    private record Beam(double ox, double oy, double oz, double[] fwd, double[] up,
                        double[] right, Pattern p) { }

    /// Walks one ray in [#STEP] steps, lighting each new cell it enters, and stops at an
    /// opaque cell or at the top of a surface.
    private static void ray(Beam b, double sx, double sy, double sz, double dx, double dy,
                            double dz, double reach, World w, Long2FloatOpenHashMap out,
                            Long2ObjectOpenHashMap<Cell> cache, LongOpenHashSet visited,
                            LongArrayList lit, LongOpenHashSet litSet) {
        // last marks the current cell so a lookup happens only on crossing into a new one; c and
        // top carry over between samples in the same cell for the surface test.
        long last = Long.MIN_VALUE;
        var c = Cell.OPEN;
        double top = 1;
        // ahead is the cosine between ray and axis, used to turn the START offset along the axis
        // into a distance along the ray.
        double ahead = dx * b.fwd[0] + dy * b.fwd[1] + dz * b.fwd[2];
        // Below 0.05 the start distance (BACK + START) / ahead would exceed 58 blocks.
        if (ahead <= 0.05) {
            return; // the ray barely moves forward
        }
        // start START ahead of the lamp, measured along its axis
        for (double d = (BACK + START) / ahead; d <= reach; d += STEP) {
            double py = sy + dy * d;
            int x = (int) Math.floor(sx + dx * d);
            int y = (int) Math.floor(py);
            int z = (int) Math.floor(sz + dz * d);
            long key = BlockPos.asLong(x, y, z);
            if (key != last) {
                last = key;
                c = cell(w, cache, x, y, z, key);
                if (c == Cell.OPAQUE) {
                    return;
                }
                if (c == Cell.SURFACE) {
                    top = w.surfaceTop(x, y, z);
                }
                // Later rays entering an already visited cell pass through it using the cached
                // answer but do not light it again.
                if (visited.add(key)) {
                    light(b, x, y, z, c == Cell.SURFACE ? top : 0.5, key, out, lit, litSet);
                    // an open cell over a surface also lights the surface below it
                    if (c == Cell.OPEN) {
                        // A ray skimming just above the ground may never sample inside the surface
                        // cell, so the open cell's lower neighbour is lit here at its top height.
                        long below = BlockPos.asLong(x, y - 1, z);
                        if (cell(w, cache, x, y - 1, z, below) == Cell.SURFACE && visited.add(below)) {
                            light(b, x, y - 1, z, w.surfaceTop(x, y - 1, z), below, out, lit, litSet);
                        }
                    }
                }
            }
            // py - y is the ray's height within the cell; a SURFACE cell stops the ray only once
            // it is at or below the top, so a ray passing over a low surface lights it and carries
            // on.
            if (c == Cell.SURFACE && py - y <= top) {
                return; // the ray has reached the surface
            }
        }
    }

}
