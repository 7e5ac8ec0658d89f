package net.lannefen.liberanimalium.variant;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.gameplay.VariantGameplay;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The variant registry, loaded from {@code data/<ns>/fauna/variants/**}.json.
 *
 * <p>A bad file is left out with a warning rather than failing the load. The raw
 * texts of the loaded files are kept as well.
 */
public class CreatureVariants extends SimpleJsonResourceReloadListener {

	private static final Logger LOGGER = LoggerFactory.getLogger("Variants");
	private static final Gson GSON = new GsonBuilder().create();

	/**
	 * Each reload swaps in a whole new immutable map, so readers see either the old set or the new
	 * one.
	 */
	private static volatile Map<ResourceLocation, CreatureVariant> byId = Map.of();
	private static volatile Map<ResourceLocation, String> rawJson = Map.of();

	public CreatureVariants() {
		super(GSON, "fauna/variants");
	}

	/** @return the variant with this id, or {@code null} when none loaded. */
	@Nullable
	public static CreatureVariant get(ResourceLocation id) {
		return byId.get(id);
	}

	/** Every loaded variant. */
	public static Collection<CreatureVariant> all() {
		// A view of an immutable map, so callers cannot change it.
		return byId.values();
	}

	/** Install a variant set directly and invalidate the cached variant gameplay. */
	public static void installAll(Collection<CreatureVariant> variants) {
		Map<ResourceLocation, CreatureVariant> loaded = new LinkedHashMap<>();
		// With duplicate ids, the later variant replaces the earlier one.
		for (CreatureVariant variant : variants) loaded.put(variant.id(), variant);
		byId = Map.copyOf(loaded);
		// Runs after byId holds the new set.
		VariantGameplay.invalidate();
	}

	/** The raw JSON texts of the loaded variant files. */
	public static Map<ResourceLocation, String> rawJson() {
		return rawJson;
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
						 ProfilerFiller profiler) {
		install(files);
	}

	public static void install(Map<ResourceLocation, JsonElement> files) {
		Map<ResourceLocation, CreatureVariant> loaded = new LinkedHashMap<>();
		Map<ResourceLocation, String> raw = new LinkedHashMap<>();
		// Sorting by id makes the parse order and the warning order the same on every reload.
		for (Map.Entry<ResourceLocation, JsonElement> file : new TreeMap<>(files).entrySet()) {
			// files or folders starting with _ are not variants
			String path = file.getKey().getPath();
			// Skips any segment starting with "_", e.g. "_base" or "giraffe/_shared/legs".
			if (path.startsWith("_") || path.contains("/_")) continue;
			try {
				CreatureVariant variant =
						CreatureVariant.parse(file.getKey(), file.getValue().getAsJsonObject());
				if (!variant.missing().isEmpty()) {
					LOGGER.warn("[Variants] {}: its profile leaves out {}; the defaults fill them",
							file.getKey(), variant.missing());
				}
				loaded.put(variant.id(), variant);
				// Raw text is kept only for files that parsed.
				raw.put(file.getKey(), file.getValue().toString());
			} catch (RuntimeException bad) {
				LOGGER.warn("[Variants] {}: left out: {}", file.getKey(), bad.getMessage());
			}
		}
		installAll(loaded.values());
		rawJson = Map.copyOf(raw);
		LOGGER.debug("[Variants] loaded {} variant(s)", loaded.size());
	}
}
