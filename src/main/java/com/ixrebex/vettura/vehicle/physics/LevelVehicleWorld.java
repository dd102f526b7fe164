/*
 * Answers vehicle physics queries against a loaded Minecraft level: the ground height, normal and
 * grip under a wheel point, and the direction and depth to push a point out of solid blocks. Both
 * kinds of query read only chunks that are already loaded. Road-shape blocks combine a layer's
 * shape height with the block entity's evening lift, and other blocks go through their collision
 * boxes. The private top scan writes its result into shared fields (topHeight, topGrip, topDx,
 * topDz), so callers must read them before the next scan runs. One mutable BlockPos cursor and one
 * box cache are reused by every call on an instance, push exits are measured by hopping from box
 * face to box face, and grip comes from a static cache keyed by block.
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
 * Vehicle world view over a loaded level: the ground the wheels stand on and the solids the
 * chassis is pushed out of.
 *
 * <p>Road blocks are read through their block entity: a layer gives a shaped surface with its
 * own slope, a cell without a layer falls back to the road's ground block, and authored detail
 * boxes collide on their own. Every other block uses its collision shape.
 *
 * <p>On a plain block the ground height is blended bilinearly with the neighbouring columns
 * that lie within one step, so the returned normal follows the surrounding terrain.
 *
 * <p>Grip is looked up from the material of the surface under the wheel (see {@link #grip}).
 */
public final class LevelVehicleWorld implements VehicleWorld {

    /** Block → grip, cached after the first lookup by registry path. */
    private static final Map<Block, Double> GRIP = new ConcurrentHashMap<>();
    /** Ordered path-substring → grip; the first matching word wins. */
    private static final String[][] GRIP_WORDS = {
            {"sandstone", "0.90"},
            {"blue_ice", "0.10"},
            {"packed_ice", "0.12"},
            {"ice", "0.15"},
            {"snow", "0.40"},
            {"mud", "0.45"},
            {"clay", "0.55"},
            {"sand", "0.55"},
            {"gravel", "0.65"},
            {"grass", "0.70"},
            {"podzol", "0.65"},
            {"mycelium", "0.65"},
            {"moss", "0.60"},
            {"dirt", "0.70"},
            {"farmland", "0.60"},
            {"leaves", "0.50"},
            {"asphalt", "1.00"},
            {"road", "1.00"},
            {"concrete", "0.95"},
            {"terracotta", "0.80"},
            {"stone", "0.90"},
            {"brick", "0.90"},
            {"planks", "0.80"},
            {"log", "0.70"},
            {"wool", "0.70"},
            {"slime", "0.30"},
            {"honey", "0.30"},
    };
    /**
     * Used for any block whose registry path contains none of the words in GRIP_WORDS.
     */
    private static final double DEFAULT_GRIP = 0.85;
    /** Largest height difference a neighbouring column may have to be blended into the ground. */
    static final double STEP = 1.05;

    private final Level level;
    /**
     * Handed unchanged to VehicleColliders.pushOut when no block at the point contains it in
     * solid.
     */
    private final VehicleColliders.Collider self;

    /** One reused cursor for block lookups. */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /** Result of the last successful {@link #top} probe: surface height, its grip and, for a
     * road layer, its slope. {@code topDx} is NaN when the surface carries no slope. */
    private double topHeight;
    private double topGrip;
    /**
     * Starts as NaN so that a read before any road result reports no slope; top also resets it to
     * NaN on each non-air block it examines.
     */
    private double topDx = Double.NaN;
    private double topDz;

    public LevelVehicleWorld(final Level level, final VehicleColliders.Collider self) {
        this.level = level;
        this.self = self;
    }

