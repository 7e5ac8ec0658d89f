/*
 * Wires the library into the platform's event hooks. init registers handlers for server ticks,
 * commands, data reloads, server shutdown, level ticks and player logout, then runs the shared
 * subsystem inits. Only when the platform reports a client does it also run the client inits,
 * including the nested ClientModEvents and ClientPerf hooks. setup is a separate entry point that
 * registers the network channel. The handlers here hold no state of their own; each forwards to
 * static methods on other classes, in the order listed.
 */
package net.lannefen.liberanimalium;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import net.lannefen.liberanimalium.attack.AttackManager;
import net.lannefen.liberanimalium.attack.client.particle.AttackParticle;
import net.lannefen.liberanimalium.attack.client.particle.BreathPuffParticle;
import net.lannefen.liberanimalium.attack.client.particle.FaunaParticles;
import net.lannefen.liberanimalium.attack.client.render.ProjectileRenderer;
import net.lannefen.liberanimalium.attack.light.LightScribeEvents;
import net.lannefen.liberanimalium.body.BodyPlans;
import net.lannefen.liberanimalium.body.event.PartIndexEvents;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayLoader;
import net.lannefen.liberanimalium.body.grip.GripRules;
import net.lannefen.liberanimalium.body.physics.PhysicsSheetLoader;
import net.lannefen.liberanimalium.body.registry.FaunaEntities;
import net.lannefen.liberanimalium.chassis.PerchMemory;
import net.lannefen.liberanimalium.chassis.component.ranged.data.FaunaAttackManager;
import net.lannefen.liberanimalium.client.FaunaResourceReloadListener;
import net.lannefen.liberanimalium.client.FrameStages;
import net.lannefen.liberanimalium.client.LibraryClientEvents;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.event.FaunaWorldEvents;
import net.lannefen.liberanimalium.event.PlayBow;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfiles;
import net.lannefen.liberanimalium.fauna.core.MindSheet;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.debug.FaunaPoseCommand;
import net.lannefen.liberanimalium.fauna.know.MemorySheet;
import net.lannefen.liberanimalium.fauna.move.AsyncSolver;
import net.lannefen.liberanimalium.genetics.config.SpeciesGeneticsJsonLoader;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.render.BodyWatch;
import net.lannefen.liberanimalium.render.ChainWatch;
import net.lannefen.liberanimalium.render.gpu.FaunaShaders;
import net.lannefen.liberanimalium.render.gpu.SpeciesBatches;
import net.lannefen.liberanimalium.render.membrane.MembraneUvLoader;
import net.lannefen.liberanimalium.render.nametag.NametagSkinManager;
import net.lannefen.liberanimalium.render.vfx.SleepBubbleParticle;
import net.lannefen.liberanimalium.render.vfx.WaterSprayParticle;
import net.lannefen.liberanimalium.render.vfx.WingWashParticle;
import net.lannefen.liberanimalium.ride.client.RideClientEvents;
import net.lannefen.liberanimalium.ride.render.RideHandRenderer;
import net.lannefen.liberanimalium.ride.render.RiderPoseLoader;
import net.lannefen.liberanimalium.ride.touch.HandHold;
import net.lannefen.liberanimalium.ride.touch.TouchHandRenderer;
import net.lannefen.liberanimalium.sound.FaunaSoundLoader;
import net.lannefen.liberanimalium.spawn.FaunaSpawner;
import net.lannefen.liberanimalium.spawn.SpawnLog;
import net.lannefen.liberanimalium.spawn.SpawnRules;
import net.lannefen.liberanimalium.spawn.SpawnSettingsLoader;
import net.lannefen.liberanimalium.util.NavStats;
import net.lannefen.liberanimalium.util.PerfClock;
import net.lannefen.liberanimalium.variant.CreatureVariants;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;

public final class LiberAnimalium
{
    public static final String MOD_ID = "faunaengine";
    public static final Logger LOGGER = LogUtils.getLogger();

    private LiberAnimalium()
    { }

    /**
     * The handlers are only attached here; they run when the platform fires the matching events.
     * The subsystem init calls afterwards run at once and in the order written.
     */
    public static void init()
    {
        CommonEvents.SERVER_TICK_END
                .register(LiberAnimalium::onServerTick);

        CommonEvents.COMMANDS
                .register(LiberAnimalium::onRegisterCommands);

        CommonEvents.RELOAD_LISTENERS
                .register(LiberAnimalium::onAddReloadListeners);

        // Clears PairSession and SpawnLog when the server stops. A later server started in the
        // same process, such as a reopened single-player world, then begins with both empty.
        CommonEvents.SERVER_STOPPING
                .register(server -> {
                    PairSession.clearAll();
                    SpawnLog.clearAll();
                });

        // Two separate handlers share the level-tick-end event, so spawning and PlayBow each get a
        // call for every level that ticks.
        CommonEvents.LEVEL_TICK_END
                .register(FaunaSpawner::onLevelTick);
        CommonEvents.LEVEL_TICK_END
                .register(PlayBow::onLevelTick);
        // On logout PlayBow is told to forget the departing player.
        CommonEvents.PLAYER_LOGOUT
                .register(PlayBow::forget);

        // dev is true whenever the platform says it is not a production environment. It is used
        // only to gate the leg-reach debug renderer below.
        boolean dev = !Services.platform().isProduction();

        LightScribeEvents.init();
        PartIndexEvents.init();
        FaunaWorldEvents.init();
        PerchMemory.init();

        // Everything in this block hooks client-only code, so a dedicated server never reaches it.
        if (Services.platform().isClient())
        {
            FrameStages.clientInit();
            LibraryClientEvents.clientInit();
            // The leg-reach debug overlay is installed only on a client that is also running
            // outside production.
            if (dev)
            {
                LegReachDebugRenderer.clientInit();
            }
            // The nested classes below take part only through these calls, so their events are
            // never registered on a server.
            ClientModEvents.clientInit();
            ClientPerf.clientInit();
            BodyWatch.clientInit();
            ChainWatch.clientInit();
            FaunaShaders.clientInit();
            SpeciesBatches.clientInit();
            RideClientEvents.clientInit();
            TouchHandRenderer.clientInit();
            HandHold.clientInit();
            RideHandRenderer.clientInit();
        }
    }

