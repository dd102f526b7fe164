/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.DynamicFluidContainerModel: only its item tint
   handler is used; without fluid render properties it leaves every layer untinted (white). */
package net.neoforged.neoforge.client.model;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.ItemStack;

public class DynamicFluidContainerModel {
    private DynamicFluidContainerModel() {
    }

    public static class Colors implements ItemColor {
        @Override
        public int getColor(ItemStack stack, int tintIndex) {
            return 0xFFFFFFFF;
        }
    }
}
