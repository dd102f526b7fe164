/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.fluids.FluidUtil: reads and empties fluid containers through their item fluid-handler capability. */
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid a single item of the stack holds, if its handler gives any. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        if (container.isEmpty()) return Optional.empty();
        IFluidHandlerItem handler = Capabilities.FluidHandler.ITEM.getCapability(container.copyWithCount(1), null);
        if (handler == null) return Optional.empty();
        FluidStack held = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        return held.isEmpty() ? Optional.empty() : Optional.of(held);
    }

    /**
     * Pours up to maxAmount from one item of the container into the destination; with doDrain
     * false only the result is worked out. The result carries the container as it is left.
     */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler destination, int maxAmount,
            @Nullable Player player, boolean doDrain) {
        if (container.isEmpty()) return FluidActionResult.FAILURE;
        IFluidHandlerItem handler = Capabilities.FluidHandler.ITEM.getCapability(container.copyWithCount(1), null);
        if (handler == null) return FluidActionResult.FAILURE;
        FluidStack offered = handler.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (offered.isEmpty()) return FluidActionResult.FAILURE;
        int accepted = destination.fill(offered, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return FluidActionResult.FAILURE;
        if (doDrain) {
            FluidStack drained = handler.drain(accepted, IFluidHandler.FluidAction.EXECUTE);
            if (drained.isEmpty()) return FluidActionResult.FAILURE;
            destination.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        }
        return new FluidActionResult(handler.getContainer());
    }
}
