/* Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentHolder: something (an item stack) that reads its data components through a DataComponentMap. */
package net.minecraft.core.component;

import org.jetbrains.annotations.Nullable;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    @Nullable
    default <T> T get(final DataComponentType<? extends T> type) { return getComponents().get(type); }

    default <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) { return getComponents().getOrDefault(type, fallback); }

    default boolean has(final DataComponentType<?> type) { return getComponents().has(type); }
}
