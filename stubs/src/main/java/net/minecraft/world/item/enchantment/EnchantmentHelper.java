/* Stand-in skeleton for net.minecraft.world.item.enchantment.EnchantmentHelper: not yet written. */
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
