/* Stand-in for Minecraft 1.21.1's net.minecraft.core.MappedRegistry: the real registry implementation, insertion-ordered maps id <-> value <-> holder with numeric ids; optionally defaulted. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();

    public MappedRegistry(final ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose missing lookups answer with the entry under defaultKey, once it is registered. */
    public MappedRegistry(final ResourceKey<? extends Registry<T>> key, @Nullable final ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /** Adds (or replaces) the entry under key and returns its holder. */
    public synchronized Holder.Reference<T> register(final ResourceKey<T> entryKey, final T value) {
        final Holder.Reference<T> old = byKey.get(entryKey);
        final Holder.Reference<T> ref;
        // A key that is already registered gets its value replaced in place and keeps its numeric
        // id, whereas Minecraft's registry throws on a duplicate key; this stub also has no frozen
        // state that would refuse late registrations.
        if (old != null) {
            if (old.isBound()) {
                byValue.remove(old.value());
                toId.remove(old.value());
            }
            old.bindValue(value);
            ref = old;
        } else {
            ref = new Holder.Reference<>(entryKey, value);
            byKey.put(entryKey, ref);
            byLocation.put(entryKey.location(), ref);
            byId.add(ref);
        }
        byValue.put(value, ref);
        toId.put(value, byId.indexOf(ref));
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public ResourceLocation getDefaultKey() { return defaultKey; }

    @Nullable
    private T fallback() {
        if (defaultKey == null) return null;
        final Holder.Reference<T> d = byLocation.get(defaultKey);
        return d == null || !d.isBound() ? null : d.value();
    }

    @Override
    @Nullable
    public ResourceLocation getKey(final T value) {
        final Holder.Reference<T> r = byValue.get(value);
        return r != null ? r.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(final T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable final T value) {
        final Integer id = value == null ? null : toId.get(value);
        // Gives -1 for an unknown value even when a default key is set, unlike Minecraft's
        // defaulted registry, which then answers with the default entry's id.
        return id == null ? -1 : id;
    }

    @Override
    @Nullable
    public T byId(final int id) {
        return id >= 0 && id < byId.size() && byId.get(id).isBound() ? byId.get(id).value() : fallback();
    }

    @Override
    @Nullable
    public T get(@Nullable final ResourceLocation id) {
        final Holder.Reference<T> r = id == null ? null : byLocation.get(id);
        return r != null && r.isBound() ? r.value() : fallback();
    }

    @Override
    @Nullable
    public T get(@Nullable final ResourceKey<T> k) {
        final Holder.Reference<T> r = k == null ? null : byKey.get(k);
        return r != null && r.isBound() ? r.value() : fallback();
    }

    @Override public boolean containsKey(final ResourceLocation id) { return byLocation.containsKey(id); }
    @Override public boolean containsKey(final ResourceKey<T> k) { return byKey.containsKey(k); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        final Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (final Holder.Reference<T> r : byKey.values()) if (r.isBound()) m.put(r.key(), r.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override public int size() { return byKey.size(); }

    @Override
    public Iterator<T> iterator() {
        return byId.stream().filter(Holder::isBound).map(Holder.Reference::value).collect(Collectors.toList()).iterator();
    }

    @Override public Optional<Holder.Reference<T>> getHolder(final ResourceKey<T> k) { return Optional.ofNullable(byKey.get(k)); }
    @Override public Optional<Holder.Reference<T>> getHolder(final ResourceLocation id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override
    public Holder<T> wrapAsHolder(final T value) {
        final Holder.Reference<T> r = byValue.get(value);
        return r != null ? r : Holder.direct(value);
    }

    @Override public Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            @Override public Optional<Holder.Reference<T>> get(final ResourceKey<T> k) { return getHolder(k); }
            @Override public Stream<Holder.Reference<T>> listElements() { return holders(); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
