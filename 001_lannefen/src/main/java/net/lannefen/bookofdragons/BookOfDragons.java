/*
 * Bootstraps the mod in two phases. init wires shared library services (species assets, compiled
 * folders, the genetics buffer, the roost point-of-interest key, settings and notice output), then
 * registers common event handlers and, on a client only, the client-side hooks. setup then
 * registers networking, advancement triggers and the other gameplay hooks, adds dispenser
 * behaviour to plush items and locks plush recipes. ClientModEvents plugs entity renderers and
 * particle providers into the library's client registration events.
 */
package net.lannefen.bookofdragons;

import java.util.Arrays;

import net.lannefen.bookofdragons.advancement.ModAdvancementTriggers;
import net.lannefen.bookofdragons.client.DragonStyles;
import net.lannefen.bookofdragons.client.event.ClientEvents;
import net.lannefen.bookofdragons.client.event.ClientForgeEvents;
import net.lannefen.bookofdragons.client.event.CommandWheelInputHandler;
import net.lannefen.bookofdragons.client.gui.riderpose.RiderPoseCommand;
import net.lannefen.bookofdragons.client.particle.BlastWaveParticle;
import net.lannefen.bookofdragons.client.particle.FireballParticle;
import net.lannefen.bookofdragons.client.render.dragon.DeadlyNadderRenderer;
import net.lannefen.bookofdragons.client.render.dragon.GronckleRenderer;
import net.lannefen.bookofdragons.client.render.dragon.HideousZipplebackRenderer;
import net.lannefen.bookofdragons.client.render.dragon.HobgobblerRenderer;
import net.lannefen.bookofdragons.client.render.dragon.MonstrousNightmareRenderer;
import net.lannefen.bookofdragons.client.render.dragon.NightfuryRenderer;
import net.lannefen.bookofdragons.client.render.dragon.SkrillRenderer;
import net.lannefen.bookofdragons.client.render.dragon.SpeedStingerRenderer;
import net.lannefen.bookofdragons.client.render.dragon.TerribleTerrorRenderer;
import net.lannefen.bookofdragons.client.render.dragon.WhisperingDeathRenderer;
import net.lannefen.bookofdragons.client.render.misc.PlushRenderer;
import net.lannefen.bookofdragons.client.render.projectile.SimpleProjectileRenderer;
import net.lannefen.bookofdragons.config.DragonSettings;
import net.lannefen.bookofdragons.datagen.data.DragonDiscoveryProvider;
import net.lannefen.bookofdragons.discovery.BookFill;
import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.base.dragon.AskReading;
import net.lannefen.bookofdragons.entity.base.dragon.DragonChecks;
import net.lannefen.bookofdragons.entity.base.dragon.GeneShuffle;
import net.lannefen.bookofdragons.entity.data.CompiledFolders;
import net.lannefen.bookofdragons.entity.genetics.data.GeneticsSequenceData;
import net.lannefen.bookofdragons.event.DragonDiscoveryEventHandler;
import net.lannefen.bookofdragons.event.DrifterSpawnHandler;
import net.lannefen.bookofdragons.event.ModEvents;
import net.lannefen.bookofdragons.event.ModForgeEvents;
import net.lannefen.bookofdragons.event.ServerForgeEvents;
import net.lannefen.bookofdragons.item.custom.PlushItem;
import net.lannefen.bookofdragons.item.custom.WhistleStable;
import net.lannefen.bookofdragons.network.ControlNetwork;
import net.lannefen.bookofdragons.network.Strip;
import net.lannefen.bookofdragons.network.message.PinnedPlacesMessage;
import net.lannefen.bookofdragons.particle.ModParticles;
import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.chassis.Notices;
import net.lannefen.liberanimalium.genetics.core.GeneticsSequenceBuffer;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.client.ClientServices;
import net.lannefen.liberanimalium.progression.LockedRecipes;
import net.lannefen.liberanimalium.roost.Roosts;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.DispenserBlock;

import org.slf4j.Logger;

public final class BookOfDragons {
    public static final String MOD_ID = "bookofdragons";
    private static final Logger LOGGER = Logs.get();

    private BookOfDragons() {}

    /**
     * Steps run in a fixed order: assets, folders, genetics, roost key and settings are installed
     * before any event handler is registered. Client-only setup comes last and only when the
     * platform reports a client.
     */
    public static void init() {
        SpeciesAssets.host(MOD_ID, BookOfDragons.class);
        CompiledFolders.install();
        // The buffer is given the seed from GeneticsSequenceData and a supplier, not an open
        // stream. The supplier builds the classpath path "/" + MOD_ID + ".core", which gives
        // "/bookofdragons.core", and opens it each time it is called; getResourceAsStream returns
        // null if the resource is absent.
        GeneticsSequenceBuffer.install(MOD_ID, GeneticsSequenceData.seed(),
                () -> BookOfDragons.class.getResourceAsStream("/" + MOD_ID + ".core"));
        // This key (namespace bookofdragons, path roost) must stay identical to ROOST_POI in
        // DragonMilestones, which searches for nearby roosts with it.
        Roosts.announce(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.POINT_OF_INTEREST_TYPE,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(MOD_ID, "roost")));
        DragonSettings.install();
        // Library notices are routed to Strip::say, so notice text goes out through this mod's
        // network strip.
        Notices.sink(Strip::say);

        // Logged after DragonSettings.install has returned, so the message only appears once that
        // step has completed.
        LOGGER.debug("Configuration system initialized successfully!");
        DragonChecks.register();

