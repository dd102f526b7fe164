/*
 * Registers the container menu types for the workbench and vehicle storage screens.
 * IMenuTypeExtension.create builds a type whose client-side factory also receives the extra-data
 * buffer sent when the server opens the menu.
 */
package com.ixrebex.vettura.registry;

import com.ixrebex.vettura.vehicle.VehicleStorageMenu;
import com.ixrebex.vettura.workbench.WorkbenchMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class VetturaMenus {

    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "vettura");

    /**
     * WorkbenchMenu::new must therefore match the factory shape of window id, player inventory and
     * that buffer.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<WorkbenchMenu>> WORKBENCH =
            MENUS.register("workbench", () -> IMenuTypeExtension.create(WorkbenchMenu::new));

    public static final DeferredHolder<MenuType<?>, MenuType<VehicleStorageMenu>> VEHICLE_STORAGE =
            MENUS.register("vehicle_storage", () -> IMenuTypeExtension.create(VehicleStorageMenu::new));

    private VetturaMenus() {
    }
}
