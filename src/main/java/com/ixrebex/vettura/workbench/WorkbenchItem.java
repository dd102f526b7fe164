/*
 * The workbench as an item. Placing it sets the left half where the player aims and the right half
 * beside it, and places nothing when the block to the right is not free. On the client it is drawn
 * as the whole bench at rest by WorkbenchRenderer.Item.
 */
package com.ixrebex.vettura.workbench;

import com.ixrebex.vettura.client.workbench.WorkbenchRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

/** Places both halves of the workbench. */
public class WorkbenchItem extends BlockItem {

    public WorkbenchItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /** Renders the item as the whole bench at rest, through WorkbenchRenderer.Item. */
    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new WorkbenchRenderer.Item();
                return renderer;
            }
        });
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        Level level = context.getLevel();
        BlockPos other = context.getClickedPos().relative(WorkbenchBlock.toOther(state));
        if (!level.getBlockState(other).canBeReplaced(context)) return false;
        if (!super.placeBlock(context, state)) return false;
        level.setBlock(other, state.setValue(WorkbenchBlock.HALF, WorkbenchBlock.Half.RIGHT), Block.UPDATE_ALL);
        return true;
    }
}