    /**
     * Returns false only when the chunk under (x, z) is not loaded; every other outcome, including
     * no ground at all, returns true with out filled in.
     */
    @Override
    public boolean ground(final double x, final double z, final double yHint,
                          final double yTop, final double yBottom, final Ground out) {
        final int bx = Mth.floor(x), bz = Mth.floor(z);
        // Unloaded chunk: no answer yet.
        if (this.level.getChunkSource().getChunkNow(bx >> 4, bz >> 4) == null) return false;
        // A loaded column with no surface in the band is still an answer and is written as none,
        // unlike the unloaded case above.
        if (!this.top(bx, bz, x - bx, z - bz, yTop, yBottom)) { out.none(); return true; }
        // Copied out now because every blend call below runs top again and overwrites these
        // fields.
        final double own = this.topHeight, grip = this.topGrip;
        // A road layer carries its own slope.
        if (!Double.isNaN(this.topDx)) {
            // The slope is the height change per block along x and z, so (-dx, 1, -dz) is
            // perpendicular to the surface; dividing by len makes it unit length, e.g. dx = 1, dz
            // = 0 gives (-0.707, 0.707, 0).
            final double len = Math.sqrt(this.topDx * this.topDx + 1.0 + this.topDz * this.topDz);
            out.set(own, -this.topDx / len, 1.0 / len, -this.topDz / len, grip, Source.SMOOTH);
            return true;
        }
        // Grid of block centres: the cell holding x is found by shifting half a block.
        final double u = x - 0.5, v = z - 0.5;
        // Example: x = 10.2 gives u = 9.7, i = 9 and fu = 0.7, so the corners are the centres of
        // columns 9 and 10 and the point lies 70% of the way toward column 10.
        final int i = Mth.floor(u), j = Mth.floor(v);
        final double fu = u - i, fv = v - j;
        // Each corner takes its column's height when it is within one step, else our own.
        final double h00 = this.blend(i, j, own, yTop, yBottom);
        final double h10 = this.blend(i + 1, j, own, yTop, yBottom);
        final double h01 = this.blend(i, j + 1, own, yTop, yBottom);
        final double h11 = this.blend(i + 1, j + 1, own, yTop, yBottom);
        // Bilinear interpolation: first along u on rows j and j + 1, then along v between those
        // two results.
        final double h = (1 - fv) * ((1 - fu) * h00 + fu * h10) + fv * ((1 - fu) * h01 + fu * h11);
        // Exactly level on a flat surface.
        if (h == own) { out.set(own, 0, 1, 0, grip, Source.BLOCK); return true; }
        // Normal from the bilinear surface's gradient at this point.
        final double dx = (1 - fv) * (h10 - h00) + fv * (h11 - h01);
        final double dz = (1 - fu) * (h01 - h00) + fu * (h11 - h10);
        // Same normal construction as the road branch, with the interpolated gradient in place of
        // the layer's slope; one cell spans one block, so the gradient is already per block.
        final double len = Math.sqrt(dx * dx + 1 + dz * dz);
        out.set(h, -dx / len, 1 / len, -dz / len, grip, Source.SMOOTH);
        return true;
    }

    /**
     * Like ground but without blending: the probed surface alone gives height and normal, and the
     * normal is flat for non-road blocks. Returns false both for an unloaded chunk and for an
     * empty band, and leaves out untouched in both cases.
     */
    public boolean surface(final double x, final double z,
                           final double yTop, final double yBottom, final Ground out) {
        final int bx = Mth.floor(x), bz = Mth.floor(z);
        if (!this.top(bx, bz, x - bx, z - bz, yTop, yBottom)) return false;
        final boolean road = !Double.isNaN(this.topDx);
        final double dx = road ? this.topDx : 0, dz = road ? this.topDz : 0;
        final double len = Math.sqrt(dx * dx + 1 + dz * dz);
        out.set(this.topHeight, -dx / len, 1 / len, -dz / len, this.topGrip,
                road ? Source.SMOOTH : Source.BLOCK);
        return true;
    }

    /**
     * Height of the column (bx, bz) at its centre when it lies within one step of {@code own},
     * otherwise {@code own} itself.
     */
    private double blend(final int bx, final int bz, final double own,
                         final double yTop, final double yBottom) {
        // Search a band widened by one step on both sides.
        if (!this.top(bx, bz, 0.5, 0.5, yTop + LevelVehicleWorld.STEP, yBottom - LevelVehicleWorld.STEP)) return own;
        // Example with own = 64: a neighbour at 65 is within STEP and is used, while one at 66 or
        // none at all is replaced by 64, so it cannot tilt the ground.
        return Math.abs(this.topHeight - own) <= LevelVehicleWorld.STEP ? this.topHeight : own;
    }

