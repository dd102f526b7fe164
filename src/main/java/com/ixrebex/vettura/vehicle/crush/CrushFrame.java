/*
 * Builds a deformable lattice over a vehicle's body boxes: lattice points within half a spacing of
 * a box become nodes, nodes inside the cab span that are enclosed by shell are pinned, and every
 * neighbouring pair of nodes among the 26 neighbours is joined by a beam. Each beam's stiffness
 * multiplies a smooth cab-span hardness, a strength that depends on height, a hashed per-beam
 * variation and an overall strength. Everything is computed once at construction and exposed as
 * public arrays indexed by node, beam or lattice point. field then spreads per-node vectors over
 * the whole lattice, and move samples that field trilinearly at any point.
 */
package com.ixrebex.vettura.vehicle.crush;

import com.ixrebex.vettura.vehicle.VehicleLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A vehicle body's resting shape as a lattice of nodes joined to their neighbours by beams:
 * where the nodes rest, which nodes are held fixed, and how stiff each beam is.
 *
 * <p>
 * Beams are stiffer near the cab span, stronger low on the body than high, and vary slightly
 * from beam to beam by a hash of their endpoints.
 */
public final class CrushFrame {
    /** Default distance between neighbouring nodes, in blocks. */
    public static final double SPACING = 0.3;

    static final double CABIN = 3.0;

    /** The distance beyond the cab span over which node hardness falls off. */
    static final double BLEND = 0.45;

    /** Heights above the body's bottom between which beam strength falls from STRONG to WEAK. */
    static final double LOW = 0.45, HIGH = 0.95;

    /** Beam strength factor below LOW and above HIGH. */
    static final double STRONG = 1.5, WEAK = 0.55;

    /** The share by which each beam's stiffness varies from its neighbours'. */
    static final double UNEVEN = 0.4;

    /** The distance between neighbouring lattice points. */
    public final double spacing;

    /** The lattice origin along each axis. */
    public final double f0, r0, y0;

    /** Lattice point counts along each axis, and the node index at each lattice point (or -1). */
    public final int nf, nr, ny;
    /**
     * Flat lattice index (i * nr + j) * ny + k, with f outermost and y innermost.
     */
    public final int[] cell;

    /** Per node: rest position, its lattice point, and whether the frame holds it fixed. */
    public final int count;

    /**
     * Three floats per node in f, r, y order; count is derived from this array's length.
     */
    public final float[] rest;
    /**
     * The flat lattice index of each node, the inverse of cell.
     */
    public final int[] point;
    public final boolean[] pinned;

    /** The frame's total mass. */
    public final double mass;

    /** {@link #mass} shared evenly between the nodes. */
    public final double nodeMass;

    /**
     * The beams, by node, with their rest lengths and stiffness.
     *
     * <p>
     * Each pair of neighbouring nodes is listed once.
     */
    public final int[] a, b;
    /**
     * length is the rest distance between a beam's two nodes; hard is its final stiffness.
     */
    public final float[] length, hard;

    private CrushFrame(
            double spacing,
            double f0,
            double r0,
            double y0,
            int nf,
            int nr,
            int ny,
            int[] cell,
            float[] rest,
            int[] point,
            int[] a,
            int[] b,
            float[] length,
            float[] hard,
            boolean[] pinned,
            double mass
    ) {
        this.spacing = spacing;
        this.f0 = f0;
        this.r0 = r0;
        this.y0 = y0;
        this.nf = nf;
        this.nr = nr;
        this.ny = ny;
        this.cell = cell;
        this.count = rest.length / 3;
        this.rest = rest;
        this.point = point;
        this.a = a;
        this.b = b;
        this.length = length;
        this.hard = hard;
        this.pinned = pinned;
        this.mass = mass;
        // The divisor is at least 1, so a frame with no nodes gets a node mass equal to the whole
        // mass instead of dividing by zero.
        nodeMass = mass / Math.max(1, count);
    }

