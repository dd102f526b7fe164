/*
 * Registers the mod's items in the "vettura" namespace through one deferred register, each item's
 * constructor held in a supplier that runs only when the item registry fires. That lazy step lets
 * the workbench, asphalt and fuel bucket items call get() on their VetturaBlocks and VetturaFluids
 * holders, since fluids and blocks are registered before items. The vehicle spawners and keys are
 * built in several forms: with no extra argument, with VetturaEntities.VEHICLE, with a name
 * string, or with universal() called on the result.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.road.RoadPlannerItem;
import com.ixrebex.vettura.vehicle.RepairKitItem;
import com.ixrebex.vettura.vehicle.VehicleKeyItem;
import com.ixrebex.vettura.vehicle.VehiclePartItem;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.vehicle.fuel.FuelBucketItem;
import com.ixrebex.vettura.workbench.WorkbenchItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VetturaItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "vettura");

    /**
     * Uses the one-argument VehicleSpawnerItem constructor, unlike VEHICLE and VEHICLE_SPAWNER,
     * which also pass VetturaEntities.VEHICLE.
     */
    public static final DeferredHolder<Item, Item> PICKUP_T15 =
            ITEMS.register("pickup_t15", () -> new VehicleSpawnerItem(new Item.Properties().stacksTo(1)));

    /**
     * The extra string argument repeats PICKUP_T15's registry name "pickup_t15", so renaming that
     * entry means changing this literal as well.
     */
    public static final DeferredHolder<Item, Item> PICKUP_T15_KEY =
            ITEMS.register("pickup_t15_key", () -> new VehicleKeyItem(new Item.Properties().stacksTo(1), "pickup_t15"));

    /**
     * Builds the same item class with the same entity argument as VEHICLE; the only difference is
     * the universal() call on the constructed item.
     */
    public static final DeferredHolder<Item, Item> VEHICLE_SPAWNER =
            ITEMS.register("vehicle_spawner", () -> new VehicleSpawnerItem(new Item.Properties().stacksTo(1), VetturaEntities.VEHICLE).universal());

    public static final DeferredHolder<Item, Item> VEHICLE =
            ITEMS.register("vehicle", () -> new VehicleSpawnerItem(new Item.Properties().stacksTo(1), VetturaEntities.VEHICLE));

    public static final DeferredHolder<Item, Item> VEHICLE_KEY =
            ITEMS.register("vehicle_key", () -> new VehicleKeyItem(new Item.Properties().stacksTo(1)));

    /**
     * durability(64) gives the kit 64 points of damage and also limits the stack to one, which is
     * why no stacksTo call appears here.
     */
    public static final DeferredHolder<Item, Item> REPAIR_KIT =
            ITEMS.register("repair_kit", () -> new RepairKitItem(new Item.Properties().durability(64)));

    public static final DeferredHolder<Item, Item> VEHICLE_PART =
            ITEMS.register("vehicle_part", () -> new VehiclePartItem(new Item.Properties().stacksTo(1)));

    /**
     * get() must stay inside the supplier: in a field initializer it would run when this class
     * loads, before the block holder is bound, and fail. The item uses the same key as its block.
     */
    public static final DeferredHolder<Item, Item> WORKBENCH =
            ITEMS.register("workbench", () -> new WorkbenchItem(VetturaBlocks.WORKBENCH.get(), new Item.Properties()));

    public static final DeferredHolder<Item, Item> ROAD_PLANNER =
            ITEMS.register("road_planner", () -> new RoadPlannerItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, Item> ASPHALT =
            ITEMS.register("asphalt", () -> new BlockItem(VetturaBlocks.ASPHALT.get(), new Item.Properties()));

    /**
     * craftRemainder leaves an empty bucket in the crafting grid when this bucket is used in a
     * recipe, and stacksTo(1) matches vanilla filled buckets; the diesel and petrol buckets below
     * repeat this setup with their own fluid.
     */
    public static final DeferredHolder<Item, Item> CRUDE_OIL_BUCKET =
            ITEMS.register("crude_oil_bucket",
                    () -> new FuelBucketItem(VetturaFluids.CRUDE_OIL.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    public static final DeferredHolder<Item, Item> DIESEL_BUCKET =
            ITEMS.register("diesel_bucket",
                    () -> new FuelBucketItem(VetturaFluids.DIESEL.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    public static final DeferredHolder<Item, Item> PETROL_BUCKET =
            ITEMS.register("petrol_bucket",
                    () -> new FuelBucketItem(VetturaFluids.PETROL.get(), new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(1)));

    /**
     * Only the static holders are used, so the constructor is private.
     */
    private VetturaItems() {
    }
}
