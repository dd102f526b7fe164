/* Stand-in for Minecraft 1.21.1's net.minecraft.core.Registry: a two-way map between ids and values with holders; MappedRegistry is the implementation. */
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    @Nullable ResourceLocation getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    int getId(@Nullable T value);

    @Nullable T byId(int id);

    @Nullable T get(@Nullable ResourceLocation id);

    @Nullable T get(@Nullable ResourceKey<T> key);

    default Optional<T> getOptional(@Nullable final ResourceLocation id) { return Optional.ofNullable(get(id)); }

    default Optional<T> getOptional(@Nullable final ResourceKey<T> key) { return Optional.ofNullable(get(key)); }

    boolean containsKey(ResourceLocation id);

    boolean containsKey(ResourceKey<T> key);

    Set<ResourceLocation> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    int size();

    default Stream<T> stream() { return java.util.stream.StreamSupport.stream(spliterator(), false); }

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    default Holder.Reference<T> getHolderOrThrow(final ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Holder<T> wrapAsHolder(T value);

    Stream<Holder.Reference<T>> holders();

    HolderLookup.RegistryLookup<T> asLookup();

    static <V, T extends V> T register(final Registry<V> registry, final String id, final T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <V, T extends V> T register(final Registry<V> registry, final ResourceLocation id, final T value) {
        return register(registry, ResourceKey.create(registry.key(), id), value);
    }

    /**
     * Only a MappedRegistry can be written through these helpers in this stub, since any other
     * registry fails the cast; Minecraft casts to its writable registry interface instead.
     */
    static <V, T extends V> T register(final Registry<V> registry, final ResourceKey<V> key, final T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(final Registry<T> registry, final ResourceLocation id, final T value) {
        return ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(final Registry<T> registry, final ResourceKey<T> key, final T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }
}
