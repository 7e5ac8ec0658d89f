package net.lannefen.liberanimalium.platform.registry;

import java.util.function.Supplier;

/**
 * Registers objects into one registry, returning a {@link RegEntry} so call
 * sites hold one uniform type. Instances are created per registry through a
 * {@link RegistryFactory}.
 */
public interface Registrar<R> {

    <T extends R> RegEntry<T> register(String path, Supplier<? extends T> value);

}
