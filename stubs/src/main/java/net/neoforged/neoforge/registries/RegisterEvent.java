/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.registries.RegisterEvent: mod-bus event posted
 * once per registry. A launcher builds it from a key (the registry is looked up in
 * BuiltInRegistries.REGISTRY, NeoForge's own registries included) or with an explicit registry;
 * with no registry the DeferredRegisters only bind their holders.
 */
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

import org.jetbrains.annotations.Nullable;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    @Nullable
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this(registryKey, find(registryKey));
    }

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, @Nullable Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    @Nullable
    private static Registry<?> find(ResourceKey<? extends Registry<?>> registryKey) {
        if (NeoForgeRegistries.FLUID_TYPES == null) return null; // loads NeoForge's registries into the root
        return BuiltInRegistries.REGISTRY.get(registryKey.location());
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @Nullable
    public Registry<?> getRegistry() {
        return registry;
    }
}
