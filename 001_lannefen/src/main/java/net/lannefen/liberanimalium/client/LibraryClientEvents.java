/*
 * Connects the library's client subsystems to platform events: clientInit registers seven
 * handlers, and each one forwards to static helpers. At the end of each client tick, waves
 * advance, detached bodies are swept and foreign wakes are polled. Render stages draw waves and
 * speed lines. When entities, chunks or levels go away on the client, per-entity or per-world
 * state is dropped. The one piece of held state is a wave renderer that is created on first use
 * and discarded when a client level unloads.
 */
package net.lannefen.liberanimalium.client;

import java.util.function.Consumer;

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
import net.lannefen.liberanimalium.render.DetachedBodies;
import net.lannefen.liberanimalium.render.FaunaProceduralAnimator;
import net.lannefen.liberanimalium.render.FaunaRenderer;
import net.lannefen.liberanimalium.render.RigLod;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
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
 * Client-side event hub: per-tick and per-stage routes to the render, wave, and sound subsystems,
 * plus cleanup when entities, chunks, and levels go away.
 */
public final class LibraryClientEvents {

    /**
     * Created on the first translucent-blocks stage that is not a shadow pass, then cleaned up and
     * set to null on client level unload, so the next render builds a fresh one.
     */
    private static WaveRenderer waveRenderer;

    private LibraryClientEvents() {}

    /**
     * One-time client wiring of the library's event handlers.
     */
    public static void clientInit() {
        // The handlers only receive events after this runs.
        ClientEvents.CLIENT_TICK_END.register(LibraryClientEvents::onClientTick);
        FaunaTick.LIVING.register(LibraryClientEvents::onLivingTick);
        ClientEvents.RENDER_STAGE.register(LibraryClientEvents::onRenderLevelStage);
        CommonEvents.ENTITY_LEAVE.register(LibraryClientEvents::onEntityLeaveLevel);
        CommonEvents.CHUNK_LOAD.register(LibraryClientEvents::onChunkLoad);
        CommonEvents.CHUNK_UNLOAD.register(LibraryClientEvents::onChunkUnload);
        CommonEvents.LEVEL_UNLOAD.register(LibraryClientEvents::onLevelUnload);
    }

    /**
     * Runs once per client tick end: waves tick first, then detached bodies are swept, then
     * foreign wakes are checked.
     */
    public static void onClientTick() {
        FaunaWaveManager.getInstance().tick();
        DetachedBodies.sweep();
        ForeignWakes.look();
    }

    public static void onLivingTick(LivingEntity entity) {
        // Only client-side ticks go on, because the sound helpers below drive client sounds.
        if (!entity.level().isClientSide()) return;
        // The body's client-side sounds: ability loop and breath.
        if (entity instanceof FaunaBase body) {
            SoundClientHelper.tickAbilityLoopSound(body);
            SoundClientHelper.tickBreathSound(body);
        }
    }

    public static void onRenderLevelStage(StageContext event) {
        // Each call carries one stage, so at most one of the two branches runs.
        if (event.getStage() == RenderStage.AFTER_TRANSLUCENT_BLOCKS) {
            // Waves are not drawn during the shader shadow pass.
            if (FaunaShaders.shadowPass()) return;
            // Creation is deferred until a wave pass actually happens.
            if (waveRenderer == null) waveRenderer = new WaveRenderer();
            waveRenderer.render(event.getPoseStack(), event.getCamera());
        }
        if (event.getStage() == RenderStage.AFTER_PARTICLES) {
            SpeedLines.render(event);
        }
    }

    public static void onEntityLeaveLevel(Entity entity, Level level) {
        // The FaunaBase branch is tested first, so an entity that is both a FaunaBase and a
        // RiggedBody takes only that branch.
        if (level.isClientSide() && entity instanceof FaunaBase body) {
            FaunaRenderer.onBodyRemoved(body);
            SwimWake.forget(body.getId());
            SoundClientHelper.onBodyRemoved(body);
        } else if (level.isClientSide() && entity instanceof RiggedBody) {
            // Animator and LOD state are keyed by entity id, so only that entity's entries are
            // dropped.
            FaunaProceduralAnimator.forget(entity.getId());
            RigLod.forget(entity.getId());
        }
    }

    public static void onChunkLoad(LevelAccessor level, ChunkAccess chunk) {
        // Any client chunk load resets all BlockChanges state, not just the state tied to this
        // chunk.
        if (level != null && level.isClientSide()) BlockChanges.reset();
    }

    public static void onChunkUnload(LevelAccessor level, ChunkAccess chunk) {
        // Unloading is handled the same way as loading: a full reset.
        if (level != null && level.isClientSide()) BlockChanges.reset();
    }

    public static void onLevelUnload(LevelAccessor level) {
        if (level.isClientSide()) {
            BlockChanges.reset();
            // World-local state is emptied along with the world.
            FaunaWaveManager.getInstance().reset();
            // The renderer may never have been created if no wave pass ran in this world.
            if (waveRenderer != null) {
                waveRenderer.cleanup();
                waveRenderer = null;
            }
            // Texture and animator caches belong to the world being left, so they are emptied here
            // too.
            GeneticsTextureCache.INSTANCE.clear();
            FaunaProceduralAnimator.forgetAll();
        }
    }
}
