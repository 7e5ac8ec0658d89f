package net.lannefen.liberanimalium.platform.registry;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * A registered (or deferred) object: {@link #get} resolves the value,
 * {@link #id} names it and {@link #holder} gives its {@code Holder} view.
 */
public interface RegEntry<T> extends Supplier<T> {

    /**
     * A deferred entry may not hold its value until registration has run.
     */
    @Override
    T get();

    ResourceLocation id();

    Holder<T> holder();

}
