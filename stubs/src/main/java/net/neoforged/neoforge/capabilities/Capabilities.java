/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.capabilities.Capabilities: the built-in capabilities the mod registers. */
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the entity energy and item fluid capabilities; NeoForge's class also declares block
 * and other variants of each.
 */
public final class Capabilities {
    private Capabilities() {
    }

    public static final class EnergyStorage {
        public static final EntityCapability<IEnergyStorage, @Nullable Direction> ENTITY =
                EntityCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"), IEnergyStorage.class);

        private EnergyStorage() {
        }
    }

    public static final class FluidHandler {
        public static final ItemCapability<IFluidHandlerItem, @Nullable Void> ITEM =
                ItemCapability.createVoid(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler_item"), IFluidHandlerItem.class);

        private FluidHandler() {
        }
    }
}
