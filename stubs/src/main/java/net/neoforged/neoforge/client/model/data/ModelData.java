/* Stand-in for NeoForge 21.1's net.neoforged.neoforge.client.model.data.ModelData: an immutable map from model
   properties to values (null values allowed), built with builder(). */
package net.neoforged.neoforge.client.model.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class ModelData {
    public static final ModelData EMPTY = builder().build();

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new HashMap<>();

        private Builder() {
        }

        public <T> Builder with(ModelProperty<T> property, @Nullable T value) {
            if (value != null && !property.test(value)) {
                throw new IllegalArgumentException("Value " + value + " is invalid for property " + property);
            }
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Collections.unmodifiableMap(new HashMap<>(properties)));
        }
    }
}
