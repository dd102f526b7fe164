/* Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.MenuType (with NeoForge's extra-data create): a
   kind of menu and the factory that builds the client's copy of it. */
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * These menu types are built here and never registered, unlike vanilla, which registers each
     * one under its id, from generic_9x1 to generic_9x6.
     */
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>(ChestMenu::oneRow, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>(ChestMenu::twoRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(ChestMenu::threeRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>(ChestMenu::fourRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>(ChestMenu::fiveRows, FeatureFlagSet.of());
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>(ChestMenu::sixRows, FeatureFlagSet.of());

    private final MenuType.MenuSupplier<T> constructor;
    private final FeatureFlagSet requiredFeatures;

    public MenuType(final MenuType.MenuSupplier<T> constructor, final FeatureFlagSet requiredFeatures) {
        this.constructor = constructor;
        this.requiredFeatures = requiredFeatures;
    }

    public T create(final int containerId, final Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    /** NeoForge: builds the menu from the extra data the server sent when the factory takes it. */
    @SuppressWarnings("unchecked")
    public T create(final int containerId, final Inventory inventory, final RegistryFriendlyByteBuf extraData) {
        if (constructor instanceof IContainerFactory<?> factory) {
            return (T) factory.create(containerId, inventory, extraData);
        }
        return create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T extends AbstractContainerMenu> {
        T create(int containerId, Inventory inventory);
    }
}
