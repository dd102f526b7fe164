/*
 * Declares one creative tab in a deferred register under the vettura namespace. The tab's icon and
 * its contents are both suppliers, so the items are resolved only when the tab is built or shown,
 * not when this class loads.
 */
package com.ixrebex.vettura.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** One creative tab — Vettura stuff, icon — the pickup. */
public final class VetturaCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "vettura");

    /**
     * The icon supplier is called lazily, after the items exist, which is why PICKUP_T15 is
     * fetched inside the lambda rather than outside it.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VEHICLES = TABS.register("vehicles",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.vettura.vehicles"))
                    .icon(() -> new ItemStack(VetturaItems.PICKUP_T15.get()))
                    .displayItems((params, out) -> {
                        // Entries appear in the tab in the order they are accepted here.
                        out.accept(VetturaItems.VEHICLE_SPAWNER.get());
                        out.accept(VetturaItems.WORKBENCH.get());
                        out.accept(VetturaItems.REPAIR_KIT.get());
                        out.accept(VetturaItems.ROAD_PLANNER.get());
                        out.accept(VetturaItems.ASPHALT.get());
                        out.accept(VetturaItems.CRUDE_OIL_BUCKET.get());
                        out.accept(VetturaItems.DIESEL_BUCKET.get());
                        out.accept(VetturaItems.PETROL_BUCKET.get());
                    })
                    .build());

    private VetturaCreativeTabs() {}
}
