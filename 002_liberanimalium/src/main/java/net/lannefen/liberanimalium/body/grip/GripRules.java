package net.lannefen.liberanimalium.body.grip;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.lannefen.liberanimalium.body.data.FaunaWeightClass;
import net.lannefen.liberanimalium.body.gameplay.SpeciesGameplayProfile;
import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rules of grabbing, in data: what an entity weighs, and what may never be lifted.
 *
 * fauna/grip.json holds a default_density, a masses table and an ungrabbable list. A body with a
 * weight class weighs its class times the cube of its current size and never reads masses. Every
 * other entity is looked up in masses, by exact type first, then by tag in file order; with no
 * entry it weighs its hitbox width squared times its height times default_density. ungrabbable
 * lists types (minecraft:wither) and type tags (#c:bosses) no body may take.
 *
 * One file per namespace; later files add to the tables and override earlier entries.
 */
public final class GripRules {
	private static final Logger LOGGER = LoggerFactory.getLogger("GripRules");

	public static final String PATH = "fauna/grip.json";

	/** The density used for entities with no listed mass. */
	public static final double DEFAULT_DENSITY = 150.0;

	/**
	 * One immutable snapshot of every table. A reload swaps the whole record, so a reader never
	 * sees masses from one reload and the refusal list from another.
	 */
	private record Rules(Map<ResourceLocation, Double> byType,
						 Map<TagKey<EntityType<?>>, Double> byTag,
						 double density,
						 Set<ResourceLocation> refusedTypes,
						 List<TagKey<EntityType<?>>> refusedTags) {
		static final Rules EMPTY = new Rules(Map.of(), Map.of(), DEFAULT_DENSITY, Set.of(), List.of());
	}

	/**
	 * Volatile, so a reload on one thread publishes the new snapshot to readers on every other
	 * thread.
	 */
	private static volatile Rules rules = Rules.EMPTY;

	private GripRules() {
	}

	/**
	 * The mass of an entity: the weight class of a body, then grip.json, then the hitbox times
	 * default_density.
	 */
	public static double mass(Entity entity) {
		// A body weighs its class times the cube of how big it currently is.
		if (entity instanceof FaunaBase body) {
			double cls = weight(body).mass();
			// A weight class whose mass is zero or less is not used, and the entity falls through
			// to the grip.json lookup like any other.
			if (cls > 0.0) {
				double s = size(body);
				// Mass scales with volume. For example, class mass 100 at half size gives 100 ×
				// 0.5³ = 12.5.
				return cls * s * s * s;
			}
		}
		// Read the field once, so every lookup below uses one snapshot even if a reload swaps it
		// mid-call.
		Rules r = rules;
		ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		if (key != null) {
			Double byType = r.byType.get(key);
			if (byType != null) return byType;
		}
		// Tags are tried in insertion order and the first match wins. A tag that a later file
		// overrides keeps the position it was first listed at.
		for (Map.Entry<TagKey<EntityType<?>>, Double> tag : r.byTag.entrySet()) {
			if (entity.getType().is(tag.getKey())) return tag.getValue();
		}
		double width = entity.getBbWidth();
		// For example, width 0.6, height 1.8 and density 150 give 0.36 × 1.8 × 150 = 97.2.
		return width * width * entity.getBbHeight() * r.density;
	}

	/** The mass of a structure: its Sable mass times default_density. */
	public static double structureMass(double sableMass) {
		return sableMass * rules.density;
	}

	/** How much a body can lift: its mass times the lift of its weight. */
	public static double capacity(FaunaBase body) {
		return mass(body) * weight(body).lift();
	}

	/** True when no body may take this entity: a listed type or a listed tag that holds its type. */
	public static boolean ungrabbable(Entity entity) {
		Rules r = rules;
		ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		if (key != null && r.refusedTypes.contains(key)) return true;
		for (TagKey<EntityType<?>> tag : r.refusedTags) {
			if (entity.getType().is(tag)) return true;
		}
		return false;
	}

	/** How big the entity is now, as a fraction of its type's height. */
	public static double size(Entity entity) {
		float grown = entity.getType().getHeight();
		// A type of height zero counts as full size, which avoids a division by zero. Type height
		// 2.0 with a box height of 1.0 gives 0.5.
		return grown > 0.0F ? entity.getBbHeight() / grown : 1.0;
	}

	/** The weight the body carries as. */
	private static PhysicsSheet.Weight weight(FaunaBase body) {
		return PhysicsSheet.of(body).weight(weightClass(body));
	}

	/** The body's weight class: the gameplay profile's when it names one, else the body's own. */
	public static FaunaWeightClass weightClass(FaunaBase body) {
		SpeciesGameplayProfile gameplay = body.gameplay();
		if (gameplay != null && gameplay.weightClass() != null) return gameplay.weightClass();
		return body.getWeightClass();
	}

	/** The source json of each namespace, as loaded. */
	private static volatile Map<String, String> raw = Map.of();

	/** Folds every namespace's grip.json into the live tables and keeps each source's json text. */
	public static void install(Map<String, JsonObject> sources) {
		Map<String, String> texts = new LinkedHashMap<>();
		sources.forEach((source, json) -> texts.put(source, json.toString()));
		raw = Collections.unmodifiableMap(texts);

		Map<ResourceLocation, Double> byType = new HashMap<>();
		Map<TagKey<EntityType<?>>, Double> byTag = new LinkedHashMap<>();
		Set<ResourceLocation> refusedTypes = new HashSet<>();
		List<TagKey<EntityType<?>>> refusedTags = new ArrayList<>();
		// Reset on every install. The last source that sets default_density wins, and the constant
		// applies when none sets it.
		double density = DEFAULT_DENSITY;

		for (Map.Entry<String, JsonObject> source : sources.entrySet()) {
			JsonObject json = source.getValue();

			if (json.has("default_density")) {
				try {
					density = json.get("default_density").getAsDouble();
				} catch (RuntimeException ex) {
					LOGGER.error("[Grip] skipped default_density in {}: {}", source.getKey(), ex.toString());
				}
			}

			if (json.has("masses") && json.get("masses").isJsonObject()) {
				for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("masses").entrySet()) {
					String name = entry.getKey();
					double mass;
					try {
						mass = entry.getValue().getAsDouble();
					} catch (RuntimeException ex) {
						LOGGER.error("[Grip] skipped mass {} in {}: {}", name, source.getKey(), ex.toString());
						continue;
					}
					if (name.startsWith("#")) {
						ResourceLocation tag = ResourceLocation.tryParse(name.substring(1));
						// Names that do not parse are dropped without a problem being logged.
						if (tag != null) byTag.put(TagKey.create(Registries.ENTITY_TYPE, tag), mass);
					} else {
						ResourceLocation id = ResourceLocation.tryParse(name);
						if (id != null) byType.put(id, mass);
					}
				}
			}

			if (json.has("ungrabbable") && json.get("ungrabbable").isJsonArray()) {
				for (JsonElement ungrabbable : json.getAsJsonArray("ungrabbable")) {
					String name;
					try {
						name = ungrabbable.getAsString();
					} catch (RuntimeException ex) {
						LOGGER.error("[Grip] skipped ungrabbable entry in {}: {}", source.getKey(), ex.toString());
						continue;
					}
					if (name.startsWith("#")) {
						ResourceLocation tag = ResourceLocation.tryParse(name.substring(1));
						// A list, so a tag listed twice is tested twice. Types go into a set and
						// collapse.
						if (tag != null) refusedTags.add(TagKey.create(Registries.ENTITY_TYPE, tag));
					} else {
						ResourceLocation id = ResourceLocation.tryParse(name);
						if (id != null) refusedTypes.add(id);
					}
				}
			}
		}

		// byTag is kept as the LinkedHashMap because Map.copyOf does not keep iteration order, and
		// mass() depends on that order.
		rules = new Rules(Map.copyOf(byType), byTag, density, Set.copyOf(refusedTypes), List.copyOf(refusedTags));

		// An empty reload still replaces the rules with the defaults. Only the log line is
		// skipped.
		if (!sources.isEmpty()) {
			LOGGER.debug(
					"[Grip] loaded the grip rules of {}: {} masses, {} refused",
					sources.keySet(), byType.size() + byTag.size(), refusedTypes.size() + refusedTags.size()
			);
		}
	}

	public static Map<String, String> raw() {
		return raw;
	}

	/** Reads every namespace's grip.json. */
	public static final class Loader extends SimplePreparableReloadListener<Map<String, JsonObject>> {
		@Override
		protected Map<String, JsonObject> prepare(ResourceManager manager, ProfilerFiller profiler) {
			// Insertion order follows SpeciesAssets.namespaces(), and that order decides which
			// file overrides which in install.
			Map<String, JsonObject> out = new LinkedHashMap<>();
			for (String source : SpeciesAssets.namespaces()) {
				ResourceLocation file = ResourceLocation.fromNamespaceAndPath(source, PATH);
				Resource resource = manager.getResource(file).orElse(null);
				if (resource == null) continue;

				try (Reader reader = resource.openAsReader()) {
					out.put(source, JsonParser.parseReader(reader).getAsJsonObject());
				} catch (IOException | RuntimeException ex) {
					LOGGER.error("[Grip] could not read {}: {}", file, ex.toString());
				}
			}
			return out;
		}

		@Override
		protected void apply(Map<String, JsonObject> sources, ResourceManager manager, ProfilerFiller profiler) {
			// prepare runs off the main thread. apply runs on the game thread, so the tables are
			// swapped there.
			install(sources);
		}
	}
}
