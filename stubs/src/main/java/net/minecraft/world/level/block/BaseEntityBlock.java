/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.BaseEntityBlock: a block with a block entity, drawn by its renderer by default. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(final BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BaseEntityBlock> codec();

    @Override
    protected RenderShape getRenderShape(final BlockState state) { return RenderShape.INVISIBLE; }
}
