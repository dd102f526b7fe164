/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.core.RegistryAccess: the set of registries a world or
 * connection uses. The stand-in's ImmutableRegistryAccess answers a key it does not hold with a new empty
 * registry (kept for later calls) instead of failing, since data-driven registries are never loaded here.
 */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new ImmutableRegistryAccess(Map.of());

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(final ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    Stream<Registry<?>> registries();

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(final ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    default Frozen freeze() { return new ImmutableRegistryAccess(registries().toList()); }

    /** A registry access built from every registry held in a registry of registries (such as BuiltInRegistries.REGISTRY). */
    static Frozen fromRegistryOfRegistries(final Registry<? extends Registry<?>> root) {
        return new Frozen() {
            private final ImmutableRegistryAccess extra = new ImmutableRegistryAccess(Map.of());

            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(final ResourceKey<? extends Registry<? extends E>> key) {
                final Registry<?> r = root.get(key.location());
                return r != null ? Optional.of((Registry<E>) r) : extra.registry(key);
            }

            @Override
            public Stream<Registry<?>> registries() {
                return Stream.concat(root.stream().map(r -> (Registry<?>) r), extra.registries());
            }
        };
    }

    /** A registry access that no longer changes its set of registries. */
    interface Frozen extends RegistryAccess {
    }

    /** A fixed map of registries by key. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceLocation, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(final Iterable<? extends Registry<?>> list) {
            for (final Registry<?> r : list) registries.put(r.key().location(), r);
        }

        public ImmutableRegistryAccess(final Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> map) {
            for (final Map.Entry<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> e : map.entrySet()) {
                registries.put(e.getKey().location(), e.getValue());
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public synchronized <E> Optional<Registry<E>> registry(final ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.of((Registry<E>) registries.computeIfAbsent(key.location(),
                    k -> new MappedRegistry((ResourceKey) key)));
        }

        @Override
        public synchronized Stream<Registry<?>> registries() { return registries.values().stream().toList().stream(); }
    }
}
