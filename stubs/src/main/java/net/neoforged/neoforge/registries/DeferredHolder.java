// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder: a registry entry that exists once registration ran.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;
    private Holder<T> delegate;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @Override
    public T get() {
        // Only DeferredRegister binds a value here, so a holder made with create for an entry
        // registered any other way stays unbound and throws, whereas NeoForge's holder looks its
        // key up in the registry.
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    public T value() {
        return get();
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(value);
    }

    public boolean isBound() {
        return value != null;
    }

    public ResourceLocation getId() {
        return key.location();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Holder<T> getDelegate() {
        T v = get();
        if (delegate == null) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.registry());
            if (registry != null) {
                @SuppressWarnings("unchecked")
                Registry<Object> objects = (Registry<Object>) registry;
                @SuppressWarnings("unchecked")
                Holder<T> wrapped = (Holder<T>) (Holder<?>) objects.wrapAsHolder(v);
                delegate = wrapped;
            } else {
                delegate = Holder.direct(v);
            }
        }
        return delegate;
    }

    // Host side: called once the value has been put into its registry.
    @SuppressWarnings("unchecked")
    void bind(Object registered) {
        this.value = (T) registered;
        this.delegate = null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DeferredHolder<?, ?> other && other.key.equals(key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
