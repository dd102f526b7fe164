/* Stand-in for Minecraft 1.21.1's net.minecraft.core.Holder: a reference to a (possibly registered) value; Reference is the registry-owned kind with a key and tags. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    static <T> Holder<T> direct(final T value) { return new Direct<>(value); }

    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default boolean is(final ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }

    default boolean is(final ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(final TagKey<T> tag) { return false; }

    /** A holder of a value that belongs to no registry. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** The holder a registry keeps for one of its entries: a key, the value once bound, and the entry's tags. */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        protected Reference(final ResourceKey<T> key, final T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            return value;
        }

        @Override public boolean isBound() { return value != null; }

        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override public boolean is(final TagKey<T> tag) { return tags.contains(tag); }

        public Set<TagKey<T>> tags() { return tags; }

        /** Replaces the tags this entry belongs to. */
        public void bindTags(final java.util.Collection<TagKey<T>> newTags) {
            tags.clear();
            tags.addAll(newTags);
        }

        void bindValue(final T v) { value = v; }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
