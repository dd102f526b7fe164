/*
 * Declares the mod's entity types in a deferred register, each built lazily from a supplier
 * together with its size, tracking range and update interval. Two types, pickup_t15 and vehicle,
 * share the PickupTruckEntity class, so code keyed on that class treats both alike while each
 * keeps its own registry id. vehicle_hitbox has no factory, is never saved and can't be summoned,
 * so its instances exist only when code creates them directly.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.vehicle.CartonEntity;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehiclePartEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Vettura entities. */
public final class VetturaEntities {
    /**
     * Registry names take the form vettura:<name>, for example vettura:pickup_t15.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "vettura");

    /**
     * Size is width then height in blocks, here 1.9 by 1.9, and tracking range is in chunks, so
     * clients within 10 chunks receive this entity. Parts and cartons set update intervals of 2
     * and 1 ticks, so their positions are sent every second tick and every tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PickupTruckEntity>> PICKUP_T15 = ENTITY_TYPES.register("pickup_t15",
            () -> EntityType.Builder.of(PickupTruckEntity::new, MobCategory.MISC)
                    .sized(1.9F, 1.9F)
                    .clientTrackingRange(10)
                    .build("pickup_t15"));

    /** Generic vehicle entity: same class, size and tracking range as the pickup. */
    public static final DeferredHolder<EntityType<?>, EntityType<PickupTruckEntity>> VEHICLE = ENTITY_TYPES.register("vehicle",
            () -> EntityType.Builder.of(PickupTruckEntity::new, MobCategory.MISC)
                    .sized(1.9F, 1.9F)
                    .clientTrackingRange(10)
                    .build("vehicle"));

    /** Hitbox type without a factory; never saved and not summonable. */
    public static final DeferredHolder<EntityType<?>, EntityType<Entity>> VEHICLE_HITBOX = ENTITY_TYPES.register("vehicle_hitbox",
            () -> EntityType.Builder.<Entity>createNothing(MobCategory.MISC)
                    .noSave().noSummon().sized(1.0F, 1.0F)
                    .build("vehicle_hitbox"));

    /** Деталь машины как отдельная сущность. */
    public static final DeferredHolder<EntityType<?>, EntityType<VehiclePartEntity>> VEHICLE_PART = ENTITY_TYPES.register("vehicle_part",
            () -> EntityType.Builder.<VehiclePartEntity>of(VehiclePartEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.7F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("vehicle_part"));

    /** Cargo carton. */
    public static final DeferredHolder<EntityType<?>, EntityType<CartonEntity>> CARTON = ENTITY_TYPES.register("carton",
            () -> EntityType.Builder.<CartonEntity>of(CartonEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.3F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("carton"));

    private VetturaEntities() {}
}
