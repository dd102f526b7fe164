/*
 * Hooks the fuel buckets and the vehicle entities into NeoForge capabilities when
 * RegisterCapabilitiesEvent fires. Buckets expose a fluid handler built for each stack, and both
 * vehicle entity types expose the truck's battery port as energy storage.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.fuel.FuelBucketItem;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

/**
 * Capability registration:
 * <ul>
 * <li>Fuel buckets → {@link IFluidHandlerItem};</li>
 * <li>Pickup and vehicle entities → {@link IEnergyStorage} (battery port).</li>
 * </ul>
 */
public final class VetturaCapabilities {
    public static void register(RegisterCapabilitiesEvent event) {
        // The Void context means the handler depends only on the stack, and FuelBucketItem.handler
        // builds it in the same way for crude oil, diesel and petrol buckets.
        event.registerItem(Capabilities.FluidHandler.ITEM,
                (ItemStack stack, Void ctx) -> FuelBucketItem.handler(stack),
                new ItemLike[]{VetturaItems.CRUDE_OIL_BUCKET.get(), VetturaItems.DIESEL_BUCKET.get(),
                VetturaItems.PETROL_BUCKET.get()});

        // The requested side is ignored, so every face returns the same port.
        event.registerEntity(Capabilities.EnergyStorage.ENTITY, VetturaEntities.PICKUP_T15.get(),
                (PickupTruckEntity truck, Direction side) -> truck.batteryPort());

        // the vehicle type shares the pickup's entity class and battery port
        event.registerEntity(Capabilities.EnergyStorage.ENTITY, VetturaEntities.VEHICLE.get(),
                (PickupTruckEntity truck, Direction side) -> truck.batteryPort());
    }

    private VetturaCapabilities() {}
}
