/* Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType: the typed key of one item data component. */
package net.minecraft.core.component;

public interface DataComponentType<T> {
    static <T> Builder<T> builder() { return new Builder<>(); }

    /** Builds a component type; the stand-in keeps no codecs, so build is all there is. */
    class Builder<T> {
        public DataComponentType<T> build() { return new DataComponentType<>() { }; }
    }
}
