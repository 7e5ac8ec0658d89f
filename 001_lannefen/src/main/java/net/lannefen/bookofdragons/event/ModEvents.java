/*
 * Sets up the mod's startup hooks: init registers callbacks for pack discovery, data reload
 * listeners, the plush-skin sync, entity attributes and spawn placements, and each callback is
 * handed a sink when its platform event fires. Pack discovery makes sure a genetics folder exists
 * in the game directory, then adds a repository source that scans it whenever packs are requested,
 * so packs dropped there need no code changes. Attribute and placement registration pair entity
 * types with their attribute builders or on-ground spawn rules, with plushes getting only basic
 * living attributes.
 */
package net.lannefen.bookofdragons.event;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.lannefen.bookofdragons.entity.ModEntities;
import net.lannefen.bookofdragons.entity.custom.HooliganDrifterEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.DeadlynadderEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.GronckleEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.HideousZipplebackEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.HobgobblerEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.MonstrousnightmareEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.NightfuryEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.SkrillEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.SpeedStingerEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.TerribleTerrorEntity;
import net.lannefen.bookofdragons.entity.custom.dragon.WhisperingDeathEntity;
import net.lannefen.bookofdragons.entity.custom.toy.PlushSkins;
import net.lannefen.bookofdragons.entity.data.PaintKinds;
import net.lannefen.bookofdragons.entity.data.PartWounds;
import net.lannefen.liberanimalium.compat.Packs;
import net.lannefen.liberanimalium.genetics.core.GeneticsCoreProvider;
import net.lannefen.liberanimalium.network.DataSync;
import net.lannefen.liberanimalium.platform.Logs;
import net.lannefen.liberanimalium.platform.Services;
import net.lannefen.liberanimalium.platform.event.CommonEvents;
import net.lannefen.liberanimalium.platform.world.GameRegistrar;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

@SuppressWarnings({"removal", "deprecation"})
public class ModEvents {

	private static final Logger LOGGER = Logs.get(ModEvents.class);

	// Resolved against the game directory in onAddPackFinders and also named in its error logs;
	// pack ids use the separate "dragon_genetics:" prefix.
	private static final String GENETICS_PACKS_FOLDER = "BODGeneticsPacks";

	/** Register mod listeners. */
	public static void init() {
		CommonEvents.PACK_SOURCES.register(ModEvents::onAddPackFinders);
		// The lambda builds new PartWounds, PlushSkins and PaintKinds instances each time the
		// event fires, so no listener state carries over between sinks.
		CommonEvents.RELOAD_LISTENERS.register(sink -> {
			sink.addListener(new PartWounds());
			sink.addListener(new PlushSkins());
			sink.addListener(new PaintKinds());
		});
		// Sync the server's plush-skin map to clients.
		DataSync.register("bookofdragons:plush_skins",
				PlushSkins::raw,
				PlushSkins::install);
		// Attributes and placements are supplied only when the platform offers these sinks, so
		// both methods stay passive until then.
		CommonEvents.ENTITY_ATTRIBUTES.register(ModEvents::entityAttributeEvent);
		CommonEvents.SPAWN_PLACEMENTS.register(ModEvents::registerSpawnPlacements);
	}

