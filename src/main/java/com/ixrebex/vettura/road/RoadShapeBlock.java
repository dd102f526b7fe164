/*
 * Turns the RoadShape held by a block entity into the block's outline and collision. It also
 * passes hardness, harvesting, explosion resistance, drops, pick item and sound to the material
 * state the block entity stores. collision fills a four-by-four grid of columns sampled at their
 * centres, and detailCollision covers an eight-by-eight grid using the clipped outline. Both cache
 * results per shape in concurrent maps that are emptied whole once they pass 16384 entries.
 * standingTop and floorOver read the finished collision to report the surface height at a point,
 * including a road rising into the empty block above it.
 */
package com.ixrebex.vettura.road;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A road block shaped by its block entity's {@link RoadShape}. Collision is
 * built from the shape; hardness, drops and sounds follow the copied material.
 */
public final class RoadShapeBlock extends BaseEntityBlock implements LiquidBlockContainer {
    /** Collision shapes cached per road shape. */
    private static final Map<RoadShape, VoxelShape> SHAPES = new ConcurrentHashMap<>();
    /**
     * Columns per side in collision, so each column is a quarter block square.
     */
    private static final int COLUMNS = 4;

    /**
     * Light emitted by the block, 0 to 15, read by the lightLevel function set in the constructor.
     */
    public static final IntegerProperty LIGHT = IntegerProperty.create("light", 0, 15);

    public static final MapCodec<RoadShapeBlock> CODEC = simpleCodec(RoadShapeBlock::new);

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    public RoadShapeBlock(BlockBehaviour.Properties properties) {
        // Each state glows at its own LIGHT value.
        super(properties.lightLevel(state -> state.getValue(LIGHT)));
        // The default state emits no light.
        registerDefaultState(this.stateDefinition.any().setValue(LIGHT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIGHT);
    }

    /** Takes no fluids. */
    @Override
    public boolean canPlaceLiquid(@Nullable Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Because this and placeLiquid both refuse, fluids are never stored in this block.
        return false;
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RoadShapeBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The block entity's collision, or a full block without one. */
    private static VoxelShape of(BlockGetter level, BlockPos pos) {
        // A missing block entity, or one of another type, gives a full cube.
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.collision() : Shapes.block();
    }

    /** Debug switch that turns the standing heights below off. */
    private static final boolean VANILLA_FEET = Boolean.getBoolean("vettura.roadtest.vanillaFeet");

    /**
     * Top of the block's collision at a point inside it, or NaN when this is
     * not a road block or its collision is empty.
     */
    public static double standingTop(BlockGetter level, BlockPos pos, BlockState state, double u, double v) {
        if (VANILLA_FEET || !(state.getBlock() instanceof RoadShapeBlock)) return Double.NaN;
        VoxelShape s = of(level, pos);
        if (s.isEmpty()) return Double.NaN;
        // The point is clamped into the block.
        double top = s.max(Direction.Axis.Y,
                Math.min(Math.max(v, 0), 1 - 1e-4), Math.min(Math.max(u, 0), 1 - 1e-4));
        // Coordinates are kept just under 1, so a point on the far face still lands in the last
        // column. An infinite top, meaning no box covers that point, is reported as 0.0. The
        // result is relative to pos and can exceed 1, since tops reach two blocks.
        return Double.isInfinite(top) ? 0.0 : top;
    }

    /**
     * The absolute top of a road block two below {@code pos} when the block
     * between has no collision and the road reaches up into it; NaN otherwise.
     * A NaN {@code u} asks for the highest point of the road.
     */
    public static double floorOver(BlockGetter level, BlockPos pos, double u, double v) {
        if (VANILLA_FEET) return Double.NaN;
        BlockPos below = pos.below();
        // The block directly below pos must have empty collision for the road to reach up through
        // it.
        if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return Double.NaN;
        BlockPos two = below.below();
        BlockState state = level.getBlockState(two);
        if (!(state.getBlock() instanceof RoadShapeBlock)) return Double.NaN;
        VoxelShape s = of(level, two);
        if (s.isEmpty()) return Double.NaN;
        // With a NaN u, the highest point of the whole shape is used; otherwise the column at (u,
        // v) is used.
        double top = Double.isNaN(u) ? s.max(Direction.Axis.Y) : standingTop(level, two, state, u, v);
        // Only a top over 1.0 reaches into the block below pos. Example: a road top of 1.5 gives
        // that road's y plus 1.5, half a block into the empty block.
        return top > 1.0 ? two.getY() + top : Double.NaN;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Returning false for every computation type marks the block as never pathfindable.
        return false;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Outline and collision are the same cached shape, so what is targeted is what is stood
        // on.
        return of(level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return of(level, pos);
    }

    /** No occluding face. */
    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        // Light passes through without reduction.
        return 0;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    /** No self-darkening. */
    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    /** By the copied material. */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Without a road block entity, the block's own properties apply.
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.material().getDestroyProgress(player, level, pos)
                : super.getDestroyProgress(state, player, level, pos);
    }

    /** By the copied material. */
    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.material().canHarvestBlock(level, pos, player)
                : super.canHarvestBlock(state, level, pos, player);
    }

    /** By the copied material. */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.material().getExplosionResistance(level, pos, explosion)
                : super.getExplosionResistance(state, level, pos, explosion);
    }

