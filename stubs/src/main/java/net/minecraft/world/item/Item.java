/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item (with NeoForge's item hooks): an item kind with
   its stack size, durability and crafting remainder, and overridable use/tooltip/name behaviour whose defaults
   do nothing. Block items are indexed by block here for Block.asItem. */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    final int maxStackSize;
    final int maxDamage;
    @Nullable
    private final Item craftingRemainingItem;
    @Nullable
    private String descriptionId;

    public Item(final Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.craftingRemainingItem = properties.craftingRemainingItem;
    }

    /** The item of a block, or AIR when the block has none. */
    public static Item byBlock(final Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR); // reading Items indexes the vanilla block items
    }

    @Override
    public Item asItem() {
        return this;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public boolean canBeDepleted() {
        return maxDamage > 0;
    }

    @Nullable
    public final Item getCraftingRemainingItem() {
        return craftingRemainingItem;
    }

    public boolean hasCraftingRemainingItem() {
        return craftingRemainingItem != null;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            final ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            if (id == null) return "item.unregistered";
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getName(final ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public InteractionResultHolder<ItemStack> use(final Level level, final Player player, final InteractionHand hand) {
        // Vanilla's use, finishUsingItem, getUseDuration and getUseAnimation start, time and
        // finish eating when the stack has a food component; the defaults in this stub ignore
        // food, so nothing can be eaten.
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    public InteractionResult useOn(final UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(final ItemStack stack, final Player player,
                                                  final LivingEntity target, final InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public ItemStack finishUsingItem(final ItemStack stack, final Level level, final LivingEntity user) {
        return stack;
    }

    public void inventoryTick(final ItemStack stack, final Level level, final Entity entity, final int slot,
                              final boolean selected) {
    }

    public int getUseDuration(final ItemStack stack, final LivingEntity user) {
        return 0;
    }

    public UseAnim getUseAnimation(final ItemStack stack) {
        return UseAnim.NONE;
    }

    public void onUseTick(final Level level, final LivingEntity user, final ItemStack stack, final int remaining) {
    }

    public void releaseUsing(final ItemStack stack, final Level level, final LivingEntity user, final int timeLeft) {
    }

    public boolean canAttackBlock(final BlockState state, final Level level, final BlockPos pos, final Player player) {
        return true;
    }

    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final List<Component> tooltip, final TooltipFlag flag) {
    }

    public boolean isFoil(final ItemStack stack) {
        // Vanilla shows the glint on enchanted stacks; this stub never shows it.
        return false;
    }

    public boolean isBarVisible(final ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(final ItemStack stack) {
        // Vanilla clamps the width to the range 0 to 13; here, damage above the maximum gives a
        // negative width, e.g. damage 20 of 10 gives 13 - 26 = -13.
        return Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage());
    }

    /** Green at full durability fading through yellow to red. */
    public int getBarColor(final ItemStack stack) {
        final float left = Math.max(0.0F, (stack.getMaxDamage() - stack.getDamageValue()) / (float) stack.getMaxDamage());
        final int red = Math.round(255 * Math.min(1.0F, 2.0F * (1.0F - left)));
        final int green = Math.round(255 * Math.min(1.0F, 2.0F * left));
        return red << 16 | green << 8;
    }

    /** NeoForge: whether the held item's swap animation plays when the stack changes. */
    public boolean shouldCauseReequipAnimation(final ItemStack oldStack, final ItemStack newStack,
                                               final boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    /** NeoForge: whether a dropped stack of this item spawns createEntity's entity instead of an ItemEntity. */
    public boolean hasCustomEntity(final ItemStack stack) {
        return false;
    }

    @Nullable
    public Entity createEntity(final Level level, final Entity location, final ItemStack stack) {
        return null;
    }

    /** NeoForge: hands the client-side extensions (custom renderer) to the consumer; nothing by default. */
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
    }

    /** The block the player looks at within reach, seen from the eyes. */
    protected static BlockHitResult getPlayerPOVHitResult(final Level level, final Player player,
                                                          final ClipContext.Fluid fluidMode) {
        final Vec3 eye = player.getEyePosition();
        // Reach is fixed at 5 blocks here, while vanilla uses the player's block interaction range
        // attribute (4.5 by default) and clips against block outlines rather than collision
        // shapes.
        final Vec3 end = eye.add(player.getViewVector(1.0F).scale(5.0));
        return level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, fluidMode, player));
    }

    @Override
    public String toString() {
        final ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Extra context tooltips are built with. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable
        HolderLookup.Provider registries();

        static TooltipContext of(@Nullable final HolderLookup.Provider registries) {
            return registries == null ? EMPTY : () -> registries;
        }

        static TooltipContext of(@Nullable final Level level) {
            return level == null ? EMPTY : of(level.registryAccess());
        }
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        @Nullable
        Item craftingRemainingItem;

        public Item.Properties stacksTo(final int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }

        public Item.Properties durability(final int maxDamage) {
            this.maxDamage = maxDamage;
            this.maxStackSize = 1;
            return this;
        }

        public Item.Properties craftRemainder(final Item craftingRemainingItem) {
            this.craftingRemainingItem = craftingRemainingItem;
            return this;
        }
    }
}
