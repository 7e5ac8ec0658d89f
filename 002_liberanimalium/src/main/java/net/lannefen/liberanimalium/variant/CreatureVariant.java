package net.lannefen.liberanimalium.variant;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.genetics.GeneticsPreset;
import net.lannefen.liberanimalium.platform.registry.Regs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * A data-driven variant of a registered entity type: a skin, a starting
 * genetics preset and optional profile and gameplay overrides.
 *
 * <pre>{@code
 * { "entity": "liberanimalium:giraffe",
 *   "name": "giraffe/excellence",
 *   "skin": "variants/giraffe/excellence",
 *   "genetics": {"giraffensis.lower_legs.length": 0.85},
 *   "profile": {"habit": {}} }
 * }</pre>
 *
 * Every key but {@code entity} is optional; keys starting with {@code __} are
 * ignored. An {@code entity} without a namespace takes the variant's own.
 *
 * @param profile the parsed {@code profile} block, or {@code null}
 * @param missing the profile blocks an authored {@code profile} left out
 * @param identity the raw {@code identity} block, or {@code null}
 * @param body the raw {@code body} block, or {@code null}
 */
public record CreatureVariant(ResourceLocation id, EntityType<?> type, String name, String skin,
									   GeneticsPreset genetics, @Nullable SpeciesProfile profile, List<String> missing,
									   @Nullable JsonObject identity, @Nullable JsonObject body) {

	/** Whether the variant ships a gameplay override (identity/body). */
	public boolean overridesGameplay() {
		return identity != null || body != null;
	}

	/** The eight profile blocks, in their authored order. */
	public static final List<String> PROFILE_BLOCKS = List.of("habit", "senses", "movement",
			"social", "traits", "drives", "relations", "taming");

	private static final Set<String> KEYS = Set.of(
			"entity", "name", "skin", "genetics", "profile", "identity", "body");

	/** @throws IllegalArgumentException on an unknown key, a missing {@code entity} or an unknown entity type */
	public static CreatureVariant parse(ResourceLocation id, JsonObject json) {
		// Keys starting with "__" pass as comments; any other key outside KEYS fails the whole
		// file, so a misspelt key is never silently dropped.
		for (String key : json.keySet()) {
			if (key.startsWith("__") || KEYS.contains(key)) continue;
			throw new IllegalArgumentException("unknown key '" + key + "' (known: " + KEYS + ")");
		}
		if (!json.has("entity")) throw new IllegalArgumentException("no \"entity\"");
		String entity = json.get("entity").getAsString();
		// An entity without a colon takes the variant's namespace: id
		// "liberanimalium:giraffe/excellence" with entity "giraffe" gives
		// "liberanimalium:giraffe". tryParse yields null on an invalid id, which the next check
		// rejects.
		ResourceLocation typeId = ResourceLocation.tryParse(
				entity.contains(":") ? entity : id.getNamespace() + ":" + entity);
		if (typeId == null || !Regs.hasEntityType(typeId)) {
			throw new IllegalArgumentException("no entity type " + entity);
		}

		// An absent genetics block means GeneticsPreset.NONE, not null.
		GeneticsPreset genetics = json.has("genetics")
				? GeneticsPreset.parse(json.getAsJsonObject("genetics"))
				: GeneticsPreset.NONE;

		SpeciesProfile profile = null;
		// Stays empty when there is no profile block at all; it only lists blocks left out of an
		// authored profile.
		List<String> missing = new ArrayList<>();
		if (json.has("profile")) {
			JsonObject block = json.getAsJsonObject("profile");
			for (String trait : PROFILE_BLOCKS) {
				if (!block.has(trait)) missing.add(trait);
			}
			profile = SpeciesProfile.parse(block, id.toString(), id.getNamespace());
		}

		// A missing name or skin becomes an empty string. Identity and body are deep-copied so the
		// record never shares its JSON tree with the caller.
		return new CreatureVariant(id, Regs.entityType(typeId),
				json.has("name") ? json.get("name").getAsString() : "",
				json.has("skin") ? json.get("skin").getAsString() : "",
				genetics, profile, List.copyOf(missing),
				json.has("identity") ? json.getAsJsonObject("identity").deepCopy() : null,
				json.has("body") ? json.getAsJsonObject("body").deepCopy() : null);
	}
}
