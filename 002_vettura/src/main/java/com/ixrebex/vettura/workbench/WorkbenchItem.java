/*
 * The workbench as an item. Placing it sets the left half where the player aims and the right half
 * beside it, and places nothing when the block to the right is not free.
 */
package com.ixrebex.vettura.workbench;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Places both halves of the workbench. */
public class WorkbenchItem extends BlockItem {

    public WorkbenchItem(Block block, Item.Properties properties) {
        super(block, properties);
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
