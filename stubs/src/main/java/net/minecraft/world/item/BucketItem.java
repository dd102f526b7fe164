/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.BucketItem: a filled bucket that pours its fluid's
   source block where the player looks and gives back an empty bucket (kept full in creative). */
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(final Fluid content, final Item.Properties properties) {
        super(properties);
        this.content = content;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        final ItemStack held = player.getItemInHand(hand);
        final BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.NONE);
        if (hit.getType() != HitResult.Type.BLOCK) return InteractionResultHolder.pass(held);
        final BlockPos clicked = hit.getBlockPos();
        final BlockPos target = level.getBlockState(clicked).canBeReplaced()
            ? clicked : clicked.relative(hit.getDirection());
        if (!level.getBlockState(target).canBeReplaced()) return InteractionResultHolder.fail(held);
        // Vanilla also waterlogs blocks that can hold the fluid, checks build permission, boils
        // water away in ultra-warm dimensions and plays a sound; this stub does none of these.
        if (!level.isClientSide) {
            level.setBlock(target, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        }
        if (player.getAbilities().instabuild) return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
        held.shrink(1);
        final ItemStack empty = new ItemStack(Items.BUCKET);
        if (held.isEmpty()) return InteractionResultHolder.sidedSuccess(empty, level.isClientSide);
        if (!player.getInventory().add(empty)) player.drop(empty, false);
        return InteractionResultHolder.sidedSuccess(held, level.isClientSide);
    }
}
