// Stand-in host: the calls the launcher makes into the game's own (stand-in) classes, kept in one place.
package net.neoforged.fml.loading.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;

/**
 * Static wrappers pass registrations on to the game's registries, to the client singleton's
 * renderers, particles and colours, and to MenuScreens. serverResources keeps one server resource
 * manager, built from the classpath data packs plus the packs the mod pack sources offer.
 * rescanServerPacks drops it, so the next call builds it again.
 */
final class GameHooks {
    private static ResourceManager serverResources;

    private GameHooks() {
    }

    /** Vanilla's own bootstrap: fills BuiltInRegistries with the vanilla entries. */
    static void bootstrapGame() {
        Bootstrap.bootStrap();
    }

    static void putDefaultAttributes(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        DefaultAttributes.put(type, supplier);
    }

    static <T extends Entity> void putSpawnPlacement(RegisterSpawnPlacementsEvent.Placement<T> placement) {
        SpawnPlacements.register(placement.type(), placement.placementType(), placement.heightmap(), placement.predicate());
    }

    static void addKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.registerKeyMapping(mapping);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void registerEntityRenderer(EntityType<?> type, EntityRendererProvider<?> provider) {
        Minecraft.getInstance().getEntityRenderDispatcher().register((EntityType) type, (EntityRendererProvider) provider);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void registerParticleProvider(ParticleType<?> type, ParticleEngine.SpriteParticleRegistration<?> registration) {
        Minecraft.getInstance().particleEngine.register((ParticleType) type, (ParticleEngine.SpriteParticleRegistration) registration);
    }

    static void registerItemColor(ItemLike item, ItemColor color) {
        Minecraft.getInstance().getItemColors().register(color, item);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static void registerMenuScreen(MenuType<?> type, MenuScreens.ScreenConstructor<?, ?> constructor) {
        MenuScreens.register((MenuType) type, (MenuScreens.ScreenConstructor) constructor);
    }

    /** Client assets (assets/...) from the classpath. */
    static ResourceManager clientResources() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getResourceManager() == null) mc.setResourceManager(MultiPackResourceManager.fromClasspath(PackType.CLIENT_RESOURCES));
        return mc.getResourceManager();
    }

    /**
     * Server data (data/...) from the classpath, with the required packs the mods' pack finders offer on top,
     * as the game enables them; read again after {@link #rescanServerPacks()}.
     */
    static ResourceManager serverResources() {
        if (serverResources == null) {
            List<PackResources> packs = new ArrayList<>(MultiPackResourceManager.classpathPacks(PackType.SERVER_DATA));
            // Only packs marked required are opened. Optional ones are skipped, and with no
            // SERVER_DATA sources no packs are added.
            for (RepositorySource source : ModLoading.PACK_SOURCES.getOrDefault(PackType.SERVER_DATA, List.of())) {
                source.loadPacks(pack -> {
                    if (pack.isRequired()) packs.add(pack.open());
                });
            }
            serverResources = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        }
        return serverResources;
    }

    /** As the game's reload does: the pack sources are asked again for their packs. */
    static void rescanServerPacks() {
        serverResources = null;
    }

    /** Runs a reload listener to the end on this thread: both phases, no executors, no profiling. */
    static void reloadNow(PreparableReloadListener listener, ResourceManager resources) {
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        listener.reload(barrier, resources, InactiveProfiler.INSTANCE, InactiveProfiler.INSTANCE, Runnable::run, Runnable::run).join();
    }
}
