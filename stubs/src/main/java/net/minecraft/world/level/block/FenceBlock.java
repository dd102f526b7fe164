/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.FenceBlock: a wooden fence post (no side connections are made here). */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class FenceBlock extends Block {
    private static final VoxelShape SHAPE = Block.box(6, 0, 6, 10, 16, 10);
    private static final VoxelShape COLLISION = Block.box(6, 0, 6, 10, 24, 10);

    public FenceBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Gives null where Minecraft's fence returns its map codec, and there is no waterlogged state.
     */
    @Override
    protected MapCodec<? extends FenceBlock> codec() { return null; }

    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected VoxelShape getCollisionShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return COLLISION;
    }
}
