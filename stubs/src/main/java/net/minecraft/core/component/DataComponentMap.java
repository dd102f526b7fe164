/* Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentMap: a read-only typed map of data components. */
package net.minecraft.core.component;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
        @Override public <T> T get(final DataComponentType<? extends T> type) { return null; }
        @Override public Set<DataComponentType<?>> keySet() { return Set.of(); }
    };

    @Nullable <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final T v = get(type);
        return v != null ? v : fallback;
    }

    default boolean has(final DataComponentType<?> type) { return get(type) != null; }

    default int size() { return keySet().size(); }

    default boolean isEmpty() { return size() == 0; }
}
