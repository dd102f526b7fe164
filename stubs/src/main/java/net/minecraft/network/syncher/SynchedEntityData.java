/*
 * Stand-in for Minecraft 1.21.1's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values
 * for real. defineId hands out ids per class, continuing from the nearest superclass's last id; set marks values
 * dirty and calls the entity's onSyncedDataUpdated; packDirty / getNonDefaultValues / assignValues move copies of
 * the values to another instance (the client's), which calls onSyncedDataUpdated for each value it receives
 * and then once with the whole list.
 */
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import org.jetbrains.annotations.Nullable;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(final SyncedDataHolder entity, final DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** The next id for clazz: one past the last id given to clazz, or to its nearest superclass that has ids. */
    public static <T> EntityDataAccessor<T> defineId(final Class<? extends SyncedDataHolder> clazz, final EntityDataSerializer<T> serializer) {
        final int id;
        synchronized (LAST_ID_BY_CLASS) {
            Integer last = LAST_ID_BY_CLASS.get(clazz);
            for (Class<?> c = clazz.getSuperclass(); last == null && c != null; c = c.getSuperclass()) {
                last = LAST_ID_BY_CLASS.get(c);
            }
            id = last == null ? 0 : last + 1;
            if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            LAST_ID_BY_CLASS.put(clazz, id);
        }
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(final EntityDataAccessor<T> accessor) {
        final int id = accessor.id();
        if (id < 0 || id >= itemsById.length || itemsById[id] == null) {
            throw new IllegalArgumentException("Entity data " + accessor + " was not defined for " + entity.getClass().getSimpleName());
        }
        return (DataItem<T>) itemsById[id];
    }

    public <T> T get(final EntityDataAccessor<T> accessor) { return getItem(accessor).value; }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value) { set(accessor, value, false); }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value, final boolean force) {
        final DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            entity.onSyncedDataUpdated(accessor);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() { return isDirty; }

    /** Copies of the values changed since the last call, clearing their dirty marks; null if none changed. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        isDirty = false;
        List<DataValue<?>> out = null;
        for (final DataItem<?> item : itemsById) {
            if (item != null && item.dirty) {
                item.dirty = false;
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    /** Copies of the values that differ from their defined initial value; null if none do. */
    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (final DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    /** Takes values packed by another instance, calling onSyncedDataUpdated with this instance's accessor for each. */
    public void assignValues(final List<DataValue<?>> values) {
        for (final DataValue<?> v : values) {
            final DataItem<?> item = v.id() >= 0 && v.id() < itemsById.length ? itemsById[v.id()] : null;
            if (item == null) continue;
            assign(item, v);
            entity.onSyncedDataUpdated(item.accessor);
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(final DataItem<T> item, final DataValue<?> v) {
        if (!Objects.equals(v.serializer(), item.accessor.serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.id() + ": old=" + item.value + ", new=" + v.value());
        }
        item.value = item.accessor.serializer().copy((T) v.value());
    }

    /** Collects the defined values of one entity; every defineId of its class tree should get a define call. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(final SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(final EntityDataAccessor<T> accessor, final T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            int size = 0;
            for (final int id : items.keySet()) size = Math.max(size, id + 1);
            final DataItem<?>[] byId = new DataItem<?>[size];
            for (final Map.Entry<Integer, DataItem<?>> e : items.entrySet()) byId[e.getKey()] = e.getValue();
            return new SynchedEntityData(entity, byId);
        }
    }

    /** One defined value: its accessor, current and initial value, and whether it changed since last packed. */
    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(final EntityDataAccessor<T> accessor, final T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }

        public T getValue() { return value; }

        public boolean isDirty() { return dirty; }

        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    /** A copied value on its way to another instance, with its id and serializer. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(final EntityDataAccessor<T> accessor, final T value) {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }

        public void write(final RegistryFriendlyByteBuf buf) {
            final int type = EntityDataSerializers.getSerializedId(serializer);
            if (type < 0) throw new IllegalStateException("Unknown serializer type " + serializer);
            buf.writeByte(id);
            buf.writeVarInt(type);
            serializer.codec().encode(buf, value);
        }

        public static DataValue<?> read(final RegistryFriendlyByteBuf buf, final int id) {
            final int type = buf.readVarInt();
            final EntityDataSerializer<?> s = EntityDataSerializers.getSerializer(type);
            if (s == null) throw new IllegalStateException("Unknown serializer type " + type);
            return read(buf, id, s);
        }

        private static <T> DataValue<T> read(final RegistryFriendlyByteBuf buf, final int id, final EntityDataSerializer<T> s) {
            return new DataValue<>(id, s, s.codec().decode(buf));
        }
    }
}
