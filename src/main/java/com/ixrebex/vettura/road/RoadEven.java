/*
 * Works out how far each of a road block's four corners should be raised or lowered to blend with
 * nearby road surfaces. Corner heights go into a 10×10 grid, and this block's corners are seeded
 * at indices 4 and 5. The code first extends that row outward along i, then extends each filled
 * column along j, snapping every guess to a matching loaded road corner. The result is the
 * symmetric mean around each corner minus the corner's own height, clamped to MOST.
 */
package com.ixrebex.vettura.road;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * 算出道路方块四角相对周围道路的平滑起伏量：以本格四角为种子，在10×10的角点栅格上
 * 先沿i方向、再沿每列的j方向线性外推，并就近找已装载的道路角点；最后取对称均值与本角的差，
 * 限在±{@link #MOST}以内。
 */
final class RoadEven {
    /** 本格在栅格中的位置，也是求均值时每侧最多看的格数。 */
    static final int REACH = 4;
    /** 每角起伏量的上限（方块）。 */
    private static final double MOST = 16 / 256D;
    /** 预估高程与世界角点可相差的最大距离，超出便不并入。 */
    private static final double OFF = 0.2;

    static final AtomicInteger CHANGES = new AtomicInteger();
    /** 栅格边长。 */
    private static final int N = 2 * REACH + 2;

    /** 算出本格四角应被抬高或压低的量；空形状返回{@code NONE}。 */
    static RoadShapeBlockEntity.Lift of(Level level, BlockPos base, RoadShape baseShape) {
        if (baseShape == RoadShape.EMPTY) return RoadShapeBlockEntity.Lift.NONE;
        // k is 1/256 because corner values are in 256ths of a block: corner 128 at y=64 gives
        // height 64.5.
        double k = Math.scalb(1, -8);
        double y = base.getY();
        double a = y + baseShape.corner(0) * k;
        double b = y + baseShape.corner(1) * k;
        double c = y + baseShape.corner(2) * k;
        double d = y + baseShape.corner(3) * k;
        double[][] h = new double[N][N];
        // NaN marks an unknown grid point; every walk below stops at the first one.
        for (double[] row : h) Arrays.fill(row, Double.NaN);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int m = REACH;
        h[m][m] = a;
        h[m + 1][m] = b; // 栅格i对应世界x，j对应世界z
        h[m + 1][m + 1] = c;
        h[m][m + 1] = d;
        // 沿i方向往两侧
        for (int i = m - 1; i >= 0 && step(level, base, p, h, i, m, +1, 0); i--);
        for (int i = m + 2; i < N && step(level, base, p, h, i, m, -1, 0); i++);
        // 每列沿j方向往两侧
        for (int i = 0; i < N; i++) {
            // If no corner was found at j=m for this column, the whole column stays NaN.
            if (Double.isNaN(h[i][m])) continue;
            if (Double.isNaN(h[i][m + 1])) {
                // 缺的角按本格同侧的高差外推
                double guess = h[i][m] + (i < m ? d - a : c - b);
                h[i][m + 1] = corner(level, base, p, i, m + 1, guess);
            }
            for (int j = m - 1; j >= 0 && step(level, base, p, h, i, j, 0, +1); j--);
            for (int j = m + 2; j < N && step(level, base, p, h, i, j, 0, -1); j++);
        }
        // If the mean around corner a is 64.1 and a is 64.0, the delta is 0.1, which is then
        // clamped to 0.0625.
        double da = mean(h, m, m) - a;
        double db = mean(h, m + 1, m) - b;
        double dc = mean(h, m + 1, m + 1) - c;
        double dd = mean(h, m, m + 1) - d;
        return new RoadShapeBlockEntity.Lift(most(da), most(db), most(dc), most(dd));
    }

    /** 限幅到±{@link #MOST}；非有限值记为0。 */
    private static float most(double v) {
        // A NaN or infinite delta becomes 0, so that corner is left unchanged.
        return Double.isFinite(v) ? (float) Mth.clamp(v, -MOST, MOST) : 0;
    }

    /** 由相邻两格线性外推出(i,j)的预估高程，再找世界中的实际角点；找不到返回false。 */
    private static boolean step(Level level, BlockPos base, BlockPos.MutableBlockPos p, double[][] h, int i, int j, int di, int dj) {
        // With only prev known the guess is flat; with both known it continues the slope: prev
        // 64.25 and farther 64.0 give 64.5.
        double prev = h[i + di][j + dj], farther = h[i + 2 * di][j + 2 * dj];
        if (Double.isNaN(prev)) return false;
        h[i][j] = corner(level, base, p, i, j, Double.isNaN(farther) ? prev : 2 * prev - farther);
        return !Double.isNaN(h[i][j]);
    }

    /**
     * Grid point (i,j) is the world corner at base x+i−4, z+j−4. The four blocks sharing it are
     * tried as t selects them: offsets (0,0), (−1,0), (0,−1), (−1,−1).
     */
    private static double corner(Level level, BlockPos base, BlockPos.MutableBlockPos p, int i, int j, double near) {
        int bx = base.getX() + i - REACH;
        int bz = base.getZ() + j - REACH;
        // 从预估高度往下找至多三层；角点由四个相邻方块共享
        int top = Mth.floor(near + OFF);
        for (int t = 0; t < 4; t++) {
            int x = bx - (t & 1), z = bz - (t >> 1);
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4); // 只看已装载的区块
            if (chunk == null) continue;
            for (int y = top; y >= top - 2; y--) {
                if (!(chunk.getBlockEntity(p.set(x, y, z)) instanceof RoadShapeBlockEntity be) || be.shape() == RoadShape.EMPTY) continue;
                // Maps the shared point to that block's own corner index (0, 1, 3, 2 for t=0..3),
                // matching the a,b,c,d seed layout.
                int c = (t & 1) == 0 ? (t >> 1) == 0 ? 0 : 3 : (t >> 1) == 0 ? 1 : 2;
                double v = y + be.shape().corner(c) * (1 / 256D);
                // The main shape only counts if it lies within OFF of the guess.
                double pick = Math.abs(v - near) <= OFF ? v : Double.NaN;
                for (RoadShapeBlockEntity.Layer l : be.more()) { // 附加层的角点也参与，取离预估值最近的
                    v = y + l.shape().corner(c) * (1 / 256D);
                    // A layer replaces pick when it is at least as near; if the main shape missed,
                    // the first layer within OFF is taken.
                    if (Math.abs(v - near) <= (Double.isNaN(pick) ? OFF : Math.abs(pick - near))) pick = v;
                }
                // The first block and height with a match wins, and the remaining ones are not
                // tried.
                if (!Double.isNaN(pick)) return pick;
            }
        }
        // Returning NaN here makes step end its walk.
        return Double.NaN;
    }

    /** 沿i方向对称地取各列均值再求平均，遇到缺值即止。 */
    private static double mean(double[][] h, int i, int j) {
        double sum = column(h, i, j);
        int n = 1;
        // k widens only while both sides are in range and known: for i=4 or i=5 it reaches at most
        // 4.
        for (int k = 1; k <= REACH && i - k >= 0 && i + k < N; k++) {
            double a = column(h, i - k, j), b = column(h, i + k, j);
            if (Double.isNaN(a) || Double.isNaN(b)) break;
            sum += a + b;
            n += 2;
        }
        // n is always odd, for example 5 when the walk stops after k=2.
        return sum / n;
    }

    /** 沿j方向对称地求均值，遇到缺值即止。 */
    private static double column(double[][] h, int i, int j) {
        double sum = h[i][j];
        int n = 1;
        for (int k = 1; k <= REACH && j - k >= 0 && j + k < N; k++) {
            double a = h[i][j - k], b = h[i][j + k];
            if (Double.isNaN(a) || Double.isNaN(b)) break;
            sum += a + b;
            n += 2;
        }
        return sum / n;
    }

    private RoadEven() {
    }
}
