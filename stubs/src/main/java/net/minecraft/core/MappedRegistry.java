// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: a registry holding id <-> value both ways, with tags.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable
    private final ResourceLocation defaultKey;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new ConcurrentHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null); }

    /** With a default key, get(id) falls back to the value under that key (looked up when asked). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Nullable
    public ResourceLocation getDefaultKey() { return defaultKey; }

    private ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation cur = id;
        for (int i = 0; i < 16 && !byLocation.containsKey(cur); i++) {
            ResourceLocation next = aliases.get(cur);
            if (next == null) break;
            cur = next;
        }
        return cur;
    }

    /**
     * This stub has no frozen state, so entries can be added at any time, unlike Minecraft's
     * MappedRegistry, which throws once the registry is frozen.
     */
    @Override
    public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        Holder.Reference<T> ref = Holder.Reference.createStandAlone(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byKey.put(entryKey, ref);
        byValue.put(value, ref);
        return ref;
    }

    @Nullable
    @Override
    public synchronized T getRaw(@Nullable ResourceLocation id) {
        if (id == null) return null;
        Holder.Reference<T> ref = byLocation.get(resolve(id));
        return ref == null ? null : ref.value();
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        T v = getRaw(id);
        return v == null && defaultKey != null ? getRaw(defaultKey) : v;
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }

    @Nullable
    @Override
    public synchronized ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? Optional.empty() : Optional.of(ref.key());
    }

    /**
     * Returns -1 for an unknown value even when a default key is set, and byId below gives null
     * for an out-of-range id; Minecraft's DefaultedMappedRegistry falls back to the default
     * value's id and to the default value in these two cases.
     */
    @Override
    public synchronized int getId(@Nullable T value) {
        Integer id = value == null ? null : toId.get(value);
        return id == null ? -1 : id;
    }

    @Nullable
    @Override
    public synchronized T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override
    public synchronized int size() { return byKey.size(); }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) { return id != null && byLocation.containsKey(resolve(id)); }

    @Override
    public synchronized boolean containsKey(ResourceKey<T> k) { return byKey.containsKey(k); }

    /**
     * Returns a copy taken under the lock rather than the live unmodifiable view Minecraft
     * returns, so later registrations do not appear in a set already handed out.
     */
    @Override
    public synchronized Set<ResourceLocation> keySet() { return Set.copyOf(byLocation.keySet()); }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> out = new LinkedHashMap<>();
        byKey.forEach((k, r) -> out.put(k, r.value()));
        return out.entrySet();
    }

    @Override
    public synchronized Set<ResourceKey<T>> registryKeySet() { return Set.copyOf(byKey.keySet()); }

    @Override
    public synchronized Stream<T> stream() { return new ArrayList<>(byId).stream().map(Holder.Reference::value); }

    @Override
    public Iterator<T> iterator() { return stream().iterator(); }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return id == null ? Optional.empty() : Optional.ofNullable(byLocation.get(resolve(id)));
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) {
        Holder.Reference<T> ref = byKey.get(k);
        return ref != null ? Optional.of(ref) : getHolder(k.location());
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> holders() { return new ArrayList<>(byId).stream(); }

    @Override
    public synchronized Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    @Override
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, t -> new HolderSet.Named<>(t, new ArrayList<>()));
    }

    @Override
    public synchronized Stream<TagKey<T>> getTagNames() { return new ArrayList<>(tags.keySet()).stream(); }

    @Override
    public synchronized void bindTag(TagKey<T> tag, Collection<T> values) {
        HolderSet.Named<T> set = getOrCreateTag(tag);
        for (Holder<T> old : set) if (old instanceof Holder.Reference<T> r) r.removeTag(tag);
        List<Holder<T>> members = new ArrayList<>();
        for (T v : values) {
            Holder.Reference<T> ref = byValue.get(v);
            if (ref == null) continue;
            ref.addTag(tag);
            members.add(ref);
        }
        set.bind(members);
    }

    /** Tag members by id, skipping ids this registry lacks. */
    public synchronized void bindTagByIds(TagKey<T> tag, Collection<ResourceLocation> ids) {
        bindTag(tag, ids.stream().map(this::getRaw).filter(v -> v != null).collect(Collectors.toList()));
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) aliases.put(from, to);
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> self = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() { return self.key; }

            @Override
            public Stream<Holder.Reference<T>> listElements() { return self.holders(); }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return self.getHolder(k); }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return self.getTag(tag); }
        };
    }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
