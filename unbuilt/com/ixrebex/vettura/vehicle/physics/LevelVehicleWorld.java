/*
 * Answers the vehicle physics' ground and solid queries from the chunks the level already has
 * loaded. `ground` finds the support in the point's own column through `top`, then blends it with
 * the four nearest column centres and turns the blended slope into a surface normal. `solid` looks
 * at the point's block and the one below it. It then measures how far the point must move up or
 * sideways to leave solid boxes, using `exit`, `solidBox` and `box`, and prefers a step up where
 * one fits. When no block holds the point, other vehicles' colliders are asked instead. `top`
 * hands its answer back through the shared `top*` fields, so a caller must read them before the
 * next `top` call overwrites them.
 */
package com.ixrebex.vettura.vehicle.physics;

import com.ixrebex.vettura.road.RoadShape;
import com.ixrebex.vettura.road.RoadShapeBlock;
import com.ixrebex.vettura.road.RoadShapeBlockEntity;
import com.ixrebex.vettura.vehicle.VehicleColliders;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The physics engine's view of the live world: {@link VehicleWorld} answered from the running
 * {@link Level}.
 *
 * <p>Only chunks that are already loaded are read; a query over a chunk that is not loaded answers
 * {@code false}. Support is found by walking a column straight down and taking the top of the
 * collision shape under the contact point, so a block counts only where its shape lies beneath
 * the point. Road shape blocks answer from their own curved surface and detail collision.
 */
public final class LevelVehicleWorld implements VehicleWorld {

    /** Grip multiplier per block, looked up once per block and cached. */
    private static final Map<Block, Double> GRIP = new ConcurrentHashMap<>();

    /** id-path keywords → grip; the first keyword the path contains wins. */
    private static final String[][] GRIP_WORDS = {
        {"sandstone", "0.90"},
        {"blue_ice", "0.10"}, {"packed_ice", "0.12"}, {"ice", "0.15"},
        {"snow", "0.40"},
        {"mud", "0.45"}, {"clay", "0.55"},
        {"sand", "0.55"}, {"gravel", "0.65"},
        {"grass", "0.70"}, {"podzol", "0.65"}, {"mycelium", "0.65"}, {"moss", "0.60"},
        {"dirt", "0.70"}, {"farmland", "0.60"},
        {"leaves", "0.50"},
        {"asphalt", "1.00"}, {"road", "1.00"}, {"concrete", "0.95"},
        {"terracotta", "0.80"},
        {"stone", "0.90"}, {"brick", "0.90"}, {"planks", "0.80"},
        {"log", "0.70"}, {"wool", "0.70"},
        {"slime", "0.30"}, {"honey", "0.30"},
    };

    /** Grip of a surface no keyword matches. */
    private static final double DEFAULT_GRIP = 0.85;

    /** Largest height difference the corner blend smooths across, and how far past the column it searches. */
    static final double STEP = 1.05;

    private final Level level;
    /** This vehicle's own collider, handed on to {@link VehicleColliders#pushOut}. */
    private final VehicleColliders.Collider self;
    /**
     * Reused by every block lookup in place of a new position each time; together with the `top*`
     * fields, it makes every query on an instance share mutable state.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /** The support found by the last {@link #top} call: world-y and grip. */
    private double topHeight;
    /**
     * Grip of the block or road material found by `top`, taken from `grip`.
     */
    private double topGrip;

    /** Slope of a road curve at that support, {@code NaN} over a plain block. */
    private double topDx = Double.NaN;
    /**
     * Read only when `topDx` is not NaN.
     */
    private double topDz;

    public LevelVehicleWorld(Level level, VehicleColliders.Collider self) {
        this.level = level;
        this.self = self;
    }

