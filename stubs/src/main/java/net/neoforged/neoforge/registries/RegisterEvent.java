// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: posted on each mod bus once per registry.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    @Nullable
    private final Registry<?> registry;
    private int registered;

    // registry is null for registries that are not among BuiltInRegistries; their entries go to NeoForgeRegistries.
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, @Nullable Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @Nullable
    public Registry<?> getRegistry() {
        return registry;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key.equals(registryKey) ? (Registry<T>) registry : null;
    }

    /**
     * Only this supplier form exists here; NeoForge also offers register(key,
     * Consumer<RegisterHelper>) for adding several entries at once.
     */
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!key.equals(registryKey)) return;
        T value = Objects.requireNonNull(valueSupplier.get(), () -> "Value for " + name + " is null");
        if (registry != null) {
            @SuppressWarnings("unchecked")
            Registry<T> target = (Registry<T>) registry;
            Registry.register(target, name, value);
        } else {
            NeoForgeRegistries.registerExtra(registryKey, name, value);
        }
        registered++;
    }

    /** Host side: how many entries listeners added during this event. */
    public int registeredCount() {
        return registered;
    }
}
