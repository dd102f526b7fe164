/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.DynamicFluidContainerModel: only its item tint
   handler is used; it tints the fluid layer (index 1) with the contained fluid's client tint, every other layer
   and an empty container white. */
package net.neoforged.neoforge.client.model;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidUtil;

public class DynamicFluidContainerModel {
    private DynamicFluidContainerModel() {
    }

    public static class Colors implements ItemColor {
        @Override
        public int getColor(ItemStack stack, int tintIndex) {
            if (tintIndex != 1) return 0xFFFFFFFF;
            return FluidUtil.getFluidContained(stack)
                    .map(fluid -> IClientFluidTypeExtensions.of(fluid.getFluid()).getTintColor(fluid))
                    .orElse(0xFFFFFFFF);
        }
    }
}
