package net.lannefen.liberanimalium.chassis.component.ranged.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition;
import net.lannefen.liberanimalium.compat.Effects;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Data-driven registry of body-attack definitions ({@code *.json} found
 * under {@code data/<namespace>/fauna/melee/}). Only files whose
 * {@code type} is {@code melee} are parsed; definitions are looked up by
 * file id.
 */
public class FaunaAttackManager extends SimpleJsonResourceReloadListener {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * This Gson instance is used only by the superclass to read the files.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	private static FaunaAttackManager instance;

	/**
	 * Replaced as a whole on each reload or sync and never changed in place, so a reader always
	 * sees one complete set of definitions.
	 */
	private Map<ResourceLocation, MeleeAttackDefinition> meleeAttacks = new HashMap<>();

	/** Raw JSON text of each loaded melee attack file, keyed by file id. */
	public static final Map<String, String> RAW_JSON = new HashMap<>();

	public FaunaAttackManager() {
		super(GSON, "fauna/melee");
		// Each new instance replaces the shared one, so the most recently constructed manager is
		// the one getInstance returns.
		instance = this;
	}

	public static FaunaAttackManager getInstance() {
		if (instance == null)
			instance = new FaunaAttackManager();
		return instance;
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> objectIn, @NotNull ResourceManager resourceManagerIn,
			@NotNull ProfilerFiller profilerIn) {
		Map<ResourceLocation, MeleeAttackDefinition> parsedMelee = new HashMap<>();
		// Cleared first so that it holds only files from this reload, even when every file fails.
		RAW_JSON.clear();

		for (var entry : objectIn.entrySet()) {
			ResourceLocation fileId = entry.getKey();
			try {
				// A file with no type field, or a file that is not a JSON object, counts as
				// "ranged" and is skipped.
				String type = entry.getValue().isJsonObject()
						? GsonHelper.getAsString(entry.getValue().getAsJsonObject(), "type", "ranged")
						: "ranged";
				if (!"melee".equalsIgnoreCase(type))
					continue;

				// resultOrPartial logs the error but still keeps a partial result if the codec
				// produces one.
				MeleeAttackDefinition.CODEC.parse(JsonOps.INSTANCE, entry.getValue())
						.resultOrPartial(s -> LOGGER.error("Failed to parse melee attack definition {}: {}", fileId, s))
						.ifPresent(def -> parsedMelee.put(fileId, def));
			} catch (Exception e) {
				// A single bad file is logged and skipped; the rest of the reload still goes
				// ahead.
				LOGGER.error("Parsing error loading melee attack definition {}", fileId, e);
			}
		}

		LOGGER.debug("Loaded {} melee body attack definitions", parsedMelee.size());
		// An on_hit effect is a string id that the codec does not check;
		// report unknown ids at load time.
		parsedMelee.forEach((id, def) -> def.onHit().ifPresent(onHit -> {
			// This call is used only as a lookup, and its result is discarded.
			if (Effects.instance(onHit.effect(), 1, 0).isEmpty())
				LOGGER.error("Melee attack {} names on_hit effect {}, and no effect has that id",
						id, onHit.effect());
		}));
		meleeAttacks = Collections.unmodifiableMap(parsedMelee);
		// Note the longest strike: its windup plus its active ticks.
		PairSession.noteLongestStrike(
				parsedMelee.values().stream()
						.mapToInt(def -> def.windupTicks() + def.activeTicks()).max().orElse(0));

		// Keep the raw file text of every definition that parsed.
		for (var kept : parsedMelee.entrySet()) {
			// Only files that parsed get an entry. The stored text is the JSON re-serialised by
			// Gson, not the file's exact bytes.
			JsonElement source = objectIn.get(kept.getKey());
			if (source != null)
				RAW_JSON.put(kept.getKey().toString(), source.toString());
		}
	}

	/** Replaces the definitions with ones synced from the server. */
	public void acceptSynced(Map<ResourceLocation, MeleeAttackDefinition> synced) {
		// The map is copied so that later changes to the caller's map have no effect. RAW_JSON is
		// left untouched.
		meleeAttacks = Collections.unmodifiableMap(new HashMap<>(synced));
	}

	public MeleeAttackDefinition getMeleeAttack(ResourceLocation id) {
		// Returns null both for a null id and for an unknown id.
		return id != null ? meleeAttacks.get(id) : null;
	}
}
