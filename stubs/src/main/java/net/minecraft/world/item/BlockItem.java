/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.BlockItem: an item that places its block where the
   player clicks (on the clicked block when it can be replaced, else beside it) and uses one item. */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(final Block block, final Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }

    @Override
    public InteractionResult useOn(final UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    public InteractionResult place(final BlockPlaceContext context) {
        // On success, vanilla also plays the place sound, sends a game event, calls setPlacedBy
        // and copies block-entity data from the stack; this stub does none of these.
        if (!context.canPlace()) return InteractionResult.FAIL;
        final BlockState state = getPlacementState(context);
        if (state == null || !placeBlock(context, state)) return InteractionResult.FAIL;
        final Level level = context.getLevel();
        final Player player = context.getPlayer();
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    protected BlockState getPlacementState(final BlockPlaceContext context) {
        final BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(final BlockPlaceContext context, final BlockState state) {
        // Vanilla also requires the spot to be free of colliding entities through isUnobstructed;
        // this stub checks only canSurvive.
        return state.canSurvive(context.getLevel(), context.getClickedPos());
    }

    protected boolean placeBlock(final BlockPlaceContext context, final BlockState state) {
        final BlockPos pos = context.getClickedPos();
        return context.getLevel().setBlock(pos, state, Block.UPDATE_ALL);
    }
}
