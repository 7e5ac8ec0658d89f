package net.lannefen.liberanimalium.platform.registry;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Creates the {@link Registrar} bound to registry {@code key} in namespace
 * {@code modId}.
 */
public interface RegistryFactory {

    <R> Registrar<R> create(ResourceKey<? extends Registry<R>> key, String modId);

}
