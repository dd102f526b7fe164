/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.LiquidBlock: the block form of a flowing fluid; level 0 is a source. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Has no placement or neighbour hooks, so the liquid never spreads or turns to stone on meeting
 * the other fluid, as Minecraft's does through scheduled fluid ticks.
 */
public class LiquidBlock extends Block implements BucketPickup {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    protected final FlowingFluid fluid;

    public LiquidBlock(final FlowingFluid fluid, final BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
        registerDefaultState(defaultBlockState().setValue(LEVEL, 0));
    }

    /**
     * Gives null, where Minecraft's liquid block returns its map codec.
     */
    @Override
    protected MapCodec<? extends LiquidBlock> codec() { return null; }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    /** Level 0 is a source, 1 to 7 flow with 8 - level, 8 and up fall. */
    @Override
    protected FluidState getFluidState(final BlockState state) {
        final int level = state.getValue(LEVEL);
        if (level == 0) return fluid.getSource(false);
        return level >= 8 ? fluid.getFlowing(8, true) : fluid.getFlowing(8 - level, false);
    }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }

    @Override
    public ItemStack pickupBlock(@Nullable final Player player, final LevelAccessor level, final BlockPos pos, final BlockState state) {
        if (state.getValue(LEVEL) != 0) return ItemStack.EMPTY;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
        return new ItemStack(fluid.getBucket());
    }
}