    /**
     * The material's drops unless the shape is empty, then every extra layer,
     * each distinct detail block once, the ground if there is one and one item
     * per copy.
     */
    @Override
    public List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (be instanceof RoadShapeBlockEntity road) {
            // The identity check is a shortcut; equals also catches an empty shape rebuilt by
            // load.
            List<ItemStack> out = new ArrayList<>(
                    road.shape() == RoadShape.EMPTY || road.shape().equals(RoadShape.EMPTY)
                            ? List.of() : road.material().getDrops(params));
            // Each extra layer drops in full, duplicates included.
            for (RoadShapeBlockEntity.Layer layer : road.more())
                out.addAll(layer.material().getDrops(params));
            Set<Block> details = new HashSet<>();
            // Air details drop nothing, and a detail block already seen adds nothing, so two
            // details of one block yield one set of drops.
            for (RoadShapeBlockEntity.Layer layer : road.details())
                if (!layer.material().isAir() && details.add(layer.material().getBlock()))
                    out.addAll(layer.material().getDrops(params));
            if (road.ground() != null) out.addAll(road.ground().getDrops(params));
            // A copy adds one plain item of its state's block, not that block's loot.
            for (RoadShapeBlockEntity.Copy k : road.copies()) out.add(new ItemStack(k.state().getBlock()));
            return out;
        }
        // Without a road block entity, nothing drops.
        return List.of();
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Picking gives the material's block, not this block.
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? new ItemStack(road.material().getBlock()) : ItemStack.EMPTY;
    }

    /** Walking on a capped block sounds like what you walk on. */
    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return level.getBlockEntity(pos) instanceof RoadShapeBlockEntity road
                ? road.material().getSoundType(level, pos, entity) : SoundType.STONE;
    }

    /**
     * A separate cache from SHAPES, because detail collision is built differently for the same
     * shape.
     */
    private static final Map<RoadShape, VoxelShape> DETAILS = new ConcurrentHashMap<>();
    /**
     * Cells per side in detailCollision, each an eighth of a block.
     */
    private static final int DETAIL_COLUMNS = 8;

    /**
     * A detail's collision: the kept outline split into eighths, each column
     * reaching from its lowest bottom to its highest top, rounded outwards to
     * sixteenths.
     */
    static VoxelShape detailCollision(RoadShape shape) {
        // Past the limit, the whole cache is dropped at once instead of evicting single entries.
        if (DETAILS.size() > 16384) DETAILS.clear();
        return DETAILS.computeIfAbsent(shape, s -> {
            VoxelShape out = Shapes.empty();
            List<double[]> outline = s.outline();
            // A shape whose outline is gone has no collision.
            if (outline.size() < 3) return out;
            double step = 1.0 / DETAIL_COLUMNS;
            for (int i = 0; i < DETAIL_COLUMNS; i++)
                for (int j = 0; j < DETAIL_COLUMNS; j++) {
                    double u0 = i * step, u1 = u0 + step, v0 = j * step, v1 = v0 + step;
                    List<double[]> part = outline;
                    // The four half-planes limit the outline to this cell: u >= u0, u <= u1, v >=
                    // v0 and v <= v1.
                    part = RoadShape.clip(part, -1, 0, -u0);
                    part = RoadShape.clip(part, 1, 0, u1);
                    part = RoadShape.clip(part, 0, -1, -v0);
                    part = RoadShape.clip(part, 0, 1, v1);
                    // Cells the outline misses, or only touches along an edge, are skipped.
                    if (part.size() < 3 || RoadShape.area(part) < 1e-5) continue;
                    double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
                    // Bottom and top are sampled at the vertices of the clipped piece.
                    for (double[] p : part) {
                        lo = Math.min(lo, s.bottom(p[0], p[1]));
                        hi = Math.max(hi, s.height(p[0], p[1]));
                    }
                    // The bottom is rounded down and the top up, so the box covers the sampled
                    // range. Example: lo 0.30 and hi 0.70 give 0.25 and 0.75.
                    lo = Math.floor(lo * 16) / 16;
                    hi = Math.ceil(hi * 16) / 16;
                    // Columns thinner than one sixteenth are left out.
                    if (hi - lo < 1.0 / 16) continue;
                    // joinUnoptimized defers simplification to the single optimize call at the
                    // end.
                    out = Shapes.joinUnoptimized(out, Shapes.box(u0, lo, v0, u1, hi, v1), BooleanOp.OR);
                }
            return out.optimize();
        });
    }

    /** Collision in quarter columns, each kept column sampled at its centre and rounded to sixteenths. */
    static VoxelShape collision(RoadShape shape) {
        // Past the limit, the whole cache is cleared at once, as for DETAILS.
        if (SHAPES.size() > 16384) SHAPES.clear();
        return SHAPES.computeIfAbsent(shape, s -> {
            VoxelShape out = Shapes.empty();
            double step = 1.0 / COLUMNS;
            for (int i = 0; i < COLUMNS; i++)
                for (int j = 0; j < COLUMNS; j++) {
                    // Column centres sit at 0.125, 0.375, 0.625 and 0.875. A column is kept or
                    // dropped whole, depending on whether its centre passes every cut.
                    double u = (i + 0.5) * step, v = (j + 0.5) * step;
                    if (!s.keeps(u, v)) continue;
                    // Tops round to the nearest sixteenth, with a minimum of 1/16, so a kept
                    // column of zero height still gets a thin slab over a zero bottom. Example:
                    // tops {0, 256, 256, 0} at centre (0.125, 0.125) give 2/16 = 0.125.
                    double h = Math.max(1.0 / 16, Math.round(s.height(u, v) * 16) / 16.0);
                    // Bottoms can be negative, so boxes may reach below the block, down to -1.
                    double b = Math.round(s.bottom(u, v) * 16) / 16.0;
                    // A column whose rounded top is less than a sixteenth above its bottom is
                    // skipped.
                    if (h - b < 1.0 / 16) continue;
                    out = Shapes.joinUnoptimized(out,
                            Shapes.box(i * step, b, j * step, (i + 1) * step, h, (j + 1) * step), BooleanOp.OR);
                }
            return out.optimize();
        });
    }
}
