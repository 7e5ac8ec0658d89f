/*
 * Gathers the NeoForge implementation of each loader service behind one object. The network,
 * registry, item, menu and platform services are created once per instance and returned as they
 * are. Chunk tickets come from NeoForgeChunkTickets for each id asked for, and the despawn check
 * defers to the loader's event hooks. Client services sit in a nested holder class, which the JVM
 * initialises only when client() first reads it.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import net.lannefen.liberanimalium.platform.LoaderServices;
import net.lannefen.liberanimalium.platform.Platform;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.net.NetworkFactory;
import net.lannefen.liberanimalium.platform.registry.ItemFactory;
import net.lannefen.liberanimalium.platform.registry.MenuFactory;
import net.lannefen.liberanimalium.platform.registry.RegistryFactory;
import net.lannefen.liberanimalium.platform.world.ChunkTickets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.event.EventHooks;

public final class NeoForgeServices implements LoaderServices {
    private final Platform platform = new NeoForgePlatform();
    private final NetworkFactory network = new NeoForgeNetwork();
    private final RegistryFactory registries = new NeoForgeRegistration();
    private final ItemFactory items = new NeoForgeItems();
    private final MenuFactory menus = new NeoForgeMenus();

    @Override
    public Platform platform() {
        return this.platform;
    }

    @Override
    public NetworkFactory network() {
        return this.network;
    }

    @Override
    public RegistryFactory registries() {
        return this.registries;
    }

    @Override
    public ItemFactory items() {
        return this.items;
    }

    @Override
    public MenuFactory menus() {
        return this.menus;
    }

    @Override
    public ChunkTickets chunkTickets(final ResourceLocation id) {
        return NeoForgeChunkTickets.of(id);
    }

    @Override
    public boolean despawnEventAnswered(final Mob mob) {
        return EventHooks.checkMobDespawn(mob);
    }

    @Override
    public ClientServices client() {
        // Reading Client.SERVICES triggers the holder's initialisation here, so
        // NeoForgeClientServices is created only if this method is called.
        return Client.SERVICES;
    }

    /** Loaded when a client asks, so a dedicated server never touches it. */
    private static final class Client {
        static final ClientServices SERVICES = new NeoForgeClientServices();
    }
}
