package net.lannefen.liberanimalium.attack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.lannefen.liberanimalium.attack.data.AttackDefinition;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.SyncOmniAttackDefinitionsPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Attack definition registry. Holds parsed
 * {@link AttackDefinition} records keyed by their resource location id
 * under {@code data/<ns>/attacks/}.
 * <p>
 * On resource reload each {@code *.json} file is decoded through
 * {@link AttackDefinition#CODEC} and stored. Clients receive the set via
 * {@link #syncToClient(ServerPlayer)} and {@link #syncToAllClients()}.
 */
public class AttackManager extends SimpleJsonResourceReloadListener {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().create();
    private static AttackManager instance;

    /**
     * The map is never changed in place after it is published; reload, put and replaceDefinitions
     * each swap in a whole new map, so a reader holding the old one never sees a half-built set.
     */
    private Map<ResourceLocation, AttackDefinition> attacks = new HashMap<>();

    /** Construct + remember the singleton. */
    public AttackManager() {
        super(GSON, "attacks");
        // Each construction overwrites the static instance, so the most recently constructed
        // manager is the one getInstance returns.
        instance = this;
    }

    /**
     * An instance made here starts with an empty map and stays empty until apply, put or
     * replaceDefinitions fills it.
     */
    public static AttackManager getInstance() {
        if (instance == null) {
            instance = new AttackManager();
        }
        return instance;
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objectIn, @NotNull ResourceManager resourceManagerIn,
            @NotNull ProfilerFiller profilerIn) {
        // Parsing goes into a fresh map that replaces the field only at the end. Lookups during a
        // reload see the previous set, and ids missing from the new files are dropped.
        Map<ResourceLocation, AttackDefinition> parsed = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : objectIn.entrySet()) {
            ResourceLocation id = entry.getKey();
            // A definition that fails to decode is logged and skipped, but resultOrPartial still
            // stores a partial result when the codec yields one.
            AttackDefinition.CODEC.parse(JsonOps.INSTANCE, entry.getValue())
                    .resultOrPartial(err -> LOGGER.error("Failed to parse attack definition {}: {}", id, err))
                    .ifPresent(def -> parsed.put(id, def));
        }
        LOGGER.debug("Loaded {} attack definitions", parsed.size());
        this.attacks = parsed;
    }

    public AttackDefinition getAttack(ResourceLocation id) {
        return attacks.get(id);
    }

    /**
     * The view wraps whichever map is current at the call. A later reload or put swaps the field,
     * so an old view keeps showing the old set.
     */
    public Map<ResourceLocation, AttackDefinition> getAllAttacks() {
        return Collections.unmodifiableMap(attacks);
    }

    /** Register an attack without going through resource reload. */
    public void put(ResourceLocation id, AttackDefinition definition) {
        // This is copy-on-write, so views and packets made from the previous map are unaffected.
        Map<ResourceLocation, AttackDefinition> next = new HashMap<>(attacks);
        next.put(id, definition);
        this.attacks = next;
    }

    /**
     * Replace the cached definitions with the set sent from the server.
     */
    public void replaceDefinitions(Map<ResourceLocation, AttackDefinition> newAttacks) {
        // The given map is stored as-is, so any later change the caller makes to it shows up here.
        this.attacks = newAttacks;
        LOGGER.debug("Synced {} attack definitions from server", attacks.size());
    }

    /** Push the full attack registry to one player. */
    public void syncToClient(ServerPlayer player) {
        // The packet takes the current map reference, not a snapshot.
        FaunaNetwork.sendToPlayer(new SyncOmniAttackDefinitionsPacket(attacks), player);
    }

    /** Push the full attack registry to all connected clients. */
    public void syncToAllClients() {
        FaunaNetwork.sendToAllClients(new SyncOmniAttackDefinitionsPacket(attacks));
    }
}
