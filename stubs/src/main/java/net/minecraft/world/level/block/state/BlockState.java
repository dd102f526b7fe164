/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockState: one state of a block; its queries ask the block's overridable hooks. */
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Each query forwards to the owning block's hook or reads its Properties directly, with none of
 * the per-state caching that Minecraft's states keep.
 */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(final Block owner, final Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() { return owner; }

    public boolean is(final Block block) { return owner == block; }

    public boolean is(final TagKey<Block> tag) { return owner.tags().contains(tag); }

    public boolean isAir() { return owner.properties.isAir; }

    public boolean canBeReplaced() { return owner.properties.replaceable; }

    /** Replaceable, unless the stack in hand is this block's own item. */
    public boolean canBeReplaced(final BlockPlaceContext context) {
        final ItemStack held = context.getItemInHand();
        return canBeReplaced() && (held.isEmpty() || held.getItem() != owner.asItem());
    }

    public boolean liquid() { return owner.properties.liquid; }

    public boolean canOcclude() { return owner.properties.canOcclude; }

    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public RenderShape getRenderShape() { return owner.getRenderShape(this); }

    public VoxelShape getShape(final BlockGetter level, final BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }

    public VoxelShape getShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public VoxelShape getVisualShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return owner.getVisualShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(final BlockGetter level, final BlockPos pos) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean isSolidRender(final BlockGetter level, final BlockPos pos) {
        return canOcclude() && Block.isShapeFullBlock(owner.getOcclusionShape(this, level, pos));
    }

    /** Solid enough to stand on and to stop motion: a collision shape that is not empty. */
    public boolean blocksMotion() {
        // Minecraft uses its cached solid flag and rules out cobweb and bamboo sapling by name.
        // Here any non-air block with collision and a non-empty collision shape counts: one snow
        // layer has an empty collision shape and so does not block, while two layers do.
        return owner.hasCollision && !isAir() && !getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO).isEmpty();
    }

    public boolean canSurvive(final LevelReader level, final BlockPos pos) { return owner.canSurvive(this, level, pos); }

    /** The collision shape covers the whole face on that side of the block. */
    public boolean isFaceSturdy(final BlockGetter level, final BlockPos pos, final Direction face) {
        // Minecraft compares whole face shapes. This samples the centres of an 8 by 8 grid on the
        // face, so a hole holding no sample point, such as one narrower than an eighth, goes
        // unseen. For a bottom slab, the top box ends at 0.5, below 1 - 1e-7, so UP fails while
        // DOWN passes.
        final VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        final List<AABB> boxes = shape.toAabbs();
        final int axis = face.getAxis() == Direction.Axis.X ? 0 : face.getAxis() == Direction.Axis.Y ? 1 : 2;
        final boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        final double e = 1.0E-7;
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++) {
                final double u = (i + 0.5) / 8, v = (j + 0.5) / 8;
                boolean covered = false;
                for (final AABB b : boxes) {
                    final double lo = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ;
                    final double hi = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
                    if (positive ? hi < 1 - e : lo > e) continue;
                    final double u0 = axis == 0 ? b.minY : b.minX, u1 = axis == 0 ? b.maxY : b.maxX;
                    final double v0 = axis == 2 ? b.minY : b.minZ, v1 = axis == 2 ? b.maxY : b.maxZ;
                    if (u >= u0 && u <= u1 && v >= v0 && v <= v1) { covered = true; break; }
                }
                if (!covered) return false;
            }
        return true;
    }

    public boolean isPathfindable(final PathComputationType type) { return owner.isPathfindable(this, type); }

    public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(this); }

    public int getLightBlock(final BlockGetter level, final BlockPos pos) { return owner.getLightBlock(this, level, pos); }

    public boolean propagatesSkylightDown(final BlockGetter level, final BlockPos pos) { return owner.propagatesSkylightDown(this, level, pos); }

    public float getDestroySpeed(final BlockGetter level, final BlockPos pos) { return owner.properties.destroyTime; }

    public float getDestroyProgress(final Player player, final BlockGetter level, final BlockPos pos) {
        return owner.getDestroyProgress(this, player, level, pos);
    }

    public float getExplosionResistance(final BlockGetter level, final BlockPos pos, final Explosion explosion) {
        return owner.getExplosionResistance(this, level, pos, explosion);
    }

    public boolean canHarvestBlock(final BlockGetter level, final BlockPos pos, final Player player) {
        return owner.canHarvestBlock(this, level, pos, player);
    }

    public List<ItemStack> getDrops(final LootParams.Builder params) { return owner.getDrops(this, params); }

    public SoundType getSoundType() { return owner.getSoundType(this); }

    public SoundType getSoundType(final LevelReader level, final BlockPos pos, @Nullable final Entity entity) {
        return owner.getSoundType(this, level, pos, entity);
    }

    public MapColor getMapColor(final BlockGetter level, final BlockPos pos) { return owner.properties.mapColor.apply(this); }

    /** A stable per-position number for picking model variants. */
    public long getSeed(final BlockPos pos) {
        // Minecraft multiplies x as an int before widening it to long. For any x of 687 or more,
        // or -687 or less, that product overflows, so its seed and the variant it picks differ
        // from this one.
        long l = (long) pos.getX() * 3129871L ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        l = l * l * 42317861L + l * 11L;
        return l >> 16;
    }

    public BlockState rotate(final Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState updateShape(final Direction direction, final BlockState neighbour, final LevelAccessor level,
                                  final BlockPos pos, final BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    public void onPlace(final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public InteractionResult useWithoutItem(final Level level, final Player player, final BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }
}
