/*
 * Stand-in for NeoForge 21.1's net.neoforged.neoforge.common.ModConfigSpec: a config layout built
 * with a Builder (sections, comments, typed values with defaults and ranges). Values read their
 * defaults until load reads the TOML file (night-config), writing defaults for missing or invalid
 * entries; set changes a value in memory and save writes the whole file back.
 */
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlFormat;

public final class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private volatile CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return file != null;
    }

    /** Reads the file (creating it with the defaults when absent) and marks the spec loaded. */
    public synchronized void load(Path path) throws IOException {
        // NeoForge's ModConfigSpec has no load(Path); there the framework reads the file and hands
        // the loaded config to the spec, while here callers must call this before values leave
        // their defaults.
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        CommentedFileConfig config = CommentedFileConfig.builder(path, TomlFormat.instance())
                .sync().preserveInsertionOrder().build();
        boolean changed = !Files.exists(path);
        if (!changed) {
            try {
                config.load();
            } catch (ParsingException e) {
                config.clear();
                changed = true;
            }
        }
        for (ConfigValue<?> value : values) {
            if (!value.valid(config.get(value.path))) {
                config.set(value.path, value.stored(value.defaultValue));
                changed = true;
            }
            if (value.comment != null) config.setComment(value.path, value.comment);
        }
        sectionComments.forEach(config::setComment);
        if (changed) config.save();
        CommentedFileConfig old = file;
        file = config;
        if (old != null) old.close();
    }

    /** Writes every value back to the file; nothing happens before load. */
    public synchronized void save() {
        CommentedFileConfig config = file;
        if (config != null) config.save();
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) sectionComments.put(List.copyOf(currentPath), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            if (!currentPath.isEmpty()) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue), null);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), defaultValue), null);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(path), defaultValue, min, max), "Range: " + min + " ~ " + max);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            StringBuilder allowed = new StringBuilder("Allowed Values: ");
            V[] all = defaultValue.getDeclaringClass().getEnumConstants();
            for (int i = 0; i < all.length; i++) allowed.append(i > 0 ? ", " : "").append(all[i].name());
            return add(new EnumValue<>(path(path), defaultValue), allowed.toString());
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> path(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value, String extra) {
            String text = comment == null ? extra : extra == null ? comment : comment + "\n" + extra;
            value.comment = text;
            comment = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final List<String> path;
        final T defaultValue;
        String comment;
        ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** The value in the loaded file, or the default before the spec is loaded. */
        @Override
        public T get() {
            // NeoForge throws an IllegalStateException instead when the config has not been
            // loaded, rather than falling back to the default.
            CommentedFileConfig config = spec == null ? null : spec.file;
            if (config == null) return defaultValue;
            Object raw = config.get(path);
            return raw == null ? defaultValue : convert(raw);
        }

        /** Changes the value in memory; ignored before the spec is loaded. */
        public void set(T value) {
            // NeoForge throws an IllegalStateException here when the config is not loaded, rather
            // than silently dropping the value.
            CommentedFileConfig config = spec == null ? null : spec.file;
            if (config != null) config.set(path, stored(value));
        }

        public void save() {
            if (spec != null) spec.save();
        }

        public T getDefault() {
            return defaultValue;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : defaultValue;
        }

        boolean valid(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw);
        }

        Object stored(Object value) {
            return value instanceof Enum<?> e ? e.name() : value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n ? Integer.valueOf(n.intValue()) : defaultValue;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, double min, double max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? Double.valueOf(n.doubleValue()) : defaultValue;
        }

        @Override
        boolean valid(Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
        }

        @Override
        T convert(Object raw) {
            T found = find(raw);
            return found == null ? defaultValue : found;
        }

        @Override
        boolean valid(Object raw) {
            return find(raw) != null;
        }

        private T find(Object raw) {
            if (defaultValue.getDeclaringClass().isInstance(raw)) return defaultValue.getDeclaringClass().cast(raw);
            if (!(raw instanceof String name)) return null;
            for (T constant : defaultValue.getDeclaringClass().getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }
    }
}
