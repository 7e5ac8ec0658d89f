/*
 * Loads the JSON files under fauna/melee through the reload-listener base class and keeps only
 * those whose "type" field is "melee", decoded with MeleeAttackDefinition.CODEC. Each apply call
 * builds a fresh map, publishes it as an unmodifiable map that getMeleeAttack reads, reports the
 * longest windup-plus-active span to PairSession, and refills RAW_JSON with the source text of
 * every kept definition. acceptSynced replaces only the map. Every constructor call overwrites the
 * static instance, so getInstance returns the most recently built manager, or builds one if none
 * exists yet.
 */
package net.lannefen.liberanimalium.chassis.component.ranged.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.chassis.component.melee.data.MeleeAttackDefinition;
import net.lannefen.liberanimalium.compat.Effects;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Loads melee body-attack definitions from {@code fauna/melee/*.json}. Only entries whose
 * {@code type} is {@code melee} are parsed; anything else is skipped.
 */
public class FaunaAttackManager extends SimpleJsonResourceReloadListener {

    private static final Logger LOGGER = Logs.get();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /**
     * Written by every constructor call, not only by getInstance, so a manager registered
     * elsewhere becomes the shared one.
     */
    private static FaunaAttackManager instance;

    /**
     * Reassigned as a whole rather than mutated, so a reader sees either the old complete set or
     * the new one.
     */
    private Map<ResourceLocation, MeleeAttackDefinition> meleeAttacks = new HashMap<>();

    /**
     * Raw JSON text of the attacks that loaded, keyed by the attack id's string form.
     */
    public static final Map<String, String> RAW_JSON = new HashMap<>();

    public FaunaAttackManager() {
        super(GSON, "fauna/melee");
        instance = this;
    }

    public static FaunaAttackManager getInstance() {
        if (instance == null) {
            instance = new FaunaAttackManager();
        }
        return instance;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objectIn, @NotNull ResourceManager resourceManagerIn,
            @NotNull ProfilerFiller profilerIn) {
        Map<ResourceLocation, MeleeAttackDefinition> parsedMelee = new HashMap<>();
        // Cleared before parsing starts and refilled only after all files are parsed, so ids from
        // an earlier reload that no longer load do not linger.
        RAW_JSON.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : objectIn.entrySet()) {
            ResourceLocation fileId = entry.getKey();
            try {
                // A non-object element or a missing "type" counts as "ranged" and is skipped;
                // {"type":"MELEE"} is kept because the match ignores case.
                String type = entry.getValue().isJsonObject()
                        ? GsonHelper.getAsString(entry.getValue().getAsJsonObject(), "type", "ranged") : "ranged";
                if ("melee".equalsIgnoreCase(type)) {
                    // resultOrPartial logs the error text and still yields a partial result when
                    // the codec returns one, so a partially decoded definition can be stored.
                    MeleeAttackDefinition.CODEC.parse(JsonOps.INSTANCE, entry.getValue())
                            .resultOrPartial(s -> LOGGER.error("Failed to parse melee attack definition {}: {}", fileId, s))
                            .ifPresent(def -> parsedMelee.put(fileId, def));
                }
            } catch (Exception e) {
                // The catch is per file, so one broken file does not stop the rest from loading.
                LOGGER.error("Parsing error loading melee attack definition {}", fileId, e);
            }
        }

        LOGGER.debug("Loaded {} melee body attack definitions", parsedMelee.size());
        // An on-hit effect name that resolves to no effect is reported at load time.
        parsedMelee.forEach((id, def) -> def.onHit().ifPresent(onHit -> {
            // An empty lookup result is only logged; the definition stays loaded.
            if (Effects.instance(onHit.effect(), 1, 0).isEmpty()) {
                LOGGER.error("Melee attack {} names on_hit effect {}, and no effect has that id",
                        id, onHit.effect());
            }
        }));
        meleeAttacks = Collections.unmodifiableMap(parsedMelee);
        // For example, definitions with 8+4 and 10+5 ticks report 15; with no definitions loaded,
        // 0 is reported.
        PairSession.noteLongestStrike(parsedMelee.values().stream()
                .mapToInt(def -> def.windupTicks() + def.activeTicks()).max().orElse(0));

        for (Map.Entry<ResourceLocation, MeleeAttackDefinition> kept : parsedMelee.entrySet()) {
            // Only ids that parsed get raw text, so skipped or failed files never appear in
            // RAW_JSON.
            JsonElement source = objectIn.get(kept.getKey());
            if (source != null) {
                RAW_JSON.put(kept.getKey().toString(), source.toString());
            }
        }
    }

    /**
     * Replaces the loaded melee definitions with a synced set. Only {@link #getMeleeAttack}
     * sees the result; {@link #RAW_JSON} is left as it was.
     */
    public void acceptSynced(Map<ResourceLocation, MeleeAttackDefinition> synced) {
        // Copying into a new map means later changes to the caller's map are not seen here.
        meleeAttacks = Collections.unmodifiableMap(new HashMap<>(synced));
    }

    public MeleeAttackDefinition getMeleeAttack(ResourceLocation id) {
        // A null id gives null, just as an unknown id does.
        return id != null ? meleeAttacks.get(id) : null;
    }
}