    /**
     * Support under {@code (x, z)}. A road curve answers with its own slope; over plain blocks the
     * height is blended bilinearly with neighbouring columns within {@link #STEP}, so block edges
     * read as ramps.
     */
    @Override
    public boolean ground(double x, double z, double yHint, double yTop, double yBottom, Ground out) {
        // Returning false here means "could not answer" because the chunk is not loaded, which is
        // not the same as answering that there is no ground.
        int bx = Mth.floor(x), bz = Mth.floor(z);
        if (level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) == null) return false;
        // `x - bx` and `z - bz` are the point's offset within its block, each in [0, 1).
        if (!top(bx, bz, x - bx, z - bz, yTop, yBottom)) {
            out.none();
            return true;
        }
        // Copied out now because every `blend` call below runs `top` again and overwrites
        // `topHeight` and `topGrip`.
        double own = topHeight, grip = topGrip;
        // A road curve's slope (dx, dz) gives the normal (-dx, 1, -dz) scaled to unit length. For
        // a slope of 0.5 along x, len = √1.25 ≈ 1.118 and the normal is about (-0.447, 0.894, 0).
        if (!Double.isNaN(topDx)) {
            double len = Math.sqrt(topDx * topDx + 1 + topDz * topDz);
            out.set(own, -topDx / len, 1 / len, -topDz / len, grip, Source.SMOOTH);
            return true;
        }

        // Shifting by half a block picks the four columns whose centres surround the point. For x
        // = 10.2, u = 9.7, i = 9 and fu = 0.7, so column 10 (centre 10.5, 0.3 away) gets weight
        // 0.7 and column 9 gets weight 0.3.
        double u = x - 0.5, v = z - 0.5;
        int i = Mth.floor(u), j = Mth.floor(v);
        double fu = u - i, fv = v - j;
        // The point's own column is sampled again here, at its centre, as one of the four corners.
        double h00 = blend(i,     j,     own, yTop, yBottom);
        double h10 = blend(i + 1, j,     own, yTop, yBottom);
        double h01 = blend(i,     j + 1, own, yTop, yBottom);
        double h11 = blend(i + 1, j + 1, own, yTop, yBottom);

        double h = (1 - fv) * ((1 - fu) * h00 + fu * h10) + fv * ((1 - fu) * h01 + fu * h11);
        // Exact equality holds when every corner came back at the point's own height, so the
        // surface is flat and is reported as a plain block with an upright normal.
        if (h == own) {
            out.set(own, 0, 1, 0, grip, Source.BLOCK);
            return true;
        }

