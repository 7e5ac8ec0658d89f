/*
 * Hooks client-side work onto the shared client and common events once clientInit has registered
 * these handlers. Each client tick advances the wave manager and foreign wakes, and each
 * client-side living tick drives the ability-loop and breath sounds of FaunaBase bodies. Render
 * stages draw waves after translucent blocks and speed lines after particles. Leave, chunk and
 * level-unload events release state kept per entity id or per level. The one piece of state held
 * here is the wave renderer, which is created lazily while drawing and disposed on level unload.
 */
package net.lannefen.liberanimalium.client;

import net.lannefen.liberanimalium.anim.rig.BlockChanges;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaTick;
import net.lannefen.liberanimalium.genetics.client.GeneticsTextureCache;
import net.lannefen.liberanimalium.interop.ForeignWakes;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.event.RenderStage;
import net.lannefen.liberanimalium.platform.event.StageContext;
import net.lannefen.liberanimalium.render.FaunaProceduralAnimator;
import net.lannefen.liberanimalium.render.FaunaRendererAz;
import net.lannefen.liberanimalium.render.RigLod;
import net.lannefen.liberanimalium.render.vfx.SwimWake;
import net.lannefen.liberanimalium.render.waves.FaunaWaveManager;
import net.lannefen.liberanimalium.render.waves.render.WaveRenderer;
import net.lannefen.liberanimalium.ride.client.SpeedLines;
import net.lannefen.liberanimalium.sound.client.SoundClientHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Ganchos de cliente y de ciclo de vida bajo los callbacks compartidos de
 * {@code ClientEvents} / {@code CommonEvents}.
 */
public final class LibraryClientEvents {

    /**
     * Null until the first AFTER_TRANSLUCENT_BLOCKS stage and again after a client level unload,
     * so the next such stage builds a new one.
     */
    private static WaveRenderer waveRenderer;

    private LibraryClientEvents() {}

    /** Alta de los oyentes de cliente. */
    public static void clientInit() {
        ClientEvents.CLIENT_TICK_END.register(LibraryClientEvents::onClientTick);
        FaunaTick.LIVING.register(LibraryClientEvents::onLivingTick);
        ClientEvents.RENDER_STAGE.register(LibraryClientEvents::onRenderLevelStage);
        CommonEvents.ENTITY_LEAVE.register(LibraryClientEvents::onEntityLeaveLevel);
        CommonEvents.CHUNK_LOAD.register(LibraryClientEvents::onChunkLoad);
        CommonEvents.CHUNK_UNLOAD.register(LibraryClientEvents::onChunkUnload);
        CommonEvents.LEVEL_UNLOAD.register(LibraryClientEvents::onLevelUnload);
    }

    public static void onClientTick() {
        FaunaWaveManager.getInstance().tick();
        ForeignWakes.look();
    }

    public static void onLivingTick(LivingEntity entity) {
        // Server-side entities return here, so sounds only tick for bodies in client-side levels.
        if (!entity.level().isClientSide()) return;

        if (entity instanceof FaunaBase body) {
            SoundClientHelper.tickAbilityLoopSound(body);
            SoundClientHelper.tickBreathSound(body);
        }
    }

    public static void onRenderLevelStage(StageContext event) {
        if (event.getStage() == RenderStage.AFTER_TRANSLUCENT_BLOCKS) {
            // Created on first use inside the render stage instead of in clientInit, and rebuilt
            // after onLevelUnload has cleaned it up and cleared it.
            if (waveRenderer == null) {
                waveRenderer = new WaveRenderer();
            }
            waveRenderer.render(event.getPoseStack(), event.getCamera());
        }
        // Separate if rather than else-if, but a stage only ever equals one value, so at most one
        // of the two draws runs per call.
        if (event.getStage() == RenderStage.AFTER_PARTICLES) {
            SpeedLines.render(event);
        }
    }

    public static void onEntityLeaveLevel(Entity entity, Level level) {
        // Because of the else-if, an entity that is both a FaunaBase and a RiggedBody gets only
        // the renderer, wake and sound cleanup of this branch.
        if (level.isClientSide() && entity instanceof FaunaBase body) {
            FaunaRendererAz.onBodyRemoved(body);
            SwimWake.forget(body.getId());
            SoundClientHelper.onBodyRemoved(body);
        } else if (level.isClientSide() && entity instanceof RiggedBody) {
            // Soltar el estado de articulaciones y del LOD por id de red.
            FaunaProceduralAnimator.forget(entity.getId());
            RigLod.forget(entity.getId());
        }
    }

    /** Reinicia los cambios de bloque al cargar un chunk en el cliente. */
    public static void onChunkLoad(LevelAccessor level, ChunkAccess chunk) {
        // reset() takes no chunk, so any client chunk load resets BlockChanges as a whole; server
        // levels and a null level are ignored.
        if (level != null && level.isClientSide()) BlockChanges.reset();
    }

    /** Reinicia los cambios de bloque al descargar un chunk en el cliente. */
    public static void onChunkUnload(LevelAccessor level, ChunkAccess chunk) {
        if (level != null && level.isClientSide()) BlockChanges.reset();
    }

    public static void onLevelUnload(LevelAccessor level) {
        // On a client level unload, block changes and wave state are reset and the wave renderer
        // is cleaned up before its reference is dropped.
        if (level.isClientSide()) {
            BlockChanges.reset();
            FaunaWaveManager.getInstance().reset();
            if (waveRenderer != null) {
                waveRenderer.cleanup();
                waveRenderer = null;
            }
            GeneticsTextureCache.INSTANCE.clear();
            // forgetAll drops all per-id animator state at once instead of relying on leave events
            // for each entity.
            FaunaProceduralAnimator.forgetAll();
        }
    }
}
