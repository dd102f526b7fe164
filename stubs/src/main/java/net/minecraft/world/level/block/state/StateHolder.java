/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.StateHolder: one combination of property values, with its neighbours for setValue. */
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O owner;
    private final Map<Property<?>, Comparable<?>> values;
    private Map<Property<?>, Map<Comparable<?>, S>> neighbours = Map.of();

    protected StateHolder(final O owner, final Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> boolean hasProperty(final Property<T> property) { return values.containsKey(property); }

    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        final Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        return property.getValueClass().cast(v);
    }

    /**
     * Minecraft returns this state at once when the value equals the current one; this stub looks
     * it up in the neighbour row instead, so it returns whatever populateNeighbours stored, and
     * before that call every property counts as missing.
     */
    public <T extends Comparable<T>, V extends T> S setValue(final Property<T> property, final V value) {
        final Map<Comparable<?>, S> row = neighbours.get(property);
        if (row == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        final S next = row.get(value);
        if (next == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        return next;
    }

    /** Links this state to every state that differs from it in exactly one property. */
    final void populateNeighbours(final Map<Map<Property<?>, Comparable<?>>, S> all) {
        final Map<Property<?>, Map<Comparable<?>, S>> out = new HashMap<>();
        for (final Property<?> p : values.keySet()) {
            final Map<Comparable<?>, S> row = new HashMap<>();
            for (final Comparable<?> v : p.getPossibleValues()) {
                final Map<Property<?>, Comparable<?>> key = new HashMap<>(values);
                key.put(p, v);
                row.put(v, all.get(key));
            }
            out.put(p, row);
        }
        neighbours = out;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return String.valueOf(owner);
        final StringBuilder b = new StringBuilder(String.valueOf(owner)).append('[');
        boolean first = true;
        for (final Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            if (!first) b.append(',');
            first = false;
            b.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
        }
        return b.append(']').toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(final Property<T> p, final Comparable<?> v) {
        return p.getName((T) v);
    }
}