    /** Builds the frame over a layout's body boxes, with the cab span from the layout or its cab seats. */
    public static CrushFrame of(VehicleLayout layout, double mass) {
        // Each box becomes the row f0, f1, r0, r1, y0, y1, which is the pair order the box-based
        // builder reads.
        double[][] boxes = new double[layout.body.size()][];
        for (int i = 0; i < boxes.length; i++) {
            VehicleLayout.Box x = layout.body.get(i);
            boxes[i] = new double[] { x.f0(), x.f1(), x.r0(), x.r1(), x.y0(), x.y1() };
        }

        // With no cab seat, lo stays +∞, so lo - 0.5 is not finite and the box-based builder falls
        // back to the middle third. top stays -∞, which removes the height limit on pinning.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY, top = Double.NEGATIVE_INFINITY;
        for (VehicleLayout.Seat s : layout.seats) {
            if (s.cab()) {
                lo = Math.min(lo, s.f());
                hi = Math.max(hi, s.f());
                // The cab top is half a block above the highest cab cushion.
                top = Math.max(top, s.cushion() + 0.5);
            }
        }
        // An explicit cab span from the layout wins over the one derived from the seats.
        double[] cabin = layout.crushCabin;

        // The derived span reaches 0.5 behind the first cab seat and 0.9 past the last one; for
        // seats at f=1.0 and 1.8 it runs from 0.5 to 2.7.
        return of(boxes, cabin != null ? cabin[0] : lo - 0.5,
            cabin != null ? cabin[1] : hi + 0.9, top, mass, SPACING, layout.crushStrength
        );
    }

    /** @see #of(double[][], double, double, double, double, double, double) */
    public static CrushFrame of(double[][] boxes, double cabF0, double cabF1, double cabTop, double mass, double spacing) {
        return of(boxes, cabF0, cabF1, cabTop, mass, spacing, 1.0);
    }

