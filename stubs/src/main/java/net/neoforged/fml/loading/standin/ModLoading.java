// Stand-in host: posts the mod-bus loading events in NeoForge's order and hands their results to the game.
package net.neoforged.fml.loading.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The mod-bus events here are each posted once, in one pass. In NeoForge, some of these client
 * events fire again on every resource reload.
 */
final class ModLoading {
    // Registries that others depend on go first, as in vanilla's own order.
    private static final List<String> FIRST = List.of(
            "minecraft:sound_event", "minecraft:fluid", "minecraft:mob_effect", "minecraft:block",
            "minecraft:attribute", "minecraft:entity_type", "minecraft:item");

    /** Results of the registration events, kept for the game session and for console inspection. */
    static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new LinkedHashMap<>();
    static final Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> SPAWN_PLACEMENTS = new LinkedHashMap<>();
    static final Map<ResourceLocation, TicketController> TICKET_CONTROLLERS = new LinkedHashMap<>();
    static final Map<PackType, List<RepositorySource>> PACK_SOURCES = new LinkedHashMap<>();

    private ModLoading() {
    }

    static void postRegistries(Launcher host) {
        Map<ResourceLocation, Registry<?>> builtIn = new LinkedHashMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) builtIn.put(registry.key().location(), registry);
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        Map<ResourceLocation, ResourceKey<? extends Registry<?>>> keys = new LinkedHashMap<>();
        for (Registry<?> registry : builtIn.values()) keys.put(registry.key().location(), registry.key());
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.registryKeysInUse()) keys.putIfAbsent(key.location(), key);
        for (String first : FIRST) {
            ResourceKey<? extends Registry<?>> key = keys.remove(ResourceLocation.parse(first));
            if (key != null) order.add(key);
        }
        order.addAll(keys.values());
        for (ResourceKey<? extends Registry<?>> key : order) {
            Registry<?> registry = builtIn.get(key.location());
            int before = size(key, registry);
            int[] added = {0};
            host.postToAllMods(mod -> new RegisterEvent(key, registry), "RegisterEvent(" + key.location() + ")",
                    event -> added[0] += event.registeredCount());
            int after = size(key, registry);
            if (added[0] > 0 || after != before) {
                host.log("registry " + key.location() + ": " + after + " entries (" + added[0] + " from mods)");
            }
        }
    }

    private static int size(ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        return registry != null ? registry.size() : NeoForgeRegistries.extraEntries(key).size();
    }

    static void postEntityAttributes(Launcher host) {
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();
        host.postToAllMods(mod -> new EntityAttributeCreationEvent(map), "EntityAttributeCreationEvent", null);
        for (Map.Entry<EntityType<? extends LivingEntity>, AttributeSupplier> e : map.entrySet()) {
            try {
                GameHooks.putDefaultAttributes(e.getKey(), e.getValue());
                ATTRIBUTES.put(e.getKey(), e.getValue());
            } catch (RuntimeException | LinkageError ex) {
                host.error("default attributes of " + e.getKey(), ex);
            }
        }
        host.log("entity attributes: " + ATTRIBUTES.size() + " entity types");
    }

    static void postSpawnPlacements(Launcher host) {
        Map<EntityType<?>, RegisterSpawnPlacementsEvent.Placement<?>> map = new LinkedHashMap<>();
        host.postToAllMods(mod -> new RegisterSpawnPlacementsEvent(map), "RegisterSpawnPlacementsEvent", null);
        for (RegisterSpawnPlacementsEvent.Placement<?> placement : map.values()) {
            try {
                GameHooks.putSpawnPlacement(placement);
                SPAWN_PLACEMENTS.put(placement.type(), placement);
            } catch (RuntimeException | LinkageError ex) {
                host.error("spawn placement of " + placement.type(), ex);
            }
        }
        host.log("spawn placements: " + SPAWN_PLACEMENTS.size() + " entity types");
    }

    static void postPayloadHandlers(Launcher host) {
        host.postToAllMods(mod -> new RegisterPayloadHandlersEvent(), "RegisterPayloadHandlersEvent", null);
        NetworkRegistry.freeze();
        host.log("payload types: " + NetworkRegistry.payloads().size());
    }

    static void postTicketControllers(Launcher host) {
        host.postToAllMods(mod -> new RegisterTicketControllersEvent(TICKET_CONTROLLERS), "RegisterTicketControllersEvent", null);
        host.log("ticket controllers: " + TICKET_CONTROLLERS.keySet());
    }

    static void postPackFinders(Launcher host) {
        for (PackType type : PackType.values()) {
            List<RepositorySource> sources = PACK_SOURCES.computeIfAbsent(type, t -> new ArrayList<>());
            host.postToAllMods(mod -> new AddPackFindersEvent(type, sources::add), "AddPackFindersEvent(" + type + ")", null);
            host.log("pack finders for " + type + ": " + sources.size());
        }
    }

    static void postClientRegistration(Launcher host) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        host.postToAllMods(mod -> new RegisterKeyMappingsEvent(), "RegisterKeyMappingsEvent", event -> {
            event.getMappings().forEach(GameHooks::addKeyMapping);
            counts.merge("key mappings", event.getMappings().size(), Integer::sum);
        });
        host.postToAllMods(mod -> new EntityRenderersEvent.RegisterRenderers(), "EntityRenderersEvent.RegisterRenderers", event -> {
            event.getRenderers().forEach(GameHooks::registerEntityRenderer);
            counts.merge("entity renderers", event.getRenderers().size(), Integer::sum);
        });
        host.postToAllMods(mod -> new RegisterParticleProvidersEvent(), "RegisterParticleProvidersEvent", event -> {
            event.getSpriteSets().forEach(GameHooks::registerParticleProvider);
            counts.merge("particle providers", event.getSpriteSets().size(), Integer::sum);
        });
        host.postToAllMods(mod -> new RegisterColorHandlersEvent.Item(), "RegisterColorHandlersEvent.Item", event -> {
            event.getColors().forEach(GameHooks::registerItemColor);
            counts.merge("item colors", event.getColors().size(), Integer::sum);
        });
        host.postToAllMods(mod -> new RegisterMenuScreensEvent(), "RegisterMenuScreensEvent", event -> {
            event.getScreens().forEach(GameHooks::registerMenuScreen);
            counts.merge("menu screens", event.getScreens().size(), Integer::sum);
        });
        host.postToAllMods(mod -> new RegisterClientExtensionsEvent(), "RegisterClientExtensionsEvent", null);
        List<net.minecraft.server.packs.resources.PreparableReloadListener> clientReload = new ArrayList<>();
        host.postToAllMods(mod -> new RegisterClientReloadListenersEvent(), "RegisterClientReloadListenersEvent", event -> clientReload.addAll(event.getListeners()));
        counts.put("client reload listeners", clientReload.size());
        // RegisterShadersEvent is posted only once, with the client resources. In NeoForge it
        // fires whenever the game renderer reloads its shaders, which happens on every resource
        // reload.
        host.postToAllMods(mod -> new RegisterShadersEvent(GameHooks.clientResources()), "RegisterShadersEvent", event -> counts.merge("shaders", event.getShaders().size(), Integer::sum));
        counts.forEach((what, n) -> host.log("client " + what + ": " + n));
        // Each gathered client reload listener runs once, here, through GameHooks.reloadNow. In
        // NeoForge these listeners are added to the client's resource manager instead, and they
        // run on every resource reload.
        for (var listener : clientReload) {
            try {
                GameHooks.reloadNow(listener, GameHooks.clientResources());
                host.log("client reload listener " + listener.getClass().getName() + " ran");
            } catch (RuntimeException | LinkageError e) {
                host.error("client reload listener " + listener.getClass().getName(), e);
            }
        }
    }

}
