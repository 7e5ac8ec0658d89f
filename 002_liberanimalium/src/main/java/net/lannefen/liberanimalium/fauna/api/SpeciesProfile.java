package net.lannefen.liberanimalium.fauna.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.move.MoveTuning;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.level.pathfinder.PathType;

import org.slf4j.Logger;

/**
 * The declared per-species behaviour data, parsed once from a
 * fauna/species/&lt;id&gt;.json profile.
 *
 * <p>Parsing errors throw from {@link #parse}; the loader catches per file and
 * keeps defaults.
 */
public record SpeciesProfile(Senses senses, Movement movement, Social social,
		Map<String, float[]> traits, Map<String, Float> driveWeights,
		Map<String, Smoothing> smoothing, List<RelationRule> relations,
		Taming taming, DayCycle.Habit habit, Calls calls, boolean roosts,
		DriveSet drives) {

	/**
	 * Profiles predating the `roost' field.
	 */
	public SpeciesProfile(Senses senses, Movement movement, Social social,
			Map<String, float[]> traits, Map<String, Float> driveWeights,
			Map<String, Smoothing> smoothing, List<RelationRule> relations,
			Taming taming, DayCycle.Habit habit, Calls calls) {
		// Chains through the drive-set constructor, so such profiles get roosts false and
		// DriveSet.NONE.
		this(senses, movement, social, traits, driveWeights, smoothing, relations,
				taming, habit, calls, false);
	}

	/**
	 * The per-species drive set: drive ids listed under "with" and "without".
	 * Both optional.
	 */
	public record DriveSet(List<String> with,
			List<String> without, Map<String, Integer> gates) {
		/**
		 * Shared empty set for a profile with no "drives" object.
		 */
		public static final DriveSet NONE = new DriveSet(List.of(),
				List.of(), Map.of());

		public boolean isNone() {
			return with.isEmpty() && without.isEmpty();
		}

		static DriveSet parse(@Nullable JsonObject drives) {
			if (drives == null) {
				return NONE;
			}
			// Given the same "drives" object that holds "weights" and "smoothing", so "with" and
			// "without" sit beside them.
			return new DriveSet(ids(drives, "with"), ids(drives, "without"), gates(drives));
		}

		/** The "gates" object: drive id to the owner bond level it needs. */
		private static Map<String, Integer> gates(JsonObject drives) {
			if (!drives.has("gates") || !drives.get("gates").isJsonObject()) {
				return Map.of();
			}
			Map<String, Integer> out = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> gate : drives.getAsJsonObject("gates").entrySet()) {
				out.put(gate.getKey(), gate.getValue().getAsInt());
			}
			return Map.copyOf(out);
		}

		private static List<String> ids(JsonObject drives, String key) {
			// A missing key or a non-array value yields an empty list rather than an error.
			if (!drives.has(key) || !drives.get(key).isJsonArray()) {
				return List.of();
			}
			List<String> out = new ArrayList<>();
			for (JsonElement id : drives.getAsJsonArray(key)) {
				out.add(id.getAsString());
			}
			// Declared order and duplicates are kept.
			return List.copyOf(out);
		}
	}

	/**
	 * Profiles predating the drive set.
	 */
	public SpeciesProfile(Senses senses, Movement movement, Social social,
			Map<String, float[]> traits, Map<String, Float> driveWeights,
			Map<String, Smoothing> smoothing, List<RelationRule> relations,
			Taming taming, DayCycle.Habit habit, Calls calls, boolean roosts) {
		this(senses, movement, social, traits, driveWeights, smoothing, relations,
				taming, habit, calls, roosts, DriveSet.NONE);
	}

	/**
	 * Vocal signalling: the call keys the species sends and how many ticks a
	 * call is held.
	 */
	public record Calls(Set<String> keys, int hold) {
		public static final Calls NONE = new Calls(Set.of(), 0);

		public boolean has(String key) {
			return keys.contains(key);
		}

		static Calls parse(JsonObject root) {
			// A missing or non-array "calls" means no vocalisation.
			if (!root.has("calls") || !root.get("calls").isJsonArray()) {
				return NONE;
			}
			Set<String> keys = new LinkedHashSet<>();
			for (JsonElement key : root.getAsJsonArray("calls")) {
				// Non-primitive entries are skipped; repeated keys collapse to one.
				if (key.isJsonPrimitive()) {
					keys.add(key.getAsString());
				}
			}
			// An array with no usable keys counts as none, so callHoldTicks is ignored and hold
			// stays 0.
			if (keys.isEmpty()) {
				return NONE;
			}
			// callHoldTicks is read from the profile root, not from inside "calls"; negatives
			// clamp to 0, e.g. -5 becomes 0.
			return new Calls(Set.copyOf(keys),
					Math.max(0, GsonHelper.getAsInt(root, "callHoldTicks", 0)));
		}
	}

	/**
	 * Profiles predating the 'calls' field (no vocalisation).
	 */
	public SpeciesProfile(Senses senses, Movement movement, Social social,
			Map<String, float[]> traits, Map<String, Float> driveWeights,
			Map<String, Smoothing> smoothing, List<RelationRule> relations,
			Taming taming, DayCycle.Habit habit) {
		this(senses, movement, social, traits, driveWeights, smoothing, relations,
				taming, habit, Calls.NONE);
	}

	/**
	 * Profiles predating the taming block.
	 */
	public SpeciesProfile(Senses senses, Movement movement, Social social,
			Map<String, float[]> traits, Map<String, Float> driveWeights,
			Map<String, Smoothing> smoothing, List<RelationRule> relations) {
		// Goes straight to the habit-level constructor, so calls, roosts and drives take their
		// later defaults.
		this(senses, movement, social, traits, driveWeights, smoothing, relations,
				SpeciesProfile.Taming.DEFAULT, DayCycle.Habit.DEFAULT);
	}

	/**
	 * Profiles predating activity habits.
	 */
	public SpeciesProfile(Senses senses, Movement movement, Social social,
			Map<String, float[]> traits, Map<String, Float> driveWeights,
			Map<String, Smoothing> smoothing, List<RelationRule> relations,
			Taming taming) {
		this(senses, movement, social, traits, driveWeights, smoothing, relations,
				taming, DayCycle.Habit.DEFAULT);
	}

	/** Immutable builtin used for unknown or unloaded species. */
	public static final SpeciesProfile DEFAULT = new SpeciesProfile(Senses.DEFAULT,
			Movement.DEFAULT,
			Social.DEFAULT, Map.of(), Map.of(), Map.of(), List.of());

	/**
	 * The declared taming block: the acceptance matrix plus this species' own
	 * tame-ability ladder.
	 */
	public record Taming(TamingMatrix matrix, Ladder pool) {
		/**
		 * No matrix rows, plus the ladder's own default.
		 */
		public static final Taming DEFAULT = new Taming(TamingMatrix.EMPTY, Ladder.defaultLadder());

		static Taming parse(JsonObject root, String speciesId, @Nullable String namespace) {
			// A "taming" value that is not an object makes GsonHelper throw, failing the whole
			// profile.
			if (root == null || !root.has("taming")) {
				return DEFAULT;
			}
			JsonObject taming = GsonHelper.getAsJsonObject(root, "taming");
			// The ladder reads the taming object itself, not the matrix.
			return new Taming(
					TamingMatrix.parse(taming.has("matrix") ? GsonHelper.getAsJsonObject(taming, "matrix") : null),
					Ladder.parse(taming, speciesId, namespace));
		}
	}

	/**
	 * One declared relation: this species holds {@link RelationType} toward
	 * kinds matching {@code targets}, at the given intensity (0..1).
	 */
	public record RelationRule(String targets, RelationType type, float intensity) {}

	/** Optional per-drive smoothing override (unset fields are NaN). */
	public record Smoothing(float rise, float decay) {}

	public record Senses(float sightRadius, float perfectVisionDeg, float peripheralDeg,
						 boolean nightVision, float hearingSkill, float blindSpotDeg) {

		/** Profiles parsed before the blind-spot field existed (no rear wedge). */
		public Senses(float sightRadius, float perfectVisionDeg, float peripheralDeg,
				boolean nightVision, float hearingSkill) {
			// A blind spot of 0 means no rear wedge.
			this(sightRadius, perfectVisionDeg, peripheralDeg, nightVision, hearingSkill, 0f);
		}
		// Sight radius multiplier while aloft, and the share of it kept while asleep.
		public static final float AERIAL_SIGHT_MULTIPLE = 3.0f;
		public static final float ASLEEP_SIGHT_SHARE = 0.25f;

		/**
		 * Sight 24, cones of 30 and 110 degrees, no night vision, hearing 1, no blind spot.
		 */
		public static final Senses DEFAULT = new Senses(24f, 30f, 110f, false, 1f);

		static Senses parse(JsonObject o) {
			if (o == null) {
				return DEFAULT;
			}
			float[] cone = {DEFAULT.perfectVisionDeg, DEFAULT.peripheralDeg};
			if (o.has("viewCone")) {
				JsonArray arr = GsonHelper.getAsJsonArray(o, "viewCone");
				// Any other length leaves both angles at their defaults; the order is [perfect,
				// peripheral].
				if (arr.size() == 2) {
					cone[0] = arr.get(0).getAsFloat();
					cone[1] = arr.get(1).getAsFloat();
				}
			}
			// Only blindSpot is clamped; a negative value reads as 0.
			return new Senses(
					GsonHelper.getAsFloat(o, "sightRadius", DEFAULT.sightRadius),
					cone[0], cone[1],
					GsonHelper.getAsBoolean(o, "nightVision", DEFAULT.nightVision),
					GsonHelper.getAsFloat(o, "hearingSkill", DEFAULT.hearingSkill),
					Math.max(0f, GsonHelper.getAsFloat(o, "blindSpot", 0f)));
		}

		/**
		 * Sleep cuts sight to {@link #ASLEEP_SIGHT_SHARE} of the declared radius.
		 * Every other field is untouched.
		 */
		public Senses whileAsleep() {
			// The default radius of 24 becomes 6.
			return new Senses(sightRadius * ASLEEP_SIGHT_SHARE,
					perfectVisionDeg, peripheralDeg, nightVision, hearingSkill, blindSpotDeg);
		}

		/**
		 * Aloft multiplies the {@link #sightRadius} by
		 * {@link #AERIAL_SIGHT_MULTIPLE}. Hearing is not boosted.
		 */
		public Senses aloft() {
			// The default radius of 24 becomes 72.
			return new Senses(sightRadius * AERIAL_SIGHT_MULTIPLE,
					perfectVisionDeg, peripheralDeg, nightVision, hearingSkill, blindSpotDeg);
		}

		/**
		 * The effective senses for the current state, in a fixed order (aloft
		 * first, then asleep).
		 */
		public Senses effectiveFor(boolean asleep, boolean aloft) {
			// Both steps only scale sightRadius, so the default 24 aloft and asleep gives 24 * 3 *
			// 0.25 = 18.
			Senses s = this;
			if (aloft) {
				s = s.aloft();
			}
			if (asleep) {
				s = s.whileAsleep();
			}
			return s;
		}
	}

	public record Movement(Map<MoveMode, Float> cost, Map<PathType, Float> hazards,
						   Map<String, Float> styles, boolean canSprint) {

		/**
		 * Walking costs 1 and swimming 4; flying and climbing are impossible.
		 */
		public static final Movement DEFAULT = new Movement(
				new EnumMap<>(Map.of(
						MoveMode.GROUND, 1.0f,
						MoveMode.AIR, Float.POSITIVE_INFINITY,
						MoveMode.WATER, 4.0f,
						MoveMode.CLIMB, Float.POSITIVE_INFINITY)),
				Map.of(), Map.of(), true);

		/** An undeclared style has aptitude 1.0. */
		public float styleAptitude(String styleId) {
			return styles.getOrDefault(styleId, 1.0f);
		}

		/** Whether the species can use {@code mode} at all (infinite cost = no). */
		public boolean allows(MoveMode mode) {
			// A mode with no entry counts as unusable.
			return Float.isFinite(cost.getOrDefault(mode, Float.POSITIVE_INFINITY));
		}

		static Movement parse(JsonObject o) {
			if (o == null) {
				return DEFAULT;
			}
			EnumMap<MoveMode, Float> costs = new EnumMap<>(MoveMode.class);
			// Every MoveMode gets an entry, keyed in JSON by its exact enum name.
			for (MoveMode m : MoveMode.values()) {
				String key = m.name();
				if (o.has(key) && o.get(key).isJsonNull()) {
					costs.put(m, Float.POSITIVE_INFINITY); // explicit null = mode unusable
				} else {
					// An absent key keeps the default cost, which is infinite for modes DEFAULT
					// omits.
					costs.put(m, GsonHelper.getAsFloat(o, key,
							DEFAULT.cost.getOrDefault(m, Float.POSITIVE_INFINITY)));
				}
			}
			// MoveTuning reconciles the ordering of the declared mode costs.
			MoveTuning.orderModeCosts(costs);
			boolean canSprint = GsonHelper.getAsBoolean(o, "canSprint", DEFAULT.canSprint);
			return new Movement(costs, parseHazards(o), parseStyles(o), canSprint);
		}

		/** Per-style aptitude; every non-"__" key is kept. */
		private static Map<String, Float> parseStyles(JsonObject o) {
			if (!o.has("styles")) {
				return Map.of();
			}
			JsonObject st = GsonHelper.getAsJsonObject(o, "styles");
			Map<String, Float> out = new HashMap<>();
			for (String key : st.keySet()) {
				// Keys starting with "__" are skipped, here and in every other keyed block of the
				// profile.
				if (key.startsWith("__")) {
					continue;
				}
				out.put(key, Math.max(0f, st.get(key).getAsFloat())); // negative aptitude clamps to 0
			}
			return Map.copyOf(out);
		}

		/**
		 * Per-{@link PathType} malus overrides, converted by
		 * {@code MoveTuning.hazardMalus}. Unknown PathType names are ignored.
		 */
		private static Map<PathType, Float> parseHazards(JsonObject o) {
			if (!o.has("hazards")) {
				return Map.of();
			}
			JsonObject h = GsonHelper.getAsJsonObject(o, "hazards");
			EnumMap<PathType, Float> out = new EnumMap<>(PathType.class);
			for (String key : h.keySet()) {
				if (key.startsWith("__")) {
					continue;
				}
				// Scans instead of calling valueOf, so an unknown or wrongly cased name is dropped
				// instead of throwing.
				for (PathType type : PathType.values()) {
					if (type.name().equals(key)) {
						// Stores the converted malus, not the declared number.
						out.put(type, MoveTuning.hazardMalus(h.get(key).getAsFloat()));
						break;
					}
				}
			}
			return out;
		}
	}

	public record Social(int trackerCapacity, int forgetTicks, float territoryRadius,
						 boolean territorial, int bonds) {

		/**
		 * Tracks 6, forgets after 1200 ticks, has a 32-block territory, is territorial, and has no
		 * bonds.
		 */
		public static final Social DEFAULT = new Social(6, 1200, 32f, true, 0);

		public Social(int trackerCapacity, int forgetTicks, float territoryRadius) {
			// Older three-field profiles count as territorial with no bonds.
			this(trackerCapacity, forgetTicks, territoryRadius, true, 0);
		}

		/** Profiles parsed before the bonds field existed. */
		public Social(int trackerCapacity, int forgetTicks, float territoryRadius,
				boolean territorial) {
			this(trackerCapacity, forgetTicks, territoryRadius, territorial, 0);
		}

		static Social parse(JsonObject o) {
			if (o == null) {
				return DEFAULT;
			}
			return new Social(
					GsonHelper.getAsInt(o, "trackerCapacity", DEFAULT.trackerCapacity),
					GsonHelper.getAsInt(o, "forgetTicks", DEFAULT.forgetTicks),
					GsonHelper.getAsFloat(o, "territoryRadius", DEFAULT.territoryRadius),
					GsonHelper.getAsBoolean(o, "territorial", DEFAULT.territorial),
					GsonHelper.getAsInt(o, "bonds", DEFAULT.bonds));
		}
	}

	/**
	 * Parse one profile object under a placeholder species id.
	 */
	public static SpeciesProfile parse(JsonObject root) {
		// The placeholder id reaches the taming ladder and the habit warning.
		return parse(root, "unnamed_species");
	}

	public static SpeciesProfile parse(JsonObject root, String speciesId) {
		// No namespace is handed to the taming ladder.
		return parse(root, speciesId, null);
	}

	/**
	 * Parse one profile object; {@code namespace} is the profile file's own
	 * namespace, handed to the taming ladder.
	 */
	public static SpeciesProfile parse(JsonObject root, String speciesId,
			@Nullable String namespace) {
		Map<String, float[]> traits = new HashMap<>();
		if (root.has("traits")) {
			JsonObject t = GsonHelper.getAsJsonObject(root, "traits");
			for (String key : t.keySet()) {
				if (key.startsWith("__")) {
					continue;
				}
				JsonArray arr = t.getAsJsonArray(key);
				// Entries not holding exactly two numbers are dropped, so the trait falls back to
				// [0, 1].
				if (arr != null && arr.size() == 2) {
					traits.put(key, new float[]{arr.get(0).getAsFloat(), arr.get(1).getAsFloat()});
				}
			}
		}
		Map<String, Float> weights = new HashMap<>();
		Map<String, Smoothing> smoothing = new HashMap<>();
		// "drives" is read twice: weights and smoothing here, with and without by DriveSet.parse
		// below.
		if (root.has("drives")) {
			JsonObject d = GsonHelper.getAsJsonObject(root, "drives");
			if (d.has("weights")) {
				JsonObject w = GsonHelper.getAsJsonObject(d, "weights");
				for (String key : w.keySet()) {
					if (key.startsWith("__")) {
						continue;
					}
					weights.put(key, w.get(key).getAsFloat());
				}
			}
			if (d.has("smoothing")) {
				JsonObject s = GsonHelper.getAsJsonObject(d, "smoothing");
				for (String key : s.keySet()) {
					if (key.startsWith("__")) {
						continue;
					}
					// Each smoothing entry must be an object; an omitted rate stays NaN to mark it
					// unset.
					JsonObject rates = GsonHelper.getAsJsonObject(s, key);
					smoothing.put(key, new Smoothing(
							GsonHelper.getAsFloat(rates, "rise", Float.NaN),
							GsonHelper.getAsFloat(rates, "decay", Float.NaN)));
				}
			}
		}
		// Every map is copied to an immutable one before the record is built.
		return new SpeciesProfile(
				Senses.parse(root.has("senses") ? GsonHelper.getAsJsonObject(root, "senses") : null),
				Movement.parse(root.has("movement") ? GsonHelper.getAsJsonObject(root, "movement") : null),
				Social.parse(root.has("social") ? GsonHelper.getAsJsonObject(root, "social") : null),
				Map.copyOf(traits), Map.copyOf(weights), Map.copyOf(smoothing),
				parseRelations(root),
				Taming.parse(root, speciesId, namespace),
				parseHabit(root, speciesId),
				Calls.parse(root),
				GsonHelper.getAsBoolean(root, "roosts", false),
				DriveSet.parse(root.has("drives")
						? GsonHelper.getAsJsonObject(root, "drives") : null));
	}

	/**
	 * The declared activity habit ({@code habit.active}); unknown enum -> a
	 * logged fallback, never a killed load.
	 */
	private static DayCycle.Habit parseHabit(JsonObject root, String speciesId) {
		if (!root.has("habit")) {
			return DayCycle.Habit.DEFAULT;
		}
		JsonObject o = GsonHelper.getAsJsonObject(root, "habit");
		// A missing or empty "active" gives the default without a warning.
		String active = GsonHelper.getAsString(o, "active", "");
		if (active.isEmpty()) {
			return DayCycle.Habit.DEFAULT;
		}
		try {
			// Case-insensitive; Locale.ROOT keeps the upper-casing the same under any system
			// locale.
			return DayCycle.Habit.valueOf(active.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			LOGGER.warn("[habit] {}: unreadable active '{}' - using {}",
					speciesId, active, DayCycle.Habit.DEFAULT);
			return DayCycle.Habit.DEFAULT;
		}
	}

	/**
	 * DEFAULT above is built without parsing, so nothing logs before this field is set.
	 */
	private static final Logger LOGGER = LogUtils.getLogger();

	/** Parse the "relations" array; incomplete rules and unknown types are skipped. */
	private static List<RelationRule> parseRelations(JsonObject root) {
		if (!root.has("relations")) {
			return List.of();
		}
		List<RelationRule> out = new ArrayList<>();
		for (JsonElement element : GsonHelper.getAsJsonArray(root, "relations")) {
			// Non-object entries are skipped.
			if (!element.isJsonObject()) {
				continue;
			}
			JsonObject o = element.getAsJsonObject();
			String targets = GsonHelper.getAsString(o, "targets", "");
			String typeName = GsonHelper.getAsString(o, "type", "");
			if (targets.isEmpty() || typeName.isEmpty()) {
				continue; // incomplete rule = no rule
			}
			RelationType type = null;
			// Type names match case-insensitively; an unknown type drops the rule silently.
			for (RelationType candidate : RelationType.values()) {
				if (candidate.name().equalsIgnoreCase(typeName)) {
					type = candidate;
					break;
				}
			}
			if (type != null) {
				// A missing intensity means 1; values clamp into 0..1, e.g. 1.5 becomes 1 and -0.2
				// becomes 0.
				float intensity = GsonHelper.getAsFloat(o, "intensity", 1f);
				out.add(new RelationRule(targets, type,
						Math.max(0f, Math.min(1f, intensity))));
			}
		}
		// Declared order is kept, which relationTo relies on.
		return List.copyOf(out);
	}

	/** This species' relation toward a subject kind (first matching rule; else NONE). */
	public Relation relationTo(Kind kind) {
		// The first match wins, so an earlier rule shadows a later, broader one.
		for (RelationRule rule : relations) {
			if (kind.matches(rule.targets())) {
				return new Relation(rule.type(), rule.intensity());
			}
		}
		return Relation.NONE;
	}

	/** Optional per-drive smoothing override; null when none is declared. */
	@Nullable
	public Smoothing smoothingFor(String driveId) {
		return smoothing.get(driveId);
	}

	/** The species' declared trait band [min, max]; [0, 1] when undeclared. */
	public float[] traitBand(String traitId) {
		return traits.getOrDefault(traitId, new float[]{0f, 1f});
	}

	/** Drive weight multiplier; absent ids weigh 1.0 (catch-all). */
	public float driveWeight(String driveId) {
		return driveWeights.getOrDefault(driveId, 1.0f);
	}
}