    /**
     * Top solid surface in the column (bx, bz) at the in-block point (fx, fz), scanning down
     * from {@code yTop}: the height goes to {@link #topHeight}, the grip to {@link #topGrip}
     * and, for a road layer, the slope to {@link #topDx}/{@link #topDz} (NaN otherwise).
     * Road blocks are also read one block under the band; a surface found below
     * {@code yBottom} ends the scan with no result.
     */
    private boolean top(final int bx, final int bz, final double fx, final double fz,
                        final double yTop, final double yBottom) {
        // getChunkNow does not load or generate a chunk, so an unloaded column reports no surface.
        final LevelChunk chunk = this.level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return false;
        // Example: yTop = 64.3 and yBottom = 62.8 scan y = 64, 63 and 62, then 61, the extra block
        // below lo where only road blocks are considered.
        final int lo = Mth.floor(yBottom), hi = Mth.floor(yTop);
        for (int y = hi; y >= lo - 1 && y >= this.level.getMinBuildHeight(); y--) {
            final BlockState state = chunk.getBlockState(this.pos.set(bx, y, bz));
            // Below the band only road blocks count.
            if (state.isAir() || (y < lo && !(state.getBlock() instanceof RoadShapeBlock))) continue;
            // Cleared before each candidate, so a result from an ordinary block or from a road's
            // ground fallback reports no slope.
            this.topDx = Double.NaN;
            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(this.pos) instanceof RoadShapeBlockEntity road) {
                final double cfx = Mth.clamp(fx, 0, 1), cfz = Mth.clamp(fz, 0, 1);
                final RoadShapeBlockEntity.Layer layer = road.at(cfx, cfz);
                // With neither a layer nor a ground block, this cell is passed over and the scan
                // continues to the block below.
                if (layer == null) {
                    // No layer at this point: the road's ground block, if any, is a full top.
                    if (road.ground() != null) {
                        // The ground block counts as a full cube, so its top is the next whole
                        // height.
                        if (y + 1 < yBottom) return false; // surface below the band
                        this.topHeight = y + 1;
                        this.topGrip = grip(road.ground().getBlock());
                        return true;
                    }
                } else {
                    final RoadShape shape = layer.shape();
                    final RoadShapeBlockEntity.Lift even = road.even();
                    // The height is the block's base, plus the layer shape's height at the point,
                    // plus the block entity's evening lift there.
                    final double h = y + shape.height(cfx, cfz) + even.at(cfx, cfz);
                    // A surface more than two blocks above yTop is skipped rather than ending the
                    // scan, so a lower surface in the same column can still be found.
                    if (h > yTop + 2.0) continue; // surface far above the band
                    if (h < yBottom) return false; // surface below the band
                    // The layer's slope plus the slope of the evening lift.
                    final double[] g = shape.slope(cfx, cfz), e = even.slope(cfx, cfz);
                    this.topHeight = h;
                    this.topGrip = grip(layer.material().getBlock());
                    // The slopes add because the final height is the sum of the shape height and
                    // the lift.
                    this.topDx = g[0] + e[0];
                    this.topDz = g[1] + e[1];
                    return true;
                }
            } else {
                // For ordinary blocks, the top of the collision shape at the point gives the
                // height; a bottom slab at y = 63, for example, yields 63.5.
                final VoxelShape shape = state.getCollisionShape(this.level, this.pos);
                if (!shape.isEmpty()) {
                    // A point with no box in this column reads back as infinite: keep scanning.
                    final double top = shape.max(Direction.Axis.Y,
                            Mth.clamp(fz, 0, 0.9999), Mth.clamp(fx, 0, 0.9999));
                    if (Double.isInfinite(top)) continue;
                    final double h = y + top;
                    // A solid surface below the band stops the search outright, because anything
                    // lower lies underneath it.
                    if (h < yBottom) return false;
                    this.topHeight = h;
                    this.topGrip = grip(state.getBlock());
                    return true;
                }
            }
        }
        // Reached when the scan passes lo - 1 or the minimum build height without finding a
        // surface.
        return false;
    }

    @Override
    public boolean solid(final double x, final double y, final double z, final Push out) {
        // Returns false only when the chunk is unloaded; otherwise returns true with out set by a
        // block push, or whatever VehicleColliders.pushOut reports.
        final int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        final LevelChunk chunk = this.level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return false;
        // Checks the point's block and the one below it.
        for (int dy = 0; dy <= 1; dy++) {
            final int yy = by - dy;
            if (yy < this.level.getMinBuildHeight()) break;
            final BlockState state = chunk.getBlockState(this.pos.set(bx, yy, bz));
            if (state.isAir()) continue;
            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(this.pos) instanceof RoadShapeBlockEntity road) {
                final double fx = Mth.clamp(x - bx, 0, 1), fz = Mth.clamp(z - bz, 0, 1);
                // Inside an authored detail box: leave by the shortest side, or upward when
                // the way up is no more than a graze.
                final VoxelShape detail = road.detailCollision();
                // Only a detail box that actually contains the point enters this branch; a point
                // that is merely over a road block goes on to the surface test below.
                if (!detail.isEmpty() && box(this.boxes(detail), bx, yy, bz, x, y, z) != null) {
                    final double up = exit(x, y, z, 0, 1, 0);
                    // Sideways exits start from EXIT_REACH, so a side is chosen only when its exit
                    // is found within reach; on equal exits the earlier entry in SIDES wins.
                    double best = EXIT_REACH;
                    int[] way = null;
                    for (final int[] d : SIDES) {
                        final double exit = exit(x, y, z, d[0], 0, d[1]);
                        if (exit < best) { best = exit; way = d; }
                    }
                    // Unlike ordinary blocks, a side is preferred even over a shorter upward exit:
                    // up = 0.4 with a side exit of 0.6 pushes sideways by 0.6. Upward is used only
                    // when up is at most DETAIL_GRAZE or no side exits within reach.
                    if (way != null && !(up <= DETAIL_GRAZE)) out.set(way[0], 0, way[1], best);
                    else out.set(0, 1, 0, up);
                    return true;
                }
                final RoadShapeBlockEntity.Layer layer = road.at(fx, fz);
                if (layer != null || road.ground() != null) {
                    final RoadShape cell = layer != null ? layer.shape() : road.shape();
                    // Without a layer, the ground block is treated as a full flat cube, so the
                    // surface is yy + 1.
                    final double top = yy + (layer != null ? cell.height(fx, fz) + road.even().at(fx, fz) : 1.0);
                    // A point on or above the surface is not inside this block, so the loop moves
                    // on to the block below.
                    if (y >= top) continue;
                    // Push out along the surface normal, including the lift's slope.
                    final double[] g = layer != null ? cell.slope(fx, fz) : new double[]{0, 0};
                    if (layer != null) {
                        final double[] e = road.even().slope(fx, fz);
                        g[0] += e[0];
                        g[1] += e[1];
                    }
                    final double len = Math.sqrt(g[0] * g[0] + 1 + g[1] * g[1]);
                    // The depth is the vertical gap times the normal's y component, which is the
                    // distance to the surface plane along its normal; e.g. slope (1, 0) with a gap
                    // of 0.5 gives 0.5 / 1.414 = 0.354.
                    out.set(-g[0] / len, 1 / len, -g[1] / len, (top - y) / len);
                    return true;
                }
                // A road cell with neither a layer nor a ground block is not solid here, whatever
                // its block's collision shape.
                continue;
            }
            final VoxelShape shape = state.getCollisionShape(this.level, this.pos);
            if (shape.isEmpty()) continue;
            final AABB[] boxes = this.boxes(shape);
            // Only a box that actually contains the point counts, so the gaps in a multi-box shape
            // let the point through.
            if (box(boxes, bx, yy, bz, x, y, z) == null) continue;
            // Shortest exit wins, upward on ties.
            final double up = exit(x, y, z, 0, 1, 0);
            // best starts at up, and a side replaces it only when strictly shorter, so equal exits
            // go upward.
            double best = up;
            int[] way = null;
            for (final int[] d : SIDES) {
                final double exit = exit(x, y, z, d[0], 0, d[1]);
                if (exit < best) { best = exit; way = d; }
            }
            // Step up instead when the push allows it and the sideways exit leads onto ground
            // the raised point can stand on.
            if (way != null && out.mayStep(up, best)
                    && Push.onto(y + up, this.floor(x + way[0] * (best + 0.001), y, z + way[1] * (best + 0.001)))) way = null;
            // way is null here when no side beat the upward exit, or when the step test chose to
            // climb; that test probes the floor 0.001 past the side exit so the probe lies clear
            // of the box just left.
            if (way == null) out.set(0, 1, 0, up);
            else out.set(way[0], 0, way[1], best);
            return true;
        }
        // No block at the point or the one below it contains the point, so the level's other
        // colliders are tried, passing self.
        return VehicleColliders.pushOut(this.level, x, y, z, this.self, out);
    }

    /** Surface height a little under (x, y, z), capped at {@code y}, or negative infinity
     * when there is none. */
    private double floor(final double x, final double y, final double z) {
        final int bx = Mth.floor(x), bz = Mth.floor(z);
        // The band reaches 1.501 below y; e.g. y = 64.3 searches down to 62.799, and the result is
        // never above y.
        return this.top(bx, bz, x - bx, z - bz, y, y - 0.501 - 1.0)
                ? Math.min(this.topHeight, y) : Double.NEGATIVE_INFINITY;
    }

    /**
     * The four horizontal directions as (x, z) steps, in the order that settles equal sideways
     * exits.
     */
    private static final int[][] SIDES = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /** How far an exit is searched, in blocks. */
    private static final double EXIT_REACH = 2.0;
    /** Box hops per exit search. */
    private static final int EXIT_HOPS = 48;
    /** Upward exit short enough for a road detail box to push up rather than sideways. */
    private static final double DETAIL_GRAZE = 0.125;

    /** Distance to leave the solid from (x, y, z) along (dx, dy, dz), hopping from box face to
     * box face; {@link #EXIT_REACH} when no free point is found. */
    private double exit(final double x, final double y, final double z, final int dx, final int dy, final int dz) {
        // Each hop probes just past the current distance t; a free probe returns t, and a solid
        // one moves t to the far face of the box found in the travel direction.
        for (double t = 0; ;) {
            int hop = 0;
            while (hop < EXIT_HOPS && t < EXIT_REACH) {
                // The 0.0001 nudge moves the probe off the face just reached, since box
                // containment is inclusive and the face itself would test as solid again.
                final double px = x + dx * (t + 0.0001), py = y + dy * (t + 0.0001), pz = z + dz * (t + 0.0001);
                final AABB b = this.solidBox(px, py, pz);
                if (b == null) return t;
                // On the y axis only upward travel has a case, and dz < 0 is the final fallback.
                // Example: y = 64.3 inside a full block spanning 64 to 65 gives t = 0.7, and a
                // free probe at 65.7001 then returns 0.7.
                t = dx > 0 ? b.maxX - x : dx < 0 ? x - b.minX : dy > 0 ? b.maxY - y : dz > 0 ? b.maxZ - z : z - b.minZ;
                hop++;
            }
            // Reaching EXIT_REACH or running out of hops reports EXIT_REACH, which the sideways
            // searches in solid never accept as an exit.
            return EXIT_REACH;
        }
    }

    /** Solid box at (x, y, z), straight from the collision shapes, or {@code null}. */
    private AABB solidBox(final double x, final double y, final double z) {
        // Unlike in solid, an unloaded chunk counts as free space here, so an exit search ends at
        // an unloaded border.
        final int bx = Mth.floor(x), by = Mth.floor(y), bz = Mth.floor(z);
        final LevelChunk chunk = this.level.getChunkSource().getChunkNow(bx >> 4, bz >> 4);
        if (chunk == null) return null;
        // As in solid, the point is tested against its own block and the one below, whose
        // collision shape may rise above its own cell.
        for (int yy = by; yy >= by - 1 && yy >= this.level.getMinBuildHeight(); yy--) {
            final BlockState state = chunk.getBlockState(this.pos.set(bx, yy, bz));
            if (state.isAir()) continue;
            // On a road block a point above the surface is only solid inside a detail box;
            // below the surface the block's collision shape decides.
            if (state.getBlock() instanceof RoadShapeBlock && chunk.getBlockEntity(this.pos) instanceof RoadShapeBlockEntity road) {
                final double fx = Mth.clamp(x - bx, 0, 1), fz = Mth.clamp(z - bz, 0, 1);
                final RoadShapeBlockEntity.Layer layer = road.at(fx, fz);
                // With no layer and no ground block the top is negative infinity, so only detail
                // boxes can make that cell solid.
                final double top = layer != null ? yy + layer.shape().height(fx, fz) + road.even().at(fx, fz)
                        : (road.ground() != null ? yy + 1 : Double.NEGATIVE_INFINITY);
                if (y >= top) {
                    final AABB d = box(this.boxes(road.detailCollision()), bx, yy, bz, x, y, z);
                    if (d != null) return d;
                    continue;
                }
            }
            // Reached for ordinary blocks, and for road blocks when the point lies below the road
            // surface.
            final VoxelShape shape = state.getCollisionShape(this.level, this.pos);
            if (shape.isEmpty()) continue;
            final AABB b = box(this.boxes(shape), bx, yy, bz, x, y, z);
            if (b != null) return b;
        }
        return null;
    }

    /** First box containing (x, y, z), moved to world coordinates, or {@code null}. */
    private static AABB box(final AABB[] boxes, final int bx, final int by, final int bz, final double x, final double y, final double z) {
        for (final AABB b : boxes) {
            final double x0 = bx + b.minX, x1 = bx + b.maxX;
            final double y0 = by + b.minY, y1 = by + b.maxY;
            final double z0 = bz + b.minZ, z1 = bz + b.maxZ;
            // The bounds are inclusive, so a point on a shared face matches the first box listed.
            if (x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1) return new AABB(x0, y0, z0, x1, y1, z1);
        }
        return null;
    }

    /**
     * Per-instance and keyed by identity, so a shape equal to a cached one but a different object
     * gets its own entry.
     */
    private final Map<VoxelShape, AABB[]> shapeBoxes = new IdentityHashMap<>();

    /** Boxes of each shape, cached by identity; the cache is cleared once it holds more than
     * 512 shapes. */
    private AABB[] boxes(final VoxelShape shape) {
        AABB[] b = this.shapeBoxes.get(shape);
        if (b == null) {
            if (this.shapeBoxes.size() > 512) this.shapeBoxes.clear();
            // toAabbs gives the boxes in the block's local space; box adds the block position when
            // testing a point.
            b = shape.toAabbs().toArray(new AABB[0]);
            this.shapeBoxes.put(shape, b);
        }
        return b;
    }

    /** Grip of a block, from the first word of {@link #GRIP_WORDS} found in its registry path,
     * or {@link #DEFAULT_GRIP}. */
    public static double grip(final Block block) {
        // The cache is static and concurrent, so each block's path is scanned once and the result
        // is shared by every instance.
        return GRIP.computeIfAbsent(block, b -> {
            final String name = BuiltInRegistries.BLOCK.getKey(b).getPath();
            // Order matters because matching is by substring: sandstone comes before sand and
            // stone, so red_sandstone gets 0.90, and blue_ice and packed_ice come before ice.
            for (final String[] row : GRIP_WORDS) {
                if (name.contains(row[0])) return Double.parseDouble(row[1]);
            }
            return DEFAULT_GRIP;
        });
    }
}
