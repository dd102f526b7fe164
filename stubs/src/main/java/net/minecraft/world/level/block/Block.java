/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.Block: a block type with its state definition, default state, tags and the NeoForge per-block hooks. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_IMMEDIATE = 8;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    /** The block tags this block is in (a plain set; no tag files are read). */
    private final Set<TagKey<Block>> tags = new HashSet<>();

    public Block(final BlockBehaviour.Properties properties) {
        super(properties);
        final StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        registerDefaultState(this.stateDefinition.any());
    }

    /**
     * Gives null, where Minecraft's Block returns its map codec.
     */
    @Override
    protected MapCodec<? extends Block> codec() { return null; }

    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(final BlockState state) { this.defaultBlockState = state; }

    public final BlockState defaultBlockState() { return defaultBlockState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** The stand-in's tag membership for this block; Blocks fills it for the vanilla blocks. */
    public final Set<TagKey<Block>> tags() { return tags; }

    @Override
    public Item asItem() { return Item.byBlock(this); }

    public String getDescriptionId() {
        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() { return Component.translatable(getDescriptionId()); }

    public float getExplosionResistance() { return explosionResistance; }

    public SoundType getSoundType(final BlockState state) { return soundType; }

    public BlockState getStateForPlacement(final BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state, @Nullable final LivingEntity placer, final ItemStack stack) {
    }

    // NeoForge's block extension hooks.

    public boolean canHarvestBlock(final BlockState state, final BlockGetter level, final BlockPos pos, final Player player) {
        // Ignores the player and the tool. NeoForge's hook asks whether the player's held item is
        // correct for the state, so here a block that needs a tool is never harvestable and any
        // other always is.
        return !requiresCorrectToolForDrops;
    }

    public float getExplosionResistance(final BlockState state, final BlockGetter level, final BlockPos pos, final Explosion explosion) {
        return getExplosionResistance();
    }

    public ItemStack getCloneItemStack(final BlockState state, final HitResult target, final LevelReader level, final BlockPos pos, final Player player) {
        return new ItemStack(this);
    }

    public SoundType getSoundType(final BlockState state, final LevelReader level, final BlockPos pos, @Nullable final Entity entity) {
        return getSoundType(state);
    }

    // Static helpers.

    /** A box given in sixteenths of a block. */
    public static VoxelShape box(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** True when the shape fills the whole unit cube. */
    public static boolean isShapeFullBlock(final VoxelShape shape) {
        if (shape.isEmpty()) return false;
        final List<AABB> boxes = shape.toAabbs();
        final double e = 1.0E-7;
        for (final AABB b : boxes)
            if (b.minX <= e && b.minY <= e && b.minZ <= e && b.maxX >= 1 - e && b.maxY >= 1 - e && b.maxZ >= 1 - e) return true;
        // Several boxes: every cell of an 8x8x8 grid must be covered.
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                for (int k = 0; k < 8; k++) {
                    // Tests only the centres of 512 cells, so a gap thinner than an eighth of a
                    // block can slip between samples and the shape still counts as full. Minecraft
                    // compares the shapes exactly.
                    final double x = (i + 0.5) / 8, y = (j + 0.5) / 8, z = (k + 0.5) / 8;
                    boolean in = false;
                    for (final AABB b : boxes)
                        if (x >= b.minX && x <= b.maxX && y >= b.minY && y <= b.maxY && z >= b.minZ && z <= b.maxZ) { in = true; break; }
                    if (!in) return false;
                }
        return true;
    }

    /** The state as its neighbours would reshape it (for example a fence joining the blocks beside it). */
    public static BlockState updateFromNeighbourShapes(final BlockState state, final LevelAccessor level, final BlockPos pos) {
        BlockState out = state;
        // Visits the sides in Direction.values() order (down, up, north, south, west, east).
        // Minecraft goes west, east, north, south, down, up, so a state that depends on the order
        // can come out differently.
        for (final Direction d : Direction.values()) {
            final BlockPos n = pos.relative(d);
            out = out.updateShape(d, level.getBlockState(n), level, pos, n);
        }
        return out;
    }

    public static List<ItemStack> getDrops(final BlockState state, final ServerLevel level, final BlockPos pos, @Nullable final BlockEntity blockEntity) {
        final LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withParameter(LootContextParams.BLOCK_STATE, state)
                .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(params);
    }

    public static void dropResources(final BlockState state, final Level level, final BlockPos pos, @Nullable final BlockEntity blockEntity) {
        // Stops after popping the drops; Minecraft then also runs the state's spawnAfterBreak
        // step.
        if (level instanceof ServerLevel server)
            for (final ItemStack stack : getDrops(state, server, pos, blockEntity)) popResource(level, pos, stack);
    }

    /** Drops a stack as an item entity near the middle of the block. */
    public static void popResource(final Level level, final BlockPos pos, final ItemStack stack) {
        // There is no doTileDrops game rule check here. In Minecraft nothing drops while that rule
        // is off.
        if (level.isClientSide || stack.isEmpty()) return;
        final double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        final double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        final double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        final ItemEntity item = new ItemEntity(level, x, y, z, stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
    }

    @Override
    public String toString() {
        final ResourceLocation key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key.toString()) + "}";
    }
}
