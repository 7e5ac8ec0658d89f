// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what this project calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** An entity's synced values, by accessor id, with dirty tracking. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_REGISTRY = new ConcurrentHashMap<>();
    private static final int MAX_ID = 254;

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    /** Next free id for clazz, counting on from the ids its superclasses already took. */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_REGISTRY) {
            int id;
            Integer own = ID_REGISTRY.get(clazz);
            if (own != null) {
                id = own + 1;
            } else {
                id = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    Integer parent = ID_REGISTRY.get(c);
                    if (parent != null) {
                        id = parent + 1;
                        break;
                    }
                }
            }
            if (id > MAX_ID) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
            ID_REGISTRY.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        DataItem<?> item = id >= 0 && id < itemsById.length ? itemsById[id] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data accessor " + accessor + " for " + entity);
        return (DataItem<T>) item;
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        int id = accessor.id();
        return id >= 0 && id < itemsById.length && itemsById[id] != null;
    }

    public <T> T get(EntityDataAccessor<T> accessor) { return getItem(accessor).getValue(); }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            item.setDirty(true);
            isDirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return isDirty; }

    /** Values changed since the last call (and clears their dirty marks), or null when none. */
    @Nullable
    public List<DataValue<?>> packDirty() {
        if (!isDirty) return null;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : itemsById) {
            if (item != null && item.isDirty()) {
                item.setDirty(false);
                out.add(item.value());
            }
        }
        isDirty = false;
        return out;
    }

    @Nullable
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : itemsById) {
            if (item != null && !item.isSetToDefault()) {
                if (out == null) out = new ArrayList<>();
                out.add(item.value());
            }
        }
        return out;
    }

    /** Applies values received from the other side, then tells the holder. */
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            // Ids outside the array or without a defined item are skipped here; Minecraft indexes
            // itemsById directly, so such a value fails there instead.
            DataItem<?> item = v.id() >= 0 && v.id() < itemsById.length ? itemsById[v.id()] : null;
            if (item != null) assign(item, v);
            if (item != null) entity.onSyncedDataUpdated(item.getAccessor());
        }
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> v) {
        if (!Objects.equals(v.serializer(), item.getAccessor().serializer())) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.getAccessor().id());
        }
        item.setValue((T) v.value());
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return accessor; }

        public void setValue(T v) { this.value = v; }

        public T getValue() { return value; }

        public boolean isDirty() { return dirty; }

        public void setDirty(boolean d) { this.dirty = d; }

        public boolean isSetToDefault() { return Objects.equals(initialValue, value); }

        public DataValue<T> value() { return DataValue.create(accessor, value); }
    }

    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> s = accessor.serializer();
            return new DataValue<>(accessor.id(), s, s.copy(value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final List<DataItem<?>> items = new ArrayList<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        /**
         * Grows the list to fit any id and never checks that the serializer is registered, unlike
         * Minecraft's builder, which sizes its array from the class's id count and rejects
         * unregistered serializers.
         */
        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            int id = accessor.id();
            while (items.size() <= id) items.add(null);
            if (items.get(id) != null) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            items.set(id, new DataItem<>(accessor, value));
            return this;
        }

        /**
         * Undefined ids stay as null entries in this stub, unlike Minecraft, whose build throws
         * for any id the entity's classes registered but did not define.
         */
        public SynchedEntityData build() { return new SynchedEntityData(entity, items.toArray(new DataItem<?>[0])); }
    }
}