    /**
     * Builds the frame over any set of boxes.
     *
     * @param strength scales every beam's stiffness.
     */
    public static CrushFrame of(
            double[][] boxes, double cabF0, double cabF1, double cabTop, double mass, double spacing, double strength
    ) {
        double[] lo = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
        double[] hi = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
        for (double[] x : boxes) {
            for (int k = 0; k < 3; k++) {
                // Each pair is sorted with min and max, so boxes given with reversed corners give
                // the same bounds.
                lo[k] = Math.min(lo[k], Math.min(x[2 * k], x[2 * k + 1]));
                hi[k] = Math.max(hi[k], Math.max(x[2 * k], x[2 * k + 1]));
            }
        }
        // Without a usable cab span, the middle third of the body stands in for it.
        if (!Double.isFinite(cabF0) || !Double.isFinite(cabF1) || cabF1 <= cabF0) {
            cabF0 = lo[0] + (hi[0] - lo[0]) / 3.0;
            cabF1 = hi[0] - (hi[0] - lo[0]) / 3.0;
        }

        int[] n = new int[3];
        double[] origin = new double[3];
        for (int k = 0; k < 3; k++) {
            // Points per axis are ceil(extent / spacing) + 1, and at least 2 so that move always
            // has a cell to interpolate in. The 1e-6 stops floating error from adding a point: an
            // extent of 1.2 at spacing 0.3 gives 4 + 1 = 5 points, not 6.
            n[k] = Math.max(2, (int) Math.ceil((hi[k] - lo[k]) / spacing - 1e-6) + 1);
            // The lattice is centred on the bounds, with any overhang split evenly. An extent of
            // 1.0 at spacing 0.3 gives 5 points spanning 1.2, so the origin sits at lo - 0.1.
            origin[k] = (lo[k] + hi[k]) / 2.0 - (n[k] - 1) * spacing / 2.0;
        }
        int nf = n[0], nr = n[1], ny = n[2];

        int[] cell = new int[nf * nr * ny];
        List<float[]> nodes = new ArrayList<>();
        List<Integer> points = new ArrayList<>();
        // A point belongs to the shell when it sits inside a box or close beside it.
        double near = spacing / 2.0 + 1e-6;

        for (int i = 0; i < nf; i++) {
            for (int j = 0; j < nr; j++) {
                for (int k = 0; k < ny; k++) {
                    double f = origin[0] + i * spacing, r = origin[1] + j * spacing, y = origin[2] + k * spacing;
                    boolean in = false;
                    for (double[] x : boxes) {
                        // near widens every box by half a spacing, so a point up to 0.15 outside a
                        // face (at the default spacing) still joins the shell.
                        if (f >= Math.min(x[0], x[1]) - near && f <= Math.max(x[0], x[1]) + near
                                && r >= Math.min(x[2], x[3]) - near && r <= Math.max(x[2], x[3]) + near
                                && y >= Math.min(x[4], x[5]) - near && y <= Math.max(x[4], x[5]) + near) {
                            in = true;
                            break;
                        }
                    }
                    int at = (i * nr + j) * ny + k;
                    // Nodes are numbered in lattice scan order, so cell maps each shell point to
                    // its node and non-shell points to -1.
                    cell[at] = in ? nodes.size() : -1;
                    if (in) {
                        nodes.add(new float[] { (float) f, (float) r, (float) y });
                        points.add(at);
                    }
                }
            }
        }

        int count = nodes.size();
        float[] rest = new float[count * 3];
        int[] point = new int[count];
        double[] nodeHard = new double[count];
        boolean[] pinned = new boolean[count];

        int pins = 0;
        for (int i = 0; i < count; i++) {
            System.arraycopy(nodes.get(i), 0, rest, i * 3, 3);
            point[i] = points.get(i);
            // Hardest inside the cab span, easing off smoothly over BLEND beyond it.
            double f = rest[i * 3];
            // out is the distance along f beyond the nearer end of the cab span, or 0 inside it.
            double out = f < cabF0 ? cabF0 - f : f > cabF1 ? f - cabF1 : 0.0;
            double share = Math.max(0.0, 1.0 - out / BLEND);
            // A smoothstep from 1 at out ≥ BLEND up to 3 inside the span; out = 0.225 gives share
            // 0.5 and hardness 1 + 2 × 0.5 = 2.
            nodeHard[i] = 1.0 + 2.0 * share * share * (3.0 - 2.0 * share);

            // Nodes inside the cab span, not above the cab top, and surrounded by shell on all
            // six sides are held fixed.
            if (out > 0.0 || Double.isFinite(cabTop) && rest[i * 3 + 2] > cabTop) continue;
            // Recovers i, j, k from the flat index: with nr=4 and ny=5, point 47 gives 2, 1, 2,
            // since (2×4+1)×5+2 = 47.
            int pi = point[i] / (nr * ny), pj = (point[i] / ny) % nr, pk = point[i] % ny;
            // Points on the lattice boundary are excluded first, which also keeps the neighbour
            // lookups below inside the array, because && stops evaluating once inner is false.
            boolean inner = pi > 0 && pi < nf - 1 && pj > 0 && pj < nr - 1 && pk > 0 && pk < ny - 1;
            // Only the six face neighbours are checked, not the diagonal ones.
            for (int[] d : new int[][] { { 1, 0, 0 }, { -1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 }, { 0, 0, 1 }, { 0, 0, -1 } })
                inner = inner && cell[((pi + d[0]) * nr + pj + d[1]) * ny + pk + d[2]] >= 0;
            if (inner) {
                pinned[i] = true;
                pins++;
            }
        }
        // With no such node, the node nearest the middle of the cab span is held instead.
        if (pins == 0 && count > 0) {
            // The target is the middle of the cab span along f and the middle of the body's bounds
            // across and up. Ties keep the lowest node index because the comparison is strict.
            double mf = (cabF0 + cabF1) / 2, mr = (lo[1] + hi[1]) / 2, my = (lo[2] + hi[2]) / 2;
            double least = Double.POSITIVE_INFINITY;
            int best = 0;
            for (int i = 0; i < count; i++) {
                double d = Math.pow(rest[i * 3] - mf, 2) + Math.pow(rest[i * 3 + 1] - mr, 2)
                        + Math.pow(rest[i * 3 + 2] - my, 2);
                if (d < least) {
                    least = d;
                    best = i;
                }
            }
            // So whenever any node exists, at least one node is pinned.
            pinned[best] = true;
        }

        // Beams from every shell point to its forward half of the 26 neighbours,
        // which reaches each neighbouring pair exactly once.
        List<int[]> beams = new ArrayList<>();
        for (int i = 0; i < nf; i++) {
            for (int j = 0; j < nr; j++) {
                for (int k = 0; k < ny; k++) {
                    int from = cell[(i * nr + j) * ny + k];
                    if (from < 0) continue;
                    for (int di = 0; di <= 1; di++) {
                        for (int dj = -1; dj <= 1; dj++) {
                            for (int dk = -1; dk <= 1; dk++) {
                                // This keeps 13 of the 26 offsets: all nine with di=1, three with
                                // di=0 and dj=1, and one with di=0, dj=0 and dk=1. Each offset's
                                // opposite is excluded, so every pair is listed once.
                                if (di == 0 && (dj < 0 || (dj == 0 && dk <= 0))) continue;
                                int ti = i + di, tj = j + dj, tk = k + dk;
                                // ti is never below zero, because di is never negative.
                                if (ti >= nf || tj < 0 || tj >= nr || tk < 0 || tk >= ny) continue;
                                int to = cell[(ti * nr + tj) * ny + tk];
                                if (to >= 0) beams.add(new int[] { from, to });
                            }
                        }
                    }
                }
            }
        }

        int[] a = new int[beams.size()], b = new int[beams.size()];
        float[] length = new float[beams.size()];
        float[] hard = new float[beams.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = beams.get(i)[0];
            b[i] = beams.get(i)[1];
            double dx = rest[a[i] * 3] - rest[b[i] * 3], dy = rest[a[i] * 3 + 1] - rest[b[i] * 3 + 1],
                    dz = rest[a[i] * 3 + 2] - rest[b[i] * 3 + 2];
            length[i] = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Height is the beam's midpoint above the lowest point of the body's bounds.
            double height = (rest[a[i] * 3 + 2] + rest[b[i] * 3 + 2]) / 2.0f - lo[2];
            // Between LOW and HIGH, strength falls linearly; at a height of 0.7 it is 1.5 - 0.95 ×
            // 0.5 = 1.025.
            double level = height < LOW ? STRONG : height > HIGH
                ? WEAK
                : STRONG + (WEAK - STRONG) * (height - LOW) / (HIGH - LOW);

            // A fixed variation per beam, hashed from its endpoints' lattice points so it is
            // the same every time the frame is built.
            int h = point[a[i]] * 73856093 ^ point[b[i]] * 19349663;
            // Shifts and a multiply mix the hash bits, so neighbouring beams get unrelated values;
            // the result depends only on lattice indices, not on node order.
            h ^= h >>> 13;
            h *= 0x5bd1e995;
            h ^= h >>> 15;
            // The low 16 bits span 0..65535, which maps to -1..1, so own lies between 0.6 and 1.4.
            double own = 1 + UNEVEN * ((h & 0xFFFF) / 32767.5 - 1);

            // For two cab nodes (hardness 3 each), a low beam (1.5), own of 1 and strength 1, the
            // stiffness is 4.5.
            hard[i] = (float) ((nodeHard[a[i]] + nodeHard[b[i]]) / 2 * level * own * strength);
        }

        return new CrushFrame(
                spacing, origin[0], origin[1], origin[2], nf, nr, ny, cell, rest, point, a, b, length, hard, pinned, mass
        );
    }

