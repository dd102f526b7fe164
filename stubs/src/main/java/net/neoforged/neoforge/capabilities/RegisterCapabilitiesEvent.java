/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: mod-bus event that attaches capability providers to entity types and items. */
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Registering hands each provider straight to the capability's list, checked against no registry,
 * to be asked in order.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
            ICapabilityProvider<? super E, C, T> provider) {
        capability.addProvider(entityType, provider);
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider,
            ItemLike... items) {
        for (ItemLike item : items) capability.addProvider(item.asItem(), provider);
    }
}
