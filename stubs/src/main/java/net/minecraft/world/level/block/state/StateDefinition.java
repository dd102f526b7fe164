/* Stand-in for Minecraft 1.21.1's net.minecraft.world.level.block.state.StateDefinition: builds every state of a block or fluid from its properties. */
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public final class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final List<S> states;

    private StateDefinition(final O owner, final Map<String, Property<?>> properties, final Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep adding order, which orders the states and their printed values; the game
        // sorts them by name.
        this.properties = properties;
        // Every combination of values, the first value of each property first.
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (final Property<?> p : properties.values()) {
            final List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (final Map<Property<?>, Comparable<?>> c : combos)
                for (final Comparable<?> v : p.getPossibleValues()) {
                    final Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            combos = next;
        }
        final Map<Map<Property<?>, Comparable<?>>, S> all = new HashMap<>();
        final List<S> list = new ArrayList<>();
        for (final Map<Property<?>, Comparable<?>> c : combos) {
            final S s = factory.create(owner, java.util.Collections.unmodifiableMap(c));
            all.put(new HashMap<>(c), s);
            list.add(s);
        }
        for (final S s : list) s.populateNeighbours(all);
        this.states = List.copyOf(list);
    }

    public S any() { return states.get(0); }

    public @Nullable Property<?> getProperty(final String name) { return properties.get(name); }

    /** Makes one state for a set of values. */
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(final O owner) { this.owner = owner; }

        /**
         * Only duplicate names are refused; the game also rejects bad names and properties with
         * under two values.
         */
        public Builder<O, S> add(final Property<?>... add) {
            for (final Property<?> p : add) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException(owner + " has property " + p.getName() + " twice");
                properties.put(p.getName(), p);
            }
            return this;
        }

        /**
         * defaultState is ignored; the game builds the state codec from it.
         */
        public StateDefinition<O, S> create(final Function<O, S> defaultState, final Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