        // These are the partial derivatives of the bilinear patch. A block is one unit wide, so
        // they are rise per metre along x and z.
        double dx = (1 - fv) * (h10 - h00) + fv * (h11 - h01);
        double dz = (1 - fu) * (h01 - h00) + fu * (h11 - h10);
        double len = Math.sqrt(dx * dx + 1 + dz * dz);
        out.set(h, -dx / len, 1 / len, -dz / len, grip, Source.SMOOTH);
        return true;
    }

    private double blend(int bx, int bz, double own, double yTop, double yBottom) {
        // The window is widened by STEP each way so that a neighbour up to a step higher or lower
        // can still be found.
        if (!top(bx, bz, 0.5, 0.5, yTop + STEP,
                                   yBottom - STEP)) return own;
        // A neighbour that is missing, in an unloaded chunk, or more than STEP away in height
        // falls back to `own`, so walls and drops stay sharp. With own = 64, a neighbour at 65
        // (difference 1 ≤ 1.05) makes a ramp, and one at 66 does not.
        return Math.abs(topHeight - own) <= STEP ? topHeight : own;
    }

    /** Walks column {@code (bx, bz)} down from {@code yTop} to {@code yBottom} and records the first
     *  support under {@code (fx, fz)} in {@link #topHeight} and {@link #topGrip}; {@link #topDx} and
     *  {@link #topDz} get a road curve's slope, {@code NaN} when the support is a plain block. */
    private boolean top(int bx, int bz, double fx, double fz, double yTop, double yBottom) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return false;
        // The walk goes from `floor(yTop)` down to `floor(yBottom)` and never below the level's
        // minimum build height. The first solid answer wins.
        for (int y = Mth.floor(yTop); y >= Mth.floor(yBottom) && y >= level.getMinBuildHeight(); y--) {
            BlockState state = chunk.getBlockState(pos.set(bx, y, bz));
            if (state.isAir()) continue;
            // Cleared before any branch can return, so a plain-block answer always leaves `topDx`
            // as NaN.
            topDx = Double.NaN;

            // A road block without its block entity is handled below as a plain block through its
            // collision shape.
            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(pos) instanceof RoadShapeBlockEntity road) {
                fx = Mth.clamp(fx, 0, 1); fz = Mth.clamp(fz, 0, 1);
                RoadShapeBlockEntity.Layer layer = road.at(fx, fz);
                // No curve at this point: if the road has a ground block it reads as a full block
                // (top at y + 1) with that block's grip, otherwise the search goes on below.
                if (layer == null) {
                    if (road.ground() == null) continue;
                    topHeight = y + 1;
                    topGrip = grip(road.ground().getBlock());
                    return true;
                }
                RoadShape shape = layer.shape();
                double h = y + shape.height(fx, fz);
                // A curve surface more than 2 above `yTop` is passed over and the walk continues
                // below. A surface below `yBottom` ends the search with no support, since lower
                // blocks can only be lower.
                if (h > yTop + 2) continue;
                if (h < yBottom) return false;
                double[] g = shape.slope(fx, fz);
                topHeight = h;
                topGrip = grip(layer.material().getBlock());
                topDx = g[0];
                topDz = g[1];
                return true;
            }

            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            // Offsets are kept inside the block's cells by clamping to 0.9999. An infinite result
            // means the shape has nothing over this point, for example a post beside it, so the
            // walk continues below.
            double top = shape.max(Direction.Axis.Y,
                    Mth.clamp(fz, 0, 0.9999), Mth.clamp(fx, 0, 0.9999));
            if (Double.isInfinite(top)) continue;
            double h = y + top;
            // Every lower block would also lie under `yBottom`, so the walk stops here.
            if (h < yBottom) return false;
            topHeight = h;
            topGrip = grip(state.getBlock());
            return true;
        }
        return false;
    }

    @Override
    public boolean solid(double x, double y, double z, Push out) {
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        // With the chunk unloaded, nothing is pushed.
        if (chunk == null) return false;

        // The block below is checked as well, because its collision shape can reach up into the
        // point's block.
        for (int dy = 0; dy <= 1; dy++) {
            int yy = by - dy;
            if (yy < level.getMinBuildHeight()) break;
            BlockState state = chunk.getBlockState(pos.set(bx, yy, bz));
            if (state.isAir()) continue;

            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(pos) instanceof RoadShapeBlockEntity road) {
                double fx = Mth.clamp(x - bx, 0, 1), fz = Mth.clamp(z - bz, 0, 1);
                VoxelShape detail = road.detailCollision();
                // For an overlap with road detail, `best` starts at EXIT_REACH rather than at the
                // upward exit, so any sideways exit found wins. The exception is an upward exit of
                // at most DETAIL_GRAZE (0.125): for example, with up = 0.3 and west = 0.6 the push
                // is 0.6 west, but with up = 0.1 it is upward.
                if (!detail.isEmpty() && box(boxes(detail), bx, yy, bz, x, y, z) != null) {
                    double up = exit(x, y, z, 0, 1, 0);
                    double best = EXIT_REACH;
                    int[] way = null;
                    for (int[] d : SIDES) {
                        double e = exit(x, y, z, d[0], 0, d[1]);
                        if (e < best) { best = e; way = d; }
                    }
                    if (way == null || up <= DETAIL_GRAZE) out.set(0, 1, 0, up);
                    else out.set(way[0], 0, way[1], best);
                    return true;
                }
                // With no layer, the cell counts only if the road has a ground block, and then as
                // a full block whose top is `yy + 1` with a flat slope.
                RoadShapeBlockEntity.Layer layer = road.at(fx, fz);
                RoadShape cell = layer != null ? layer.shape() : road.shape();
                boolean kept = layer != null;
                if (!kept && road.ground() == null) continue;
                double top = yy + (kept ? cell.height(fx, fz) : 1.0);
                // A point at or above the surface is not inside it, so the next block is tried.
                if (y >= top) continue;
                double[] g = kept ? cell.slope(fx, fz) : new double[]{0, 0};
                double len = Math.sqrt(g[0] * g[0] + 1 + g[1] * g[1]);
                // The depth is the vertical gap projected onto the surface normal. On flat ground
                // (len = 1) it is simply `top - y`.
                out.set(-g[0] / len, 1 / len, -g[1] / len, (top - y) / len);
                return true;
            }

            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            if (box(boxes(shape), bx, yy, bz, x, y, z) == null) continue;

            double up = exit(x, y, z, 0, 1, 0);
            // Here `best` starts at the upward exit, so a sideways push is chosen only when it is
            // strictly shorter.
            double best = up;
            int[] way = null;
            for (int[] d : SIDES) {
                double e = exit(x, y, z, d[0], 0, d[1]);
                if (e < best) { best = e; way = d; }
            }
            // For a low contact whose sideways exit is shorter and whose climb fits a step, the
            // floor just beyond the sideways exit is probed. If the raised point `y + up` is
            // within STEP_UP of that floor, the push becomes upward. For example, at y = 64.2
            // inside a box topped at 64.5 (up = 0.3, side = 0.2) with a floor of 64.0 beyond it,
            // 0.5 ≤ 0.501, so the point steps up.
            if (way != null && out.mayStep(up, best) && VehicleWorld.Push.onto(y + up,
                    floor(x + way[0] * (best + 0.001), y, z + way[1] * (best + 0.001))))
                way = null;
            if (way == null) out.set(0, 1, 0, up);
            else out.set(way[0], 0, way[1], best);
            return true;
        }

        // With no block holding the point, the answer comes from `VehicleColliders.pushOut`, which
        // is given this vehicle's own collider.
        return VehicleColliders.pushOut(level, x, y, z, self, out);
    }

    /** Support top beneath a point, capped at {@code y}, or negative infinity when there is none within reach. */
    private double floor(double x, double y, double z) {
        int bx = Mth.floor(x), bz = Mth.floor(z);
        // The search reaches STEP_UP + 1 below `y`. With no support found, negative infinity makes
        // `Push.onto` false, so no step is taken.
        return top(bx, bz, x - bx, z - bz, y, y - Push.STEP_UP - 1) ? Math.min(topHeight, y) : Double.NEGATIVE_INFINITY;
    }

    // West, east, north, south.
    private static final int[][] SIDES = { {-1,0},{1,0},{0,-1},{0,1} };
    /**
     * The farthest an exit is searched for, and also the distance reported when none is found.
     */
    private static final double EXIT_REACH = 2.0;
    /**
     * The most boxes one exit search may cross.
     */
    private static final int EXIT_HOPS = 48;

    /** A road detail overlap that can be left upward by no more than this is pushed out upward. */
    private static final double DETAIL_GRAZE = 0.125;

    /** Distance to leave solid boxes from the point along {@code (dx, dy, dz)}, hopping from box to box,
     *  or {@link #EXIT_REACH} if still inside after that distance or {@link #EXIT_HOPS} hops. */
    private double exit(double x, double y, double z, int dx, int dy, int dz) {
        // Each pass probes just past the current distance. When a box holds the probe, `t` moves
        // to that box's far face along the direction; when no box does, `t` is the answer. For x =
        // 10.3 inside a full block 10 going east, the first box gives t = 0.7, the probe at
        // 11.0001 is in air, and 0.7 is returned.
        int hop = 0;
        AABB b;
        for (double t = 0; hop < EXIT_HOPS && t < EXIT_REACH; t = dx > 0 ? b.maxX - x : dx < 0 ? x - b.minX
                : dy > 0 ? b.maxY - y : dz > 0 ? b.maxZ - z : z - b.minZ, hop++) {
            // The 1e-4 nudge puts the probe past the face just reached, since `box` counts points
            // on a face as inside.
            b = solidBox(x + dx * (t + 1e-4), y + dy * (t + 1e-4), z + dz * (t + 1e-4));
            if (b == null) return t;
        }
        return EXIT_REACH;
    }

    /** The world-space box holding a point, from its own block or the one below, or null. Above a
     *  road surface only the road's detail collision counts. */
    private AABB solidBox(double x, double y, double z) {
        int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        LevelChunk chunk = level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return null;
        // Only the point's own block and the one below are examined.
        for (int yy = by; yy >= by - 1 && yy >= level.getMinBuildHeight(); yy--) {
            BlockState state = chunk.getBlockState(pos.set(bx, yy, bz));
            if (state.isAir()) continue;

            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(pos) instanceof RoadShapeBlockEntity road) {
                double fx = Mth.clamp(x - bx, 0, 1), fz = Mth.clamp(z - bz, 0, 1);
                RoadShapeBlockEntity.Layer layer = road.at(fx, fz);
                // A road cell with neither a layer nor a ground block gets a top of negative
                // infinity, so every point counts as above it.
                double top = layer != null ? yy + layer.shape().height(fx, fz)
                        : road.ground() != null ? yy + 1.0 : Double.NEGATIVE_INFINITY;
                // Above the road surface, only detail collision can hold the point. Below it, the
                // block's ordinary collision shape is used instead.
                if (y >= top) {
                    AABB d = box(boxes(road.detailCollision()), bx, yy, bz, x, y, z);
                    if (d != null) return d;
                    continue;
                }
            }

            VoxelShape shape = state.getCollisionShape(level, pos);
            if (shape.isEmpty()) continue;
            AABB b = box(boxes(shape), bx, yy, bz, x, y, z);
            if (b != null) return b;
        }
        return null;
    }

    /** The box holding a point, world-space, or null. */
    private static AABB box(AABB[] boxes, int bx, int by, int bz, double x, double y, double z) {
        // Boxes are local to their block and are offset by the block's coordinates. Bounds are
        // inclusive, and the first box that holds the point is returned.
        for (AABB b : boxes) {
            double x0 = bx + b.minX, x1 = bx + b.maxX;
            double y0 = by + b.minY, y1 = by + b.maxY;
            double z0 = bz + b.minZ, z1 = bz + b.maxZ;
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1)
                return new AABB(x0, y0, z0, x1, y1, z1);
        }
        return null;
    }

    /** Boxes per shape instance; emptied once it holds more than 512 shapes. */
    private final Map<VoxelShape, AABB[]> shapeBoxes = new IdentityHashMap<>();

    /**
     * Keyed by shape identity, so each shape instance is converted with `toAabbs` only once. The
     * whole cache is dropped when it grows past 512 entries, which keeps it bounded.
     */
    private AABB[] boxes(VoxelShape shape) {
        AABB[] b = shapeBoxes.get(shape);
        if (b == null) {
            if (shapeBoxes.size() > 512) shapeBoxes.clear();
            b = shape.toAabbs().toArray(new AABB[0]);
            shapeBoxes.put(shape, b);
        }
        return b;
    }

    public static double grip(Block block) {
        // The cache is static and concurrent, so all instances share one lookup per block. Keyword
        // order matters because the first substring found wins: "sandstone" is tested before
        // "sand" and "stone", so red_sandstone gets 0.90; and "moss" comes before "stone", so
        // mossy_cobblestone gets 0.60.
        return GRIP.computeIfAbsent(block, b -> {
            String name = BuiltInRegistries.BLOCK.getKey(b).getPath();
            for (String[] w : GRIP_WORDS)
                if (name.contains(w[0])) return Double.parseDouble(w[1]);
            return DEFAULT_GRIP;
        });
    }
}
