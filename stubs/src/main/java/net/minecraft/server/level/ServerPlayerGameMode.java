/* Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerPlayerGameMode: a server player's game mode, and the ways a player's clicks reach blocks and items. */
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(final ServerPlayer player) { this.player = player; }

    /** Switches mode; false when it is already the one asked for. */
    public boolean changeGameModeForPlayer(final GameType type) {
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        return true;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Right click on a block: the block's own use first (unless sneaking with something in hand), then the item's useOn. */
    public InteractionResult useItemOn(final ServerPlayer player, final Level level, final ItemStack stack, final InteractionHand hand,
                                       final BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        final BlockState state = level.getBlockState(hit.getBlockPos());
        final boolean skipBlock = player.isShiftKeyDown() && !stack.isEmpty();
        if (!skipBlock) {
            final InteractionResult result = state.useWithoutItem(level, player, hit);
            if (result.consumesAction()) return result;
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** Right click in the air: the item's use, whose resulting stack goes back into the hand. */
    public InteractionResult useItem(final ServerPlayer player, final Level level, final ItemStack stack, final InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        final InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack) player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** Breaks a block; outside creative its drops fall when the player may harvest it. */
    public boolean destroyBlock(final BlockPos pos) {
        final Level level = player.level();
        final BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        final BlockEntity blockEntity = level.getBlockEntity(pos);
        final boolean removed = level.removeBlock(pos, false);
        if (removed && gameModeForPlayer != GameType.CREATIVE && state.canHarvestBlock(level, pos, player))
            Block.dropResources(state, level, pos, blockEntity);
        return removed;
    }
}
