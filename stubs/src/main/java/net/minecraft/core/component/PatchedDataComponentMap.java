/* Stand-in for Minecraft 1.21.1's net.minecraft.core.component.PatchedDataComponentMap: a prototype map (an item's defaults) with real per-stack changes: set, remove and copy. */
package net.minecraft.core.component;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class PatchedDataComponentMap implements DataComponentMap {
    private final DataComponentMap prototype;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    public PatchedDataComponentMap(final DataComponentMap prototype) {
        this(prototype, new HashMap<>());
    }

    private PatchedDataComponentMap(final DataComponentMap prototype, final Map<DataComponentType<?>, Optional<?>> patch) {
        this.prototype = prototype;
        this.patch = patch;
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        final Optional<?> p = patch.get(type);
        return p != null ? (T) p.orElse(null) : prototype.get(type);
    }

    /** Sets the value (null removes it) and returns the previous one. */
    @Nullable
    public <T> T set(final DataComponentType<? super T> type, @Nullable final T value) {
        @SuppressWarnings("unchecked") final T old = (T) get((DataComponentType<? extends T>) type);
        if (value == null) {
            remove(type);
        } else if (value.equals(prototype.get(type))) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    /** Removes the value, hiding the prototype's too, and returns what was there. */
    @Nullable
    public <T> T remove(final DataComponentType<? extends T> type) {
        final T old = get(type);
        if (prototype.has(type)) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        final Set<DataComponentType<?>> keys = new LinkedHashSet<>(prototype.keySet());
        for (final Map.Entry<DataComponentType<?>, Optional<?>> e : patch.entrySet()) {
            if (e.getValue().isPresent()) keys.add(e.getKey());
            else keys.remove(e.getKey());
        }
        return keys;
    }

    /** True when the stack differs from its prototype. */
    public boolean isPatched() { return !patch.isEmpty(); }

    public PatchedDataComponentMap copy() { return new PatchedDataComponentMap(prototype, new HashMap<>(patch)); }

    @Override
    public boolean equals(final Object o) {
        return this == o || o instanceof PatchedDataComponentMap m && m.prototype.equals(prototype) && m.patch.equals(patch);
    }

    @Override
    public int hashCode() { return prototype.hashCode() * 31 + patch.hashCode(); }

    @Override
    public String toString() { return "{" + prototype + " patched " + patch + "}"; }
}