    /**
     * Spreads per-node values over the whole lattice: shell points take their node's value, and
     * every other point takes the average of its already known neighbours, one ring at a time.
     */
    public float[] field(float[] moved) {
        // Three floats per lattice point. If moved is null, shell points keep zeros but still
        // count as known.
        float[] out = new float[cell.length * 3];
        boolean[] known = new boolean[cell.length];
        for (int p = 0; p < cell.length; p++) {
            if (cell[p] >= 0) {
                known[p] = true;
                if (moved != null) System.arraycopy(moved, cell[p] * 3, out, p * 3, 3);
            }
        }
        // Each pass fills the points next to known ones; stops early once nothing changes.
        for (int pass = 0; pass < nf + nr + ny; pass++) {
            // Points filled in this pass are marked in a copy, so they do not feed their
            // neighbours until the next pass. This grows the known region one ring per pass,
            // whatever the scan order.
            boolean[] next = known.clone();
            boolean any = false;
            for (int i = 0; i < nf; i++) {
                for (int j = 0; j < nr; j++) {
                    for (int k = 0; k < ny; k++) {
                        int p = (i * nr + j) * ny + k;
                        if (known[p]) continue;
                        float sx = 0, sy = 0, sz = 0;
                        int n = 0;
                        for (int di = -1; di <= 1; di++) {
                            for (int dj = -1; dj <= 1; dj++) {
                                for (int dk = -1; dk <= 1; dk++) {
                                    int ti = i + di, tj = j + dj, tk = k + dk;
                                    if (ti < 0 || ti >= nf || tj < 0 || tj >= nr || tk < 0 || tk >= ny) continue;
                                    int q = (ti * nr + tj) * ny + tk;
                                    if (!known[q]) continue;
                                    sx += out[q * 3];
                                    sy += out[q * 3 + 1];
                                    sz += out[q * 3 + 2];
                                    n++;
                                }
                            }
                        }
                        // A point with no known neighbour yet waits for a later pass; points never
                        // reached within the pass limit stay zero.
                        if (n == 0) continue;
                        out[p * 3] = sx / n;
                        out[p * 3 + 1] = sy / n;
                        out[p * 3 + 2] = sz / n;
                        next[p] = true;
                        any = true;
                    }
                }
            }
            known = next;
            if (!any) break;
        }
        return out;
    }

