/*
 * Mod entrypoint for NeoForge, run once when the mod container is built. It registers the client
 * and common config files and, on a client only, a config screen. It then attaches discovery data
 * to players, points the shared DiscoveryStore at that attachment and routes legacy saved data
 * into it. After the platform-neutral BookOfDragons.init(), it adds id aliases, calls each
 * registry class's register(), hooks the paralysis listeners onto the game bus and adds the setup
 * and data-generation listeners to the mod bus. DiscoveryStore receives its lookup before init()
 * runs.
 */
package net.lannefen.bookofdragons.platform.neoforge;

import net.lannefen.bookofdragons.BookOfDragons;
import net.lannefen.bookofdragons.advancement.ModAdvancementTriggers;
import net.lannefen.bookofdragons.block.ModBlocks;
import net.lannefen.bookofdragons.block.entity.ModBlockEntities;
import net.lannefen.bookofdragons.client.gui.config.DragonConfigScreen;
import net.lannefen.bookofdragons.config.ModClientConfig;
import net.lannefen.bookofdragons.config.ModCommonConfig;
import net.lannefen.bookofdragons.discovery.DiscoveryStore;
import net.lannefen.bookofdragons.effect.ModEffects;
import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.data.RenamedIds;
import net.lannefen.bookofdragons.inventory.ModMenuTypes;
import net.lannefen.bookofdragons.item.ModCreativeModeTabs;
import net.lannefen.bookofdragons.item.ModItems;
import net.lannefen.bookofdragons.particle.ModParticles;
import net.lannefen.bookofdragons.sound.ModSounds;
import net.lannefen.bookofdragons.villager.ModVillagers;
import net.lannefen.bookofdragons.worldgen.ModStructureProcessors;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** NeoForge entrypoint: boots the mod and registers its deferred registers. */
@Mod("bookofdragons")
public final class BookOfDragonsNeoForge {

  /**
   * NeoForge supplies the mod-specific event bus and the container; both are used only inside this
   * constructor.
   */
  public BookOfDragonsNeoForge(IEventBus modEventBus, ModContainer container) {
    container.registerConfig(ModConfig.Type.CLIENT, ModClientConfig.SPEC, "bookofdragons-client.toml");
    container.registerConfig(ModConfig.Type.COMMON, ModCommonConfig.SPEC, "bookofdragons-common.toml");
    // The check keeps the ConfigScreen class, and with it the screen class, from being touched on
    // a server.
    if (Services.platform().isClient()) ConfigScreen.register(container);
    // The attachment's deferred register must join the mod bus here, during construction, before
    // registries are frozen.
    DragonDiscoveryAttachment.register(modEventBus);
    // The store now resolves a player's discovery data through the attachment; find never returns
    // an empty Optional.
    DiscoveryStore.install(DragonDiscoveryAttachment::find);
    // Only players carry discovery data, so any other entity's legacy data is passed over.
    CommonEvents.LEGACY_DATA.register((entity, forgeCaps, forgeData) -> {
      if (entity instanceof Player player) DragonDiscoveryAttachment.readLegacy(player, forgeCaps);
    });
    BookOfDragons.init();
    // Old ids fold onto the current ones, so saved data using the old ids keeps loading.
    RenamedIds.ENTITIES.forEach((old, now) ->
        BuiltInRegistries.ENTITY_TYPE.addAlias(RenamedIds.id(old), RenamedIds.id(now)));
    RenamedIds.ITEMS.forEach((old, now) ->
        BuiltInRegistries.ITEM.addAlias(RenamedIds.id(old), RenamedIds.id(now)));
    ModCreativeModeTabs.register();
    ModBlocks.register();
    ModItems.register();
    ModEntities.register();
    ModMenuTypes.register();
    ModSounds.register();
    ModParticles.register();
    ModVillagers.register();
    ModBlockEntities.register();
    ModStructureProcessors.register();
    ModEffects.register();
    // Unlike the registries, these listeners go on NeoForge.EVENT_BUS, the game bus, not the mod
    // bus.
    ParalysisEventsNeoForge.register();
    ModAdvancementTriggers.bind();
    // Common setup fires after registration has finished, so setup code can rely on the registered
    // content.
    modEventBus.addListener(this::commonSetup);
    // Registering a Class subscribes that class's static event methods.
    modEventBus.register(DataGenerators.class);
  }

  private void commonSetup(FMLCommonSetupEvent event) {
    // enqueueWork defers setup to the main thread, because the setup event itself may run in
    // parallel with other mods.
    event.enqueueWork(BookOfDragons::setup);
  }

  /** Separate class so the client-only {@link DragonConfigScreen} never loads on the dedicated server. */
  private static final class ConfigScreen {
    static void register(ModContainer container) {
      // The factory passes the current screen as parent to the new screen; the container argument
      // is not needed.
      IConfigScreenFactory factory = (mod, parent) -> new DragonConfigScreen(parent);
      container.registerExtensionPoint(IConfigScreenFactory.class, factory);
    }
  }
}
