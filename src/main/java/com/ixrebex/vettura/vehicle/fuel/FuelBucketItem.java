/*
 * Lets one bucket item carry any fuel fluid in partial amounts. The amount lives in a stack tag,
 * read by litres and written by withLitres. The private Handler exposes the bucket as a
 * single-tank fluid handler. Whenever it fills or drains, the handler swaps its container stack
 * for a new one, down to a plain bucket at zero. use, the tooltip and the durability bar all read
 * the same litres value.
 */
package com.ixrebex.vettura.vehicle.fuel;

import com.ixrebex.vettura.StackTags;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.NotNull;

/**
 * A bucket of fuel. One class serves every fuel; the fluid is the bucket's {@code content}.
 *
 * <p>A full bucket holds {@link #LITRES}; a partly emptied one records what is left under
 * {@link #TAG}, and a full one carries no tag. When it runs dry it turns back into an
 * empty vanilla bucket.
 */
public final class FuelBucketItem extends BucketItem {

    /** What a full bucket holds. */
    public static final int LITRES = 50;

    /**
     * Stack tag key; litres treats a missing key as full.
     */
    public static final String TAG = "Litres";

    public FuelBucketItem(Fluid content, Item.Properties props) {
        super(content, props);
    }

    /** How much is in this bucket; no tag means full. */
    public static int litres(ItemStack item) {
        CompoundTag tag = StackTags.get(item);
        // A tag without this key, or no tag at all, reads as LITRES.
        return tag == null || !tag.contains(TAG) ? LITRES : tag.getInt(TAG);
    }

    /** A single bucket holding the given amount, or an empty bucket if nothing is left. */
    static ItemStack withLitres(ItemStack item, int litres) {
        // Zero or negative amounts turn the stack into a plain empty bucket.
        if (litres <= 0) return new ItemStack(Items.BUCKET);

        // Always a single-item copy, so a handler on a stack of several replaces it with one
        // bucket.
        ItemStack filled = item.copyWithCount(1);
        // LITRES or more drops the key, so a full bucket is stored the same as a fresh one, and
        // any larger amount reads back as LITRES.
        if (litres >= LITRES) StackTags.remove(filled, TAG);
        else StackTags.edit(filled, tag -> tag.putInt(TAG, litres));

        return filled;
    }

    /** Only a full bucket can be emptied into the world like a vanilla one; a partly
     * emptied one does nothing. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack item = player.getItemInHand(hand);
        // Passes for a partly emptied bucket, so the vanilla placing code in super.use never runs
        // on it.
        if (litres(item) < LITRES) return InteractionResultHolder.pass(item);
        return super.use(level, player, hand);
    }

    /**
     * A fluid handler over the given bucket stack.
     */
    public static IFluidHandlerItem handler(ItemStack item) {
        // The stack's item must be a FuelBucketItem or the cast throws; the fluid comes from the
        // item, not the stack.
        return new Handler(item, ((FuelBucketItem) item.getItem()).content);
    }

    /** Reads the amount from the stack and replaces the stack when it changes. */
    private static final class Handler implements IFluidHandlerItem {
        private final Fluid fluid;
        /**
         * Replaced by each executed fill or drain; callers read the result through getContainer.
         */
        private ItemStack container;

        Handler(ItemStack container, Fluid fluid) {
            this.container = container;
            this.fluid = fluid;
        }

        private int held() {
            // Once draining has turned the container into a plain bucket this reads 0.
            return container.getItem() instanceof FuelBucketItem ? litres(container) : 0;
        }

        @Override public @NotNull ItemStack getContainer() { return container; }
        @Override public int getTanks() { return 1; }

        @Override public @NotNull FluidStack getFluidInTank(int tank) {
            int l = held();
            return l > 0 ? new FluidStack(fluid, l) : FluidStack.EMPTY;
        }

        @Override public int getTankCapacity(int tank) { return LITRES; }
        @Override public boolean isFluidValid(int tank, @NotNull FluidStack f) {
            return f.getFluid().isSame(fluid);
        }

        @Override public int fill(FluidStack resource, FluidAction action) {
            int held = held();
            // A plain bucket cannot be refilled through the handler, nor can a different fluid be
            // added.
            if (held <= 0 || resource.isEmpty() || !resource.getFluid().isSame(fluid)) return 0;
            // Example: 30 held and 40 offered fills 20, leaving a full bucket with no tag.
            int apply = Math.min(resource.getAmount(), LITRES - held);
            // A simulated fill reports the amount without touching the container.
            if (apply > 0 && action.execute()) container = withLitres(container, held + apply);
            return apply;
        }

        @Override public @NotNull FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || !resource.getFluid().isSame(fluid)) return FluidStack.EMPTY;
            // The requested fluid only gates the call; the amount drained comes from the int
            // overload.
            return drain(resource.getAmount(), action);
        }

        @Override public @NotNull FluidStack drain(int maxDrain, FluidAction action) {
            int held = held();
            // Example: 20 held and 50 requested drains 20 and leaves a plain bucket.
            int apply = Math.min(maxDrain, held);
            if (apply <= 0) return FluidStack.EMPTY;
            if (action.execute()) container = withLitres(container, held - apply);
            return new FluidStack(fluid, apply);
        }
    }

    @Override
    public void appendHoverText(ItemStack item, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        // The arguments are the fluid's name, the amount held and the capacity.
        lines.add(Component.translatable("tooltip.vettura.fuel_bucket.litres", content.getFluidType().getDescription(), litres(item), LITRES).withStyle(ChatFormatting.GRAY));
    }

    @Override public boolean isBarVisible(ItemStack item) { return litres(item) < LITRES; }
    /**
     * Width from 0 to 13; 25 of 50 litres gives round(6.5) = 7.
     */
    @Override public int getBarWidth(ItemStack item) { return Math.round(13f * litres(item) / LITRES); }
    @Override public int getBarColor(ItemStack item) { return 0xd29f44; }
}