	/**
	 * Genetics packs live in a {@code BODGeneticsPacks/} folder in the game directory.
	 * Every pack found there is registered as a selectable pack; on the client the
	 * genetics core pack is added as well.
	 */
	public static void onAddPackFinders(GameRegistrar.PackSourceSink event) {
		// createDirectories does not fail when the folder already exists, so this can run on every
		// call; if it does fail, the early return also skips the client core pack below.
		Path packsDir = Services.platform().gameDir().resolve(GENETICS_PACKS_FOLDER);
		try {
			Files.createDirectories(packsDir);
		} catch (IOException e) {
			LOGGER.error("[BookOfDragons] Could not create {} folder: {}", GENETICS_PACKS_FOLDER, e.getMessage());
			return; // non-fatal: drop-in packs just won't appear this session
		}

		// Read once outside the lambdas so the folder source and the core source register packs
		// for the same side the sink was created for.
		PackType packType = event.getPackType();

		// Scan the folder whenever the repository source is asked for packs.
		event.addRepositorySource(consumer -> {
			try {
				Packs.discover(packsDir, (packPath, supplier) -> {
					// For example, an entry named "fire_genes" gets the id
					// "dragon_genetics:fire_genes" and the same name as its display title.
					String packId = "dragon_genetics:" + packPath.getFileName().toString();
					Pack pack = Packs.create(packId, Component.literal(packPath.getFileName().toString()),
							true, supplier, packType, Pack.Position.TOP, PackSource.DEFAULT);
					// A null from Packs.create is skipped without a log line, and the scan moves
					// on to the next entry.
					if (pack != null) {
						consumer.accept(pack);
						LOGGER.debug("[BookOfDragons] Registered genetics pack: {} ({})", packId, packType);
					}
				});
			} catch (IOException e) {
				// A scan failure is only logged; that query offers no folder packs, and later
				// queries try again.
				LOGGER.error("[BookOfDragons] Error scanning {} folder: {}", GENETICS_PACKS_FOLDER, e.getMessage());
			}
		});

		// Client only: the genetics core pack from GeneticsCoreProvider.
		if (packType == PackType.CLIENT_RESOURCES) {
			event.addRepositorySource(consumer -> {
				Pack pack = GeneticsCoreProvider.pack("bookofdragons");
				if (pack != null) consumer.accept(pack);
			});
		}
	}

	// Each dragon type uses its own setAttributes builder and the drifter uses createAttributes;
	// the attribute map is built here once per event call.
	public static void entityAttributeEvent(GameRegistrar.AttributeSink event) {
		event.put(ModEntities.NIGHTFURY.get(), NightfuryEntity.setAttributes().build());
		event.put(ModEntities.DEADLYNADDER.get(), DeadlynadderEntity.setAttributes().build());
		event.put(ModEntities.MONSTROUSNIGHTMARE.get(), MonstrousnightmareEntity.setAttributes().build());
		event.put(ModEntities.GRONCKLE.get(), GronckleEntity.setAttributes().build());
		event.put(ModEntities.HIDEOUS_ZIPPLEBACK.get(), HideousZipplebackEntity.setAttributes().build());
		event.put(ModEntities.SKRILL.get(), SkrillEntity.setAttributes().build());
		event.put(ModEntities.WHISPERING_DEATH.get(), WhisperingDeathEntity.setAttributes().build());
		event.put(ModEntities.TERRIBLE_TERROR.get(), TerribleTerrorEntity.setAttributes().build());
		event.put(ModEntities.HOBGOBBLER.get(), HobgobblerEntity.setAttributes().build());
		event.put(ModEntities.SPEED_STINGER.get(), SpeedStingerEntity.setAttributes().build());
		event.put(ModEntities.HOOLIGAN_DRIFTER.get(), HooliganDrifterEntity.createAttributes().build());

		// --- PLUSH TOYS ---
		// Plushes are inanimate, so they just need basic living attributes
		event.put(ModEntities.SHEEP_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		// The plushes share the plain living set because they never move or fight.
		event.put(ModEntities.FURY_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.FISH_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.STEAK_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.BALL_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.TERROR_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.NIGHTMARE_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		event.put(ModEntities.SPEEDSTINGER_PLUSH.get(), LivingEntity.createLivingAttributes().build());

		// GHAST_PLUSH is the only entry checked for null, so it is registered only when that field
		// was set.
		if (ModEntities.GHAST_PLUSH != null) {
			event.put(ModEntities.GHAST_PLUSH.get(), LivingEntity.createLivingAttributes().build());
		}
	}

	// The listed dragons spawn on ground at MOTION_BLOCKING_NO_LEAVES height, which skips leaves
	// so spawns land below tree canopies, and Mob::checkMobSpawnRules applies the generic mob
	// checks; the drifter and plushes get no placement here.
	public static void registerSpawnPlacements(GameRegistrar.SpawnPlacementSink event) {
		event.registerOnGround(ModEntities.NIGHTFURY.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.DEADLYNADDER.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.MONSTROUSNIGHTMARE.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.GRONCKLE.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.HIDEOUS_ZIPPLEBACK.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.WHISPERING_DEATH.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.TERRIBLE_TERROR.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.HOBGOBBLER.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
		event.registerOnGround(ModEntities.SPEED_STINGER.get(), Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mob::checkMobSpawnRules);
	}

}
