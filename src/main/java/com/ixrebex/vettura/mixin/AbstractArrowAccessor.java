/*
 * Mixin accessor; casting an AbstractArrow to this interface lets other code call the arrow's own
 * getPickupItem through vettura$pickupItem.
 */
package com.ixrebex.vettura.mixin;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes the item an arrow would drop when picked up.
@Mixin(AbstractArrow.class)
public interface AbstractArrowAccessor {
    @Invoker("getPickupItem")
    ItemStack vettura$pickupItem();
}
