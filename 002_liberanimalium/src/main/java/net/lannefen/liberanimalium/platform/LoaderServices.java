package net.lannefen.liberanimalium.platform;

import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.net.NetworkFactory;
import net.lannefen.liberanimalium.platform.registry.ItemFactory;
import net.lannefen.liberanimalium.platform.registry.MenuFactory;
import net.lannefen.liberanimalium.platform.registry.RegistryFactory;
import net.lannefen.liberanimalium.platform.world.ChunkTickets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * A loader implementation's backend (see {@code Services}).
 *
 * <p>Unlike {@link Platform}, this interface may reference {@code net.minecraft} types.
 */
public interface LoaderServices {

    /**
     * The plain-data environment answers; the other accessors here return helpers that may use
     * game types. Services forwards every call to the single LOADER instance, so callers reach
     * these methods only through that field.
     */
    Platform platform();

    /** The network layer (see {@link NetworkFactory}). */
    NetworkFactory network();

    /** The registry helpers (see {@link RegistryFactory}). */
    RegistryFactory registries();

    /** Item helpers (see {@link ItemFactory}). */
    ItemFactory items();

    /** Menu helpers (see {@link MenuFactory}). */
    MenuFactory menus();

    /**
     * Chunk tickets (see {@link ChunkTickets}).
     *
     * @param identifier the id naming this set of tickets
     */
    ChunkTickets chunkTickets(ResourceLocation identifier);

    /** The client-only helpers (see {@link ClientServices}). */
    ClientServices client();

    /**
     * Whether the loader's despawn event has already answered for this mob.
     *
     * @param mob the mob being checked
     */
    boolean despawnEventAnswered(Mob mob);
}
