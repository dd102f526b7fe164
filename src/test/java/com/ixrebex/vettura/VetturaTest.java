/*
 * Starts a dedicated server once for the class and checks that the mod's content can be looked up
 * by its ids in the game's registries, and that the mod's registry holders are the very entries
 * found there. It also checks the creative tab's icon and exact item order, the fluid held by a
 * diesel bucket, and the absence of an energy capability on a spawned diesel truck.
 */
package com.ixrebex.vettura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixrebex.vettura.registry.VetturaEntities;
import com.ixrebex.vettura.registry.VetturaFluids;
import com.ixrebex.vettura.registry.VetturaItems;
import com.ixrebex.vettura.vehicle.PickupTruckEntity;
import com.ixrebex.vettura.vehicle.VehicleSpawnerItem;
import com.ixrebex.vettura.workbench.WorkbenchBlock;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The mod as the loader starts it: its content in the game's registries. */
class VetturaTest {
    /**
     * Built in a static field, so the game, and with it the mod's registration, is done before the
     * test method runs.
     */
    private static final Launcher.Game GAME = TestGame.server();

    @Test
    void theModsContentIsInTheRegistriesAndHookedUp() {
        assertInstanceOf(VehicleSpawnerItem.class, BuiltInRegistries.ITEM.get(Vettura.id("pickup_t15")));
        assertInstanceOf(WorkbenchBlock.class, BuiltInRegistries.BLOCK.get(Vettura.id("workbench")));
        // The asphalt item must place the same block object registered as asphalt, hence
        // assertSame.
        assertSame(BuiltInRegistries.BLOCK.get(Vettura.id("asphalt")),
                ((BlockItem) BuiltInRegistries.ITEM.get(Vettura.id("asphalt"))).getBlock());
        assertNotNull(BuiltInRegistries.BLOCK_ENTITY_TYPE.get(Vettura.id("workbench")));
        assertSame(VetturaEntities.PICKUP_T15.get(), BuiltInRegistries.ENTITY_TYPE.get(Vettura.id("pickup_t15")));
        assertSame(VetturaFluids.DIESEL.get(), BuiltInRegistries.FLUID.get(Vettura.id("diesel")));
        assertNotNull(NeoForgeRegistries.FLUID_TYPES.get(Vettura.id("petrol")));
        assertNotNull(BuiltInRegistries.MENU.get(Vettura.id("vehicle_storage")));
        assertNotNull(BuiltInRegistries.SOUND_EVENT.get(Vettura.id("truck_idle")));
        assertNotNull(BuiltInRegistries.PARTICLE_TYPE.get(Vettura.id("cold_mist")));
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(Vettura.id("vehicles"));
        assertSame(VetturaItems.PICKUP_T15.get(), tab.getIconItem().getItem());
        // The list is compared in order, so adding an item to the tab or moving one changes what
        // this expects.
        assertEquals(List.of("vehicle_spawner", "workbench", "repair_kit", "road_planner", "asphalt",
                        "crude_oil_bucket", "diesel_bucket", "petrol_bucket"),
                tab.getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList());

        // the capabilities: a diesel bucket holds 50 litres of diesel; the diesel T15 has no battery port
        var bucket = Capabilities.FluidHandler.ITEM.getCapability(new ItemStack(VetturaItems.DIESEL_BUCKET.get()), null);
        // The bucket's single tank, index 0, is read for both the fluid and its amount of 50.
        assertSame(VetturaFluids.DIESEL.get(), bucket.getFluidInTank(0).getFluid());
        assertEquals(50, bucket.getFluidInTank(0).getAmount());
        GAME.command("/vettura dev vehicle spawn");
        // The box spans 20 blocks either side of the origin and heights -70 to -50, where the
        // spawn command is expected to put the truck; an empty result makes get(0) throw.
        PickupTruckEntity truck = GAME.level.getEntitiesOfClass(PickupTruckEntity.class, new AABB(-20, -70, -20, 20, -50, 20)).get(0);
        assertNull(Capabilities.EnergyStorage.ENTITY.getCapability(truck, null));
    }
}