    /** Registers the {@link FaunaNetwork} channel. */
    public static void setup()
    {
        FaunaNetwork.register();
    }

    /**
     * Runs once at the end of every server tick. AsyncSolver.drain comes first, then the server
     * perf clock and the nav stats each roll over in that order.
     */
    public static void onServerTick(MinecraftServer server)
    {
        AsyncSolver.drain();
        PerfClock.rollServer();
        NavStats.roll();
    }

    /**
     * Both debug command trees are added to the same dispatcher each time the commands event
     * fires.
     */
    public static void onRegisterCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                          CommandBuildContext ctx)
    {
        FaunaPoseCommand.register(dispatcher);
        net.lannefen.liberanimalium.fauna.debug.FaunaCommand.register(dispatcher);
    }

    /**
     * New listener instances are created every time this event fires, so each reload registration
     * gets fresh loaders. The last listener is a plain lambda that calls BodyPlans.invalidate on
     * every resource reload.
     */
    public static void onAddReloadListeners(CommonEvents.ReloadListenerSink event)
    {
        event.addListener(new SpeciesGeneticsJsonLoader());
        event.addListener(new FaunaAttackManager());
        event.addListener(new AttackManager());
        event.addListener(new SpeciesProfiles());
        event.addListener(new PhysicsSheetLoader());
        event.addListener(new GripRules.Loader());
        event.addListener(new SpeciesGameplayLoader());
        // The cast gives the one-argument lambda ResourceManagerReloadListener as its functional
        // type, so it runs as a simple reload callback.
        event.addListener((ResourceManagerReloadListener) rm -> BodyPlans.invalidate());
        event.addListener(new FaunaSoundLoader());
        event.addListener(new SpawnSettingsLoader());
        event.addListener(new SpawnRules());
        event.addListener(new CreatureVariants());
        event.addListener(new MindSheet.Loader());
        event.addListener(new MemorySheet.Loader());
    }

    /**
     * Hooks three client registration events: client resource reload listeners, particle providers
     * and entity renderers.
     */
    public static final class ClientModEvents
    {
        private ClientModEvents() { }

        public static void clientInit()
        {
            ClientEvents.CLIENT_RELOAD_LISTENERS
                    .register(ClientModEvents::onRegisterClientReloadListeners);
            ClientEvents.PARTICLE_PROVIDERS
                    .register(ClientModEvents::onRegisterParticleProviders);
            ClientEvents.ENTITY_RENDERERS
                    .register(ClientModEvents::onRegisterRenderers);
        }

        /**
         * Registers the client-side resource reload listeners: the fauna resource listener,
         * nametag skins, membrane UVs and rider poses.
         */
        public static void onRegisterClientReloadListeners(ClientServices.ReloadListenerSink event)
        {
            event.registerReloadListener(new FaunaResourceReloadListener());
            event.registerReloadListener(new NametagSkinManager());
            event.registerReloadListener(new MembraneUvLoader());
            event.registerReloadListener(new RiderPoseLoader());
        }

        /**
         * Pairs each particle type with the provider constructor that builds it from a sprite set.
         * The get calls run when the event fires, not when clientInit runs.
         */
        public static void onRegisterParticleProviders(ClientServices.ParticleSink event)
        {
            event.registerSpriteSet(FaunaParticles.BREATH_PUFF.get(), BreathPuffParticle.Provider::new);
            event.registerSpriteSet(FaunaParticles.ATTACK_PARTICLE_TYPE.get(), AttackParticle.Provider::new);
            event.registerSpriteSet(FaunaParticles.WING_DUST.get(), WingWashParticle.DustProvider::new);
            event.registerSpriteSet(FaunaParticles.WING_DEBRIS.get(), WingWashParticle.DebrisProvider::new);
            event.registerSpriteSet(FaunaParticles.SLEEP_BUBBLE.get(), SleepBubbleParticle.Provider::new);
            event.registerSpriteSet(FaunaParticles.WATER_SPRAY.get(), WaterSprayParticle.Provider::new);
        }

        /**
         * Only the attack projectile entity gets a renderer here, and it is built by
         * ProjectileRenderer's constructor.
         */
        public static void onRegisterRenderers(ClientServices.RendererSink event)
        {
            event.registerEntityRenderer(FaunaEntities.ATTACK_PROJECTILE.get(), ProjectileRenderer::new);
        }
    }

    /**
     * Feeds PerfClock from the client side: once per finished client tick and once at the start of
     * every rendered frame.
     */
    public static final class ClientPerf
    {
        private ClientPerf()
        { }

        public static void clientInit()
        {
            ClientEvents.CLIENT_TICK_END.register(ClientPerf::onClientTick);
            ClientEvents.FRAME_START.register(ClientPerf::onRenderTick);
        }

        public static void onClientTick()
        {
            PerfClock.rollClient();
        }

        public static void onRenderTick()
        {
            PerfClock.frame();
        }
    }
}
