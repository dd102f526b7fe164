/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.BlockBehaviour: the overridable block hooks with plain defaults, and the Properties builder. */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Only part of Minecraft's hooks and Properties settings exist here, though most of the defaults
 * shown match it. The exceptions are drops, which skip loot tables, and mining progress, which
 * ignores the player's tool and effects.
 */
public abstract class BlockBehaviour {
    protected final BlockBehaviour.Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;
    protected final boolean requiresCorrectToolForDrops;

    protected BlockBehaviour(final BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
        this.requiresCorrectToolForDrops = properties.requiresCorrectToolForDrops;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** Codecs are never used to serialise blocks here, so no codec is built. */
    protected static <B extends Block> MapCodec<B> simpleCodec(final Function<BlockBehaviour.Properties, B> factory) {
        return null;
    }

    protected void onPlace(final BlockState state, final Level level, final BlockPos pos, final BlockState oldState, final boolean movedByPiston) {
    }

    /** A block entity goes when its block is replaced by another block. */
    protected void onRemove(final BlockState state, final Level level, final BlockPos pos, final BlockState newState, final boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) level.removeBlockEntity(pos);
    }

    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos, final Player player, final BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected BlockState updateShape(final BlockState state, final Direction direction, final BlockState neighbour,
                                     final LevelAccessor level, final BlockPos pos, final BlockPos neighbourPos) {
        return state;
    }

    protected boolean isPathfindable(final BlockState state, final PathComputationType type) {
        return switch (type) {
            case LAND, AIR -> !state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            case WATER -> state.getFluidState().is(FluidTags.WATER);
        };
    }

    protected boolean canSurvive(final BlockState state, final LevelReader level, final BlockPos pos) { return true; }

    protected RenderShape getRenderShape(final BlockState state) { return RenderShape.MODEL; }

    protected FluidState getFluidState(final BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.block();
    }

    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getVisualShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return getCollisionShape(state, level, pos, context);
    }

    protected VoxelShape getOcclusionShape(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return state.getShape(level, pos, CollisionContext.empty());
    }

    protected boolean propagatesSkylightDown(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return !Block.isShapeFullBlock(state.getShape(level, pos, CollisionContext.empty())) && state.getFluidState().isEmpty();
    }

    protected int getLightBlock(final BlockState state, final BlockGetter level, final BlockPos pos) {
        if (state.isSolidRender(level, pos)) return 15;
        return propagatesSkylightDown(state, level, pos) ? 0 : 1;
    }

    protected boolean useShapeForLightOcclusion(final BlockState state) { return false; }

    protected float getShadeBrightness(final BlockState state, final BlockGetter level, final BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    /** Progress per tick by bare hand: one over hardness, slowed further when a tool is needed. */
    protected float getDestroyProgress(final BlockState state, final Player player, final BlockGetter level, final BlockPos pos) {
        // Minecraft divides the player's dig speed by hardness, and uses 30 or 100 depending on
        // whether that player can harvest the block. Here speed is always 1, and a block that
        // needs a tool always uses 100. For example, hardness 1.5 with that flag gives 1/150 per
        // tick even with the right pickaxe in hand.
        final float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0) return 0.0F;
        if (hardness == 0) return 1.0F;
        return 1.0F / hardness / (properties.requiresCorrectToolForDrops ? 100 : 30);
    }

    /** No loot tables here: a block drops one of its own item. */
    protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
        if (properties.noLootTable || state.isAir()) return List.of();
        final ItemStack stack = new ItemStack(state.getBlock());
        return stack.isEmpty() ? List.of() : List.of(stack);
    }

    protected BlockState rotate(final BlockState state, final Rotation rotation) { return state; }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isAir;
        boolean replaceable;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        boolean noLootTable;
        SoundType soundType = SoundType.STONE;
        Function<BlockState, MapColor> mapColor = state -> MapColor.NONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;

        private Properties() {}

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(final BlockBehaviour block) {
            final Properties o = block.properties, p = new Properties();
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.hasCollision = o.hasCollision;
            p.canOcclude = o.canOcclude;
            p.isAir = o.isAir;
            p.replaceable = o.replaceable;
            p.liquid = o.liquid;
            p.requiresCorrectToolForDrops = o.requiresCorrectToolForDrops;
            p.noLootTable = o.noLootTable;
            p.soundType = o.soundType;
            p.mapColor = o.mapColor;
            p.lightEmission = o.lightEmission;
            p.pushReaction = o.pushReaction;
            return p;
        }

        public Properties strength(final float destroyTime, final float explosionResistance) {
            return destroyTime(destroyTime).explosionResistance(explosionResistance);
        }

        public Properties strength(final float strength) { return strength(strength, strength); }

        public Properties destroyTime(final float destroyTime) { this.destroyTime = destroyTime; return this; }

        public Properties explosionResistance(final float resistance) { this.explosionResistance = Math.max(0.0F, resistance); return this; }

        public Properties instabreak() { return strength(0.0F); }

        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties sound(final SoundType sound) { soundType = sound; return this; }

        public Properties mapColor(final MapColor color) { mapColor = state -> color; return this; }

        public Properties mapColor(final Function<BlockState, MapColor> color) { mapColor = color; return this; }

        public Properties lightLevel(final ToIntFunction<BlockState> light) { lightEmission = light; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties liquid() { liquid = true; return this; }

        public Properties air() { isAir = true; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectToolForDrops = true; return this; }

        public Properties noLootTable() { noLootTable = true; return this; }

        public Properties pushReaction(final PushReaction reaction) { pushReaction = reaction; return this; }

        /** Shapes are never cached per state here, so a changing shape needs nothing more. */
        public Properties dynamicShape() { return this; }
    }
}
