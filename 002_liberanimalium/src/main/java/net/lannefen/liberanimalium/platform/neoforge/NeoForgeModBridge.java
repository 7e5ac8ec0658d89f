/*
 * Bridges NeoForge mod-bus registration events for entity attributes, spawn placements, pack
 * sources, payloads and chunk ticket controllers. The first three build a GameRegistrar sink over
 * the event and pass it to each consumer in the matching CommonEvents list. Payload and ticket
 * registration are handed whole to NeoForgeNetwork and NeoForgeChunkTickets.
 */
package net.lannefen.liberanimalium.platform.neoforge;

import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class NeoForgeModBridge {

    private NeoForgeModBridge() {}

    @SubscribeEvent
    public static void onEntityAttributes(EntityAttributeCreationEvent event) {
        // event::put fits AttributeSink directly, so each consumer's entity type and attribute set
        // go straight to the event.
        GameRegistrar.AttributeSink sink = event::put;
        for (var consumer : CommonEvents.ENTITY_ATTRIBUTES.all()) consumer.accept(sink);
    }

    @SubscribeEvent
    public static void onSpawnPlacements(RegisterSpawnPlacementsEvent event) {
        GameRegistrar.SpawnPlacementSink sink = new GameRegistrar.SpawnPlacementSink() {
            @Override
            public <T extends Mob> void registerOnGround(EntityType<T> type, Heightmap.Types heightmap,
                                                         SpawnPlacements.SpawnPredicate<T> predicate) {
                // Every placement is registered as ON_GROUND with REPLACE, so it overrides any
                // placement already set for that entity type instead of being combined with it.
                event.register(type, SpawnPlacementTypes.ON_GROUND, heightmap, predicate,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
            }
        };
        for (var consumer : CommonEvents.SPAWN_PLACEMENTS.all()) consumer.accept(sink);
    }

    @SubscribeEvent
    public static void onAddPackFinders(AddPackFindersEvent event) {
        GameRegistrar.PackSourceSink sink = new GameRegistrar.PackSourceSink() {
            @Override
            public PackType getPackType() {
                // The event is fired per pack type, so consumers check this value to add sources
                // only to client resources or only to server data.
                return event.getPackType();
            }

            @Override
            public void addRepositorySource(RepositorySource repositorySource) {
                event.addRepositorySource(repositorySource);
            }
        };
        for (var consumer : CommonEvents.PACK_SOURCES.all()) consumer.accept(sink);
    }

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        NeoForgeNetwork.register(event);
    }

    @SubscribeEvent
    public static void onRegisterTicketControllers(RegisterTicketControllersEvent event) {
        NeoForgeChunkTickets.register(event);
    }
}
