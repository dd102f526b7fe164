/* Stand-in for Minecraft 1.21.1's net.minecraft.world.phys.shapes.Shapes: builds box-list VoxelShapes; or concatenates, join combines on a grid of box edges. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

/**
 * Builds shapes as plain box lists and combines them by testing the centre of each cell on a grid
 * made from every box edge. Unlike Minecraft, these shapes are never optimized into voxel bit
 * sets.
 */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape block() { return BLOCK; }

    public static VoxelShape box(final double x0, final double y0, final double z0, final double x1, final double y1, final double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(x0, y0, z0, x1, y1, z1);
    }

    public static VoxelShape create(final double x0, final double y0, final double z0, final double x1, final double y1, final double z1) {
        if (x1 - x0 < 1.0E-7 || y1 - y0 < 1.0E-7 || z1 - z0 < 1.0E-7) return EMPTY;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(final AABB b) { return create(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

    public static VoxelShape or(final VoxelShape a, final VoxelShape b) {
        // Overlapping boxes stay as separate entries in this stub, so toAabbs can return overlaps.
        // In Minecraft, or joins the two shapes with OR and returns a merged result.
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        final List<AABB> all = new ArrayList<>(a.toAabbs());
        all.addAll(b.toAabbs());
        return new VoxelShape(all);
    }

    public static VoxelShape or(final VoxelShape first, final VoxelShape... rest) {
        VoxelShape s = first;
        for (final VoxelShape r : rest) s = or(s, r);
        return s;
    }

    public static VoxelShape joinUnoptimized(final VoxelShape a, final VoxelShape b, final BooleanOp op) {
        return op == BooleanOp.OR ? or(a, b) : join(a, b, op);
    }

    /** Combines the two shapes cell by cell on the grid of all box edges, then merges kept cells into boxes. */
    public static VoxelShape join(final VoxelShape a, final VoxelShape b, final BooleanOp op) {
        // An op that is true for two outside points throws IllegalArgumentException in Minecraft,
        // but is accepted here. The grid only spans box edges, so space outside both shapes is
        // never kept.
        final double[] xs = cuts(a, b, 0), ys = cuts(a, b, 1), zs = cuts(a, b, 2);
        final int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
        if (nx <= 0 || ny <= 0 || nz <= 0) return EMPTY;
        final boolean[][][] keep = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    final double cx = (xs[i] + xs[i + 1]) / 2, cy = (ys[j] + ys[j + 1]) / 2, cz = (zs[k] + zs[k + 1]) / 2;
                    keep[i][j][k] = op.apply(inside(a, cx, cy, cz), inside(b, cx, cy, cz));
                }
            }
        }
        final List<AABB> out = new ArrayList<>();
        for (int k = 0; k < nz; k++) {
            for (int j = 0; j < ny; j++) {
                for (int i = 0; i < nx; i++) {
                    if (!keep[i][j][k]) continue;
                    int i1 = i;
                    while (i1 + 1 < nx && keep[i1 + 1][j][k]) i1++;
                    int j1 = j;
                    while (j1 + 1 < ny && rowFull(keep, i, i1, j1 + 1, k)) j1++;
                    int k1 = k;
                    while (k1 + 1 < nz && slabFull(keep, i, i1, j, j1, k1 + 1)) k1++;
                    for (int ii = i; ii <= i1; ii++) for (int jj = j; jj <= j1; jj++) for (int kk = k; kk <= k1; kk++) keep[ii][jj][kk] = false;
                    out.add(new AABB(xs[i], ys[j], zs[k], xs[i1 + 1], ys[j1 + 1], zs[k1 + 1]));
                }
            }
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    public static boolean joinIsNotEmpty(final VoxelShape a, final VoxelShape b, final BooleanOp op) {
        return !join(a, b, op).isEmpty();
    }

    private static boolean rowFull(final boolean[][][] keep, final int i0, final int i1, final int j, final int k) {
        for (int i = i0; i <= i1; i++) if (!keep[i][j][k]) return false;
        return true;
    }

    private static boolean slabFull(final boolean[][][] keep, final int i0, final int i1, final int j0, final int j1, final int k) {
        for (int j = j0; j <= j1; j++) if (!rowFull(keep, i0, i1, j, k)) return false;
        return true;
    }

    private static boolean inside(final VoxelShape s, final double x, final double y, final double z) {
        for (final AABB b : s.toAabbs()) if (b.contains(x, y, z)) return true;
        return false;
    }

    private static double[] cuts(final VoxelShape a, final VoxelShape b, final int axis) {
        final TreeSet<Double> set = new TreeSet<>();
        for (final VoxelShape s : new VoxelShape[] {a, b}) {
            for (final AABB box : s.toAabbs()) {
                set.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                set.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
