package net.lannefen.liberanimalium.platform;

import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.neoforge.NeoForgeServices;
import net.lannefen.liberanimalium.platform.net.NetworkFactory;
import net.lannefen.liberanimalium.platform.registry.ItemFactory;
import net.lannefen.liberanimalium.platform.registry.MenuFactory;
import net.lannefen.liberanimalium.platform.registry.RegistryFactory;
import net.lannefen.liberanimalium.platform.world.ChunkTickets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * Static façade over the active {@link LoaderServices}: call sites speak
 * {@code Services.<domain>()} and never name a loader.
 *
 * <p>The {@code LOADER} field is the only place the loader implementation is chosen.
 */
public final class Services {

    /** The single swap point — only this assignment knows which loader is running. */
    public static final LoaderServices LOADER = new NeoForgeServices();

    /**
     * Holds only static forwarders, so it is never instantiated.
     */
    private Services() {}

    /**
     * Each accessor forwards to LOADER at call time and keeps nothing itself, so the results are
     * whatever the implementation returns for each call.
     */
    public static Platform platform() {
        return LOADER.platform();
    }

    public static NetworkFactory network() {
        return LOADER.network();
    }

    public static RegistryFactory registries() {
        return LOADER.registries();
    }

    public static ItemFactory items() {
        return LOADER.items();
    }

    /** Menu helpers — see {@link MenuFactory}. */
    public static MenuFactory menus() {
        return LOADER.menus();
    }

    /**
     * Chunk tickets — see {@link ChunkTickets}.
     *
     * @param identifier the id naming this set of tickets
     */
    public static ChunkTickets chunkTickets(ResourceLocation identifier) {
        // The identifier is passed through unchanged; this class keeps no per-identifier state.
        return LOADER.chunkTickets(identifier);
    }

    /** Client-only helpers. */
    public static ClientServices client() {
        return LOADER.client();
    }

    /** Whether the loader's despawn event has already answered for this mob. */
    public static boolean despawnEventAnswered(Mob mob) {
        // The mob is forwarded as-is; the answer comes from the loader implementation behind
        // LOADER.
        return LOADER.despawnEventAnswered(mob);
    }
}