    /**
     * Samples a lattice field at a point, trilinear between the eight lattice points about it,
     * with the point clamped to the lattice.
     *
     * @param out a three-element array that receives the result.
     */
    public void move(float[] field, double f, double r, double y, float[] out) {
        // Fractional lattice coordinates are clamped, so points outside the lattice take the value
        // at its nearest edge.
        double u = Math.max(0, Math.min(nf - 1, (f - f0) / spacing));
        double v = Math.max(0, Math.min(nr - 1, (r - r0) / spacing));
        double w = Math.max(0, Math.min(ny - 1, (y - y0) / spacing));
        // Clamping the cell index to n - 2 keeps i + 1 in range at the far edge: with nf=5 and
        // u=4.0, i is 3 and a is 1.
        int i = Math.min(nf - 2, (int) u), j = Math.min(nr - 2, (int) v), k = Math.min(ny - 2, (int) w);
        float a = (float) (u - i), b = (float) (v - j), c = (float) (w - k);
        // out is cleared because the loop below adds into it.
        out[0] = out[1] = out[2] = 0;
        for (int di = 0; di < 2; di++) {
            for (int dj = 0; dj < 2; dj++) {
                for (int dk = 0; dk < 2; dk++) {
                    float share = (di == 0 ? 1 - a : a) * (dj == 0 ? 1 - b : b) * (dk == 0 ? 1 - c : c);
                    // Zero weights contribute nothing; skipping them only saves the reads.
                    if (share == 0) continue;
                    int p = ((i + di) * nr + j + dj) * ny + k + dk;
                    out[0] += field[p * 3] * share;
                    out[1] += field[p * 3 + 1] * share;
                    out[2] += field[p * 3 + 2] * share;
                }
            }
        }
    }
}
