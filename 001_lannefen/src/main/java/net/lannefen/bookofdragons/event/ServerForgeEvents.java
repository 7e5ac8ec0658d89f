/*
 * Hooks server-side entity-join and chunk-load events. On chunk load, each ServerLevel absorbs the
 * "bookofdragons_lights" data once, through LightScribeData, the first time one of its chunks
 * loads. On entity join, a lightning bolt that appears during a thunderstorm has a small chance to
 * spawn a Skrill at its position. A set of recent bolt UUIDs keeps the same bolt from being rolled
 * twice.
 */
package net.lannefen.bookofdragons.event;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.custom.dragon.SkrillEntity;
import net.lannefen.liberanimalium.attack.light.LightScribeData;
import net.lannefen.liberanimalium.compat.Entities;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ServerForgeEvents {
    public static void init() {
        CommonEvents.ENTITY_JOIN.register(ServerForgeEvents::onEntityJoinLevel);
        // Absorbs the former light data once per server level, on its first chunk load
        CommonEvents.CHUNK_LOAD.register(Event.Priority.HIGHEST, ServerForgeEvents::absorbFormerLightBook);
    }

    /**
     * Weak keys let an unloaded level be garbage-collected, and the synchronized wrapper makes add
     * atomic, so only the first caller per level gets true.
     */
    private static final Set<ServerLevel> LIGHT_BOOKS_ABSORBED
            = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private static void absorbFormerLightBook(LevelAccessor accessor, ChunkAccess chunk) {
        if (accessor instanceof ServerLevel level && LIGHT_BOOKS_ABSORBED.add(level)) {
            LightScribeData.absorb(level, "bookofdragons_lights");
        }
    }

    /**
     * A 0.0025 chance per qualifying bolt works out to about one Skrill in 400 bolts.
     */
    private static final double SKRILL_LIGHTNING_SPAWN_CHANCE = 0.0025d;
    /**
     * Accessed without synchronization, so this relies on entity-join events arriving on the
     * server thread.
     */
    private static final Set<UUID> processedLightning = new HashSet<>();

    public static void onEntityJoinLevel(Entity entity, Level level, boolean loadedFromDisk) {
        if (!(entity instanceof LightningBolt lightning) || !(level instanceof ServerLevel serverLevel)) return;
        if (!serverLevel.isThundering()) return;
        UUID lightningId = lightning.getUUID();
        if (processedLightning.contains(lightningId)) return;
        processedLightning.add(lightningId);
        // Caps memory by wiping the whole set once it passes 100 entries. After that, a bolt seen
        // earlier could be rolled again if it joins once more.
        if (processedLightning.size() > 100) processedLightning.clear();
        if (serverLevel.random.nextDouble() < SKRILL_LIGHTNING_SPAWN_CHANCE) {
            // create can return null, for example if the entity type cannot be built in this
            // level; the spawn is then skipped.
            SkrillEntity lightningSkrill = ModEntities.SKRILL.get().create(serverLevel);
            if (lightningSkrill != null) {
                // Places the Skrill exactly at the bolt, facing a random yaw in [0, 360) with
                // level pitch.
                lightningSkrill.moveTo(lightning.getX(), lightning.getY(), lightning.getZ(), serverLevel.random.nextFloat() * 360.0f, 0.0f);
                Entities.finalizeSpawn(lightningSkrill, serverLevel, serverLevel.getCurrentDifficultyAt(
                        lightningSkrill.blockPosition()), MobSpawnType.EVENT);
                serverLevel.addFreshEntity(lightningSkrill);
            }
        }
    }
}
