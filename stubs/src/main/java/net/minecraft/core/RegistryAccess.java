// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what this project calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess EMPTY = new RegistryAccess() {
        @Override
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) { return Optional.empty(); }
    };

    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    @SuppressWarnings("unchecked")
    static RegistryAccess fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new RegistryAccess() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) ((Registry<Registry<?>>) registries).getRaw(key.location()));
            }
        };
    }

    /**
     * Stand-in helper: the built-in registries plus the data-driven ones (biomes, structures,
     * dimensions, damage types ...), each created empty the first time it is asked for and shared
     * afterwards, so whoever fills them (level/world code) and whoever reads them see the same one.
     */
    static RegistryAccess builtIn() { return Shared.BUILT_IN; }

    final class Shared {
        private static final Map<ResourceKey<?>, Registry<?>> DYNAMIC = new ConcurrentHashMap<>();
        private static final RegistryAccess BUILT_IN = new RegistryAccess() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> fixed = BuiltInRegistries.REGISTRY.getRaw(key.location());
                if (fixed != null) return Optional.of((Registry<E>) fixed);
                return Optional.of((Registry<E>) DYNAMIC.computeIfAbsent(key, k -> new MappedRegistry((ResourceKey) k)));
            }
        };

        private Shared() {}
    }
}
