/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.Property: a named, finite set of state values. */
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(final String name, final Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() { return name; }

    public Class<T> getValueClass() { return clazz; }

    /** Every value in a fixed order; the first one is the default of a fresh state definition. */
    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(final String text) {
        for (final T v : getPossibleValues()) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }

    @Override
    public String toString() { return "Property{" + name + "=" + getPossibleValues() + "}"; }
}
