package net.lannefen.liberanimalium.fauna.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.lannefen.liberanimalium.body.SpeciesAssets;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * The fauna/species/&lt;id&gt;.json loader: the immutable
 * {@code species-id -> SpeciesProfile} table rebuilt on each datapack reload.
 * A malformed file logs and is skipped - that species just keeps its defaults.
 */
public final class SpeciesProfiles extends SimpleJsonResourceReloadListener {

	private static final Logger LOGGER = LogUtils.getLogger();
	private static final Gson GSON = new GsonBuilder().create();

	/**
	 * Replaced whole on each reload and never mutated, so readers see either the old table or the
	 * new one.
	 */
	private static volatile Map<String, SpeciesProfile> profiles = Map.of();

	/** The raw profile JSON text of each successfully parsed file, by file location. */
	private static volatile Map<ResourceLocation, String> rawJson = Map.of();

	public SpeciesProfiles() {
		super(GSON, "fauna/species");
	}

	/** The profile, or {@link SpeciesProfile#DEFAULT} for unknown/unloaded ids. */
	public static SpeciesProfile get(String speciesId) {
		return profiles.getOrDefault(speciesId, SpeciesProfile.DEFAULT);
	}

	/** How many profiles loaded (status/diagnostics). */
	public static int size() {
		return profiles.size();
	}

	/** The loaded species ids. */
	public static Set<String> ids() {
		// A snapshot; later reloads do not change it.
		return Set.copyOf(profiles.keySet());
	}

	/** Largest declared sightRadius over all loaded species, never below the
	 *  builtin default. */
	public static float maxSightRadius() {
		// Starts from the builtin 24, so species declaring less never lower the result.
		float max = SpeciesProfile.DEFAULT.senses().sightRadius();
		for (SpeciesProfile profile : profiles.values()) {
			max = Math.max(max, profile.senses().sightRadius());
		}
		return max;
	}

	/** The raw profile text by file location (empty before the first load). */
	public static Map<ResourceLocation, String> rawJson() {
		return rawJson;
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> objects,
						 ResourceManager manager, ProfilerFiller profiler) {
		install(objects);
	}

	/** Build + publish the table; per-file failures are logged and skipped. */
	public static void install(Map<ResourceLocation, JsonElement> objects) {
		// Built in locals and published at the end, so readers never see a half-filled table.
		Map<String, SpeciesProfile> next = new HashMap<>();
		Map<ResourceLocation, String> raw = new HashMap<>();
		for (Map.Entry<String, Map.Entry<ResourceLocation, JsonElement>> entry
				: SpeciesAssets.byId(objects,
						"[FAUNA] species file", LOGGER).entrySet()) {
			String id = entry.getKey();
			if (id.startsWith("_")) {
				continue; // underscore-prefixed files are not profiles
			}
			ResourceLocation location = entry.getValue().getKey();
			try {
				JsonObject root = GsonHelper.convertToJsonObject(entry.getValue().getValue(),
						"fauna species");
				next.put(id, SpeciesProfile.parse(root, id, location.getNamespace()));
				// Recorded only after parsing succeeds; the text is Gson's re-serialisation of the
				// object, not the file bytes.
				raw.put(location, root.toString());
			} catch (JsonParseException | IllegalArgumentException e) {
				LOGGER.error("[FAUNA] species '{}' failed to load, using defaults: {}", id, e.getMessage());
			}
		}
		profiles = Map.copyOf(next);
		rawJson = Map.copyOf(raw);
		// Counts only parsed profiles, after skips and failures.
		LOGGER.debug("[FAUNA] loaded {} species profiles", next.size());
	}
}
