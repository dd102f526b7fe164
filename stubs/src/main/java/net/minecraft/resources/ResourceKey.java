/* Stand-in for Minecraft 1.21.1's net.minecraft.resources.ResourceKey: an interned (registry id, value id) pair naming an entry of a registry. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(final ResourceLocation registryName, final ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final ResourceLocation location) {
        return create(registry.location, location);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(final ResourceLocation location) {
        return create(Registries.ROOT_REGISTRY_NAME, location);
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> create(final ResourceLocation registryName, final ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    public ResourceLocation location() { return location; }

    public ResourceLocation registry() { return registryName; }

    public boolean isFor(final ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.location()); }

    @SuppressWarnings("unchecked")
    public <E> java.util.Optional<ResourceKey<E>> cast(final ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? java.util.Optional.of((ResourceKey<E>) this) : java.util.Optional.empty();
    }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
