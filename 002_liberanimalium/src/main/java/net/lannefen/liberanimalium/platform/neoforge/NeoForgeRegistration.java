/*
 * Adapts the platform registry factory onto NeoForge deferred registers. create() builds a
 * DeferredRegister for one registry and mod id, then immediately binds it to that mod's event bus,
 * found through ModList. Each register call on the returned registrar adds a deferred entry and
 * wraps its holder. The holder is filled only by the loader's registry event, so holder() throws
 * until then.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import java.util.function.Supplier;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.lannefen.liberanimalium.platform.registry.Registrar;
import net.lannefen.liberanimalium.platform.registry.RegistryFactory;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

final class NeoForgeRegistration implements RegistryFactory {
    @Override
    public <R> Registrar<R> create(final ResourceKey<? extends Registry<R>> registry, final String modId) {
        final DeferredRegister<R> register = DeferredRegister.create(registry, modId);
        // Binding here spares callers from attaching the register themselves, but it requires the
        // mod's container to be loaded already; otherwise modBus throws.
        register.register(modBus(modId));

        return new NeoForgeRegistrar<>(register);
    }

    private static IEventBus modBus(final String modId) {
        final ModList mods = ModList.get();
        // A missing ModList, an unknown mod id or a container without a bus each become null and
        // end in the single exception below.
        final ModContainer container = mods == null ? null : mods.getModContainerById(modId).orElse(null);
        final IEventBus bus = container == null ? null : container.getEventBus();

        if (bus == null) {
            throw new IllegalStateException("No loaded mod '" + modId + "' with a bus to bind its registers to");
        }

        return bus;
    }

    /** Registers entries on the wrapped deferred register. */
    private record NeoForgeRegistrar<R>(DeferredRegister<R> register) implements Registrar<R> {
        @Override
        public <T extends R> RegEntry<T> register(final String name, final Supplier<? extends T> factory) {
            // The name is the path under the register's mod id, so a mod id liberanimalium with
            // name horse gives liberanimalium:horse.
            final DeferredHolder<R, T> holder = this.register.register(name, factory);
            return new NeoForgeEntry<>(holder);
        }
    }

    /** One registered entry, backed by its deferred holder. */
    private record NeoForgeEntry<R, T extends R>(DeferredHolder<R, T> object) implements RegEntry<T> {
        @Override
        public T get() {
            return this.object.get();
        }

        @Override
        public ResourceLocation id() {
            return this.object.getId();
        }

        @Override
        public Holder<T> holder() {
            // Checked first, so an entry that is not yet filled fails with its id rather than on
            // the delegate.
            if (!this.object.isBound()) {
                throw new IllegalStateException("Registry entry not present: " + this.object.getId());
            }

            return this.object.getDelegate();
        }
    }
}