        DragonDiscoveryProvider.init();
        DragonDiscoveryEventHandler.init();
        DrifterSpawnHandler.init();
        ModEvents.init();
        ModForgeEvents.init();
        ServerForgeEvents.init();

        // The client branch keeps renderer, style and input classes off a dedicated server, where
        // client-only code would fail to load.
        if (Services.platform().isClient()) {
            DragonStyles.install();
            ClientModEvents.clientInit();
            ClientEvents.ClientModBusEvents.clientInit();
            ClientForgeEvents.clientInit();
            CommandWheelInputHandler.clientInit();
            RiderPoseCommand.clientInit();
        }
    }

    /**
     * Networking is registered first. ModAdvancementTriggers.register also subscribes the
     * DragonMilestones listeners, so advancement events only start firing after this call.
     */
    public static void setup() {
        ControlNetwork.register();
        ModAdvancementTriggers.register();
        WhistleStable.init();
        AskReading.init();
        GeneShuffle.init();
        BookFill.init();
        PinnedPlacesMessage.init();

        // Every item in the item registry is scanned, so this must run after all items are
        // registered. Each PlushItem found gets the shared PlushItem.DISPENSE behaviour; plush
        // items registered later would be missed.
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof PlushItem) DispenserBlock.registerBehavior(item, PlushItem.DISPENSE);
        }

        // A recipe id is locked only when its namespace is bookofdragons and its path equals the
        // id() of some PlushKind. For example, if "fury" is a kind id, "bookofdragons:fury" is
        // locked, while "otherns:fury" and "bookofdragons:fury_alt" are not.
        LockedRecipes.lock(id -> id.getNamespace().equals(MOD_ID)
                && Arrays.stream(net.lannefen.bookofdragons.entity.custom.toy.PlushKind.values())
                        .anyMatch(k -> k.id().equals(id.getPath())));
    }

    public static class ClientModEvents {
        /**
         * Only hands method references to the library's events; the registration methods below run
         * when those events fire.
         */
        public static void clientInit() {
            net.lannefen.liberanimalium.platform.event.ClientEvents.ENTITY_RENDERERS
                    .register(ClientModEvents::onRegisterRenderers);
            net.lannefen.liberanimalium.platform.event.ClientEvents.PARTICLE_PROVIDERS
                    .register(ClientModEvents::onRegisterParticleProviders);
        }

        /**
         * Each dragon entity type gets its own renderer class. Every plush entity shares
         * PlushRenderer and passes the PlushKind that selects its look, so a new plush needs both
         * an entity and a matching kind here.
         */
        public static void onRegisterRenderers(ClientServices.RendererSink event) {
            event.registerEntityRenderer(ModEntities.NIGHTFURY.get(), NightfuryRenderer::new);
            event.registerEntityRenderer(ModEntities.DEADLYNADDER.get(), DeadlyNadderRenderer::new);
            event.registerEntityRenderer(ModEntities.MONSTROUSNIGHTMARE.get(), MonstrousNightmareRenderer::new);
            event.registerEntityRenderer(ModEntities.GRONCKLE.get(), GronckleRenderer::new);
            event.registerEntityRenderer(ModEntities.HIDEOUS_ZIPPLEBACK.get(), HideousZipplebackRenderer::new);
            event.registerEntityRenderer(ModEntities.SKRILL.get(), SkrillRenderer::new);
            event.registerEntityRenderer(ModEntities.WHISPERING_DEATH.get(), WhisperingDeathRenderer::new);
            event.registerEntityRenderer(ModEntities.TERRIBLE_TERROR.get(), TerribleTerrorRenderer::new);
            event.registerEntityRenderer(ModEntities.HOBGOBBLER.get(), HobgobblerRenderer::new);
            event.registerEntityRenderer(ModEntities.SPEED_STINGER.get(), SpeedStingerRenderer::new);

            event.registerEntityRenderer(ModEntities.SPIKE_PROJECTILE.get(), SimpleProjectileRenderer::new);

            event.registerEntityRenderer(ModEntities.SHEEP_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.SHEEP));
            event.registerEntityRenderer(ModEntities.FURY_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.FURY));
            event.registerEntityRenderer(ModEntities.FISH_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.FISH));
            event.registerEntityRenderer(ModEntities.STEAK_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.STEAK));
            event.registerEntityRenderer(ModEntities.BALL_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.BALL));
            event.registerEntityRenderer(ModEntities.TERROR_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.TERROR));
            event.registerEntityRenderer(ModEntities.NIGHTMARE_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.NIGHTMARE));
            event.registerEntityRenderer(ModEntities.SPEEDSTINGER_PLUSH.get(),
                    c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.STINGER));
            // GHAST_PLUSH can be null, so it is checked before get() is called; without the check,
            // renderer registration would throw when that entity is absent.
            if (ModEntities.GHAST_PLUSH != null) {
                event.registerEntityRenderer(ModEntities.GHAST_PLUSH.get(),
                        c -> new PlushRenderer(c, net.lannefen.bookofdragons.entity.custom.toy.PlushKind.GHAST));
            }
        }

        public static void onRegisterParticleProviders(ClientServices.ParticleSink event) {
            // Each particle type is bound to a provider factory that receives the particle's
            // sprite set.
            event.registerSpriteSet(ModParticles.BLASTWAVE.get(), BlastWaveParticle.Provider::new);
            event.registerSpriteSet(ModParticles.FIREBALL.get(), FireballParticle.Provider::new);
        }
    }
}
