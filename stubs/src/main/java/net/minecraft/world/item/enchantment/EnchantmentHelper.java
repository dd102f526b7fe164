/* Stand-in for Minecraft 1.21.1's net.minecraft.world.item.enchantment.EnchantmentHelper: no enchantments exist
   here, so every enchantment-derived value is zero. */
package net.minecraft.world.item.enchantment;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    /** Loyalty's pull back to the owner; stacks carry no enchantments here. */
    public static int getTridentReturnToOwnerAcceleration(final ServerLevel level, final ItemStack stack,
                                                          final Entity entity) {
        return 0;
    }
}
