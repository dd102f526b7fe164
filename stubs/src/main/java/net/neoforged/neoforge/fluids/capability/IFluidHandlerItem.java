/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.fluids.capability.IFluidHandlerItem: a fluid handler over an item stack, which may swap the stack. */
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
