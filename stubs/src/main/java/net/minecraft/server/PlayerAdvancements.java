// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: only what this project calls.
package net.minecraft.server;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

/** The criteria one player has been awarded, as "advancement/criterion" strings. */
public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Set<String> awarded = new LinkedHashSet<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() { return player; }

    /** Awards one criterion; when that completes a known advancement, posts AdvancementEarnEvent. */
    public boolean award(String advancement, String criterion) {
        AdvancementHolder holder = player.server == null ? null : player.server.getAdvancements().get(ResourceLocation.parse(advancement));
        boolean wasDone = holder != null && getOrStartProgress(holder).isDone();
        if (!awarded.add(advancement + "/" + criterion)) return false;
        if (holder != null && !wasDone && getOrStartProgress(holder).isDone()) {
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, holder));
        }
        return true;
    }

    public boolean award(AdvancementHolder holder, String criterion) { return award(holder.id().toString(), criterion); }

    public boolean isAwarded(String advancement, String criterion) { return awarded.contains(advancement + "/" + criterion); }

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) { return new AdvancementProgress(holder, awarded); }

    public Set<String> awarded() { return awarded; }

    /**
     * Vanilla's registerListeners: for every criterion not yet awarded, the trigger named in the data (BuiltInRegistries
     * TRIGGER_TYPES) gets a listener with the conditions decoded by the trigger's codec; unknown triggers or bad
     * conditions skip that criterion. Earlier listeners of this player are dropped first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerListeners(ServerAdvancementManager manager) {
        for (net.minecraft.advancements.CriterionTrigger<?> trigger : net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES) {
            trigger.removePlayerListeners(this);
        }
        for (AdvancementHolder holder : manager.getAllAdvancements()) {
            for (var c : holder.value().criteriaJson().entrySet()) {
                if (isAwarded(holder.id().toString(), c.getKey()) || !c.getValue().has("trigger")) continue;
                ResourceLocation triggerId = ResourceLocation.tryParse(c.getValue().get("trigger").getAsString());
                if (triggerId == null || !net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES.containsKey(triggerId)) continue;
                net.minecraft.advancements.CriterionTrigger trigger = net.minecraft.core.registries.BuiltInRegistries.TRIGGER_TYPES.get(triggerId);
                com.google.gson.JsonElement conditions = c.getValue().has("conditions") ? c.getValue().get("conditions") : new com.google.gson.JsonObject();
                var parsed = trigger.codec().parse(com.mojang.serialization.JsonOps.INSTANCE, conditions).result();
                if (parsed.isEmpty()) continue;
                trigger.addPlayerListener(this, new net.minecraft.advancements.CriterionTrigger.Listener(
                        (net.minecraft.advancements.CriterionTriggerInstance) parsed.get(), holder.id().toString(), c.getKey()));
            }
        }
    }
}
