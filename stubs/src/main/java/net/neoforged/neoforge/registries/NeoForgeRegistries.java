/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.NeoForgeRegistries: NeoForge's own registries (listed in BuiltInRegistries.REGISTRY) and their keys. */
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    /**
     * Only the fluid type registry is here; NeoForge's class holds many more.
     */
    public static final Registry<FluidType> FLUID_TYPES =
            Registry.register(BuiltInRegistries.REGISTRY, Keys.FLUID_TYPES.location(), new MappedRegistry<>(Keys.FLUID_TYPES));

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_type"));

        private Keys() {
        }
    }
}
