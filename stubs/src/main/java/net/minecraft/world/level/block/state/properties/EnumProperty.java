/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.properties.EnumProperty: a property over enum constants, named in lower case. */
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(final String name, final Class<T> clazz, final List<T> values) {
        super(name, clazz);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> clazz) {
        return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(final String name, final Class<T> clazz, final T... values) {
        return new EnumProperty<>(name, clazz, Arrays.asList(values));
    }

    @Override public List<T> getPossibleValues() { return values; }

    /** The serialised name for StringRepresentable values, else the constant's name in lower case. */
    @Override
    public String getName(final T value) {
        return value instanceof StringRepresentable named ? named.getSerializedName() : value.name().toLowerCase(Locale.ROOT);
    }
}
