package net.lannefen.liberanimalium.fauna.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;

/**
 * A kind's taming ladder: the acts its handler asks for, front to back, each carrying how long it is
 * held, what it wants in hand, and whether it is performed crouched - read from the species'
 * {@code taming} datafile section. A kind with no {@code taming} section keeps the stock ladder -
 * {@link Checks#MEAL} then {@link Checks#TOUCH} then {@link Checks#MOUNT}, each on its
 * {@link Check#defaultHoldTicks()}.
 */
public final class Ladder {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The default hold of an act, in ticks: three seconds. */
    public static final int DEFAULT_HOLD_TICKS = 60;

    /**
     * One act of the ladder: which act, the item it wants in hand (or {@code null}), how long it is
     * held, and whether it is performed crouched.
     */
    public record StageDef(Check check, @Nullable String item, int holdTicks, boolean crouched) {
        /** A stage with no item, the act's own hold, upright. */
        public static StageDef of(Check check) {
            // The hold comes from the act's own defaultHoldTicks(), not from DEFAULT_HOLD_TICKS.
            return new StageDef(check, null, check.defaultHoldTicks(), false);
        }
    }

    /** The stock three acts: meal, then touch, then mount. */
    public static Ladder defaultLadder() {
        return new Ladder(List.of(StageDef.of(Checks.MEAL), StageDef.of(Checks.TOUCH), StageDef.of(Checks.MOUNT)));
    }

    private final List<StageDef> stages;

    private Ladder(List<StageDef> stages) {
        // List.copyOf gives an unmodifiable copy and rejects null stages, so stages() can hand out
        // the field as it is and callers cannot change the ladder.
        this.stages = List.copyOf(stages);
    }

    /** A ladder of these stages (an empty list gives the stock ladder). */
    public static Ladder of(List<StageDef> stages) {
        // An empty list becomes the stock ladder, so a Ladder built here always has at least one
        // stage.
        return stages.isEmpty() ? defaultLadder() : new Ladder(stages);
    }

    /** The acts in the order the beast asks for them. */
    public List<StageDef> stages() { return stages; }

    /** True when {@code check} is one of this kind's acts. */
    public boolean recognises(Check check) {
        return stageOf(check) != null;
    }

    /** True when some act of this kind {@linkplain Check#engages engages} as {@code engagement}. */
    public boolean recognises(Check.Engagement engagement) {
        return stageOf(engagement) != null;
    }

    /** The stage for {@code check} - or {@code null} when the ladder does not run it. */
    @Nullable
    public StageDef stageOf(Check check) {
        // Acts are matched by reference (==), so an equal but distinct Check instance is not
        // found.
        for (StageDef stage : stages) if (stage.check() == check) return stage;
        return null;
    }

    /** The first stage whose act engages as {@code engagement} - or {@code null}. */
    @Nullable
    public StageDef stageOf(Check.Engagement engagement) {
        // Only the first stage in ladder order is returned; a later stage that engages the same
        // way is never reached here.
        for (StageDef stage : stages) if (stage.check().engages() == engagement) return stage;
        return null;
    }

    /**
     * This kind's feeding act that {@code delivery} feeds; {@code null} when no feeding act on the
     * ladder takes {@code delivery}.
     */
    @Nullable
    public Check fedBy(Delivery delivery) {
        for (StageDef stage : stages) {
            Check check = stage.check();
            // Returns the first feeding act in ladder order that takes the delivery, even if a
            // later one also takes it.
            if (check.engages() == Check.Engagement.FEEDING && check.fedBy().contains(delivery)) return check;
        }
        return null;
    }

    /**
     * Parse a kind's {@code taming} datafile section into its ladder. An absent section, or one without
     * {@code stages}, is the stock ladder. A present section that is wrong - an unreadable or unknown act,
     * an act listed twice, or an empty {@code stages} - falls back whole to the stock ladder.
     */
    public static Ladder parse(@Nullable JsonObject taming, String speciesId) {
        return parse(taming, speciesId, null);
    }

    /** As {@link #parse(JsonObject, String)}, resolving act ids against {@code namespace} (may be {@code null}). */
    public static Ladder parse(@Nullable JsonObject taming, String speciesId, @Nullable String namespace) {
        // A section that has other keys but no "stages" also gets the stock ladder.
        if (taming == null || !taming.has("stages")) return defaultLadder();
        List<StageDef> stages = new ArrayList<>();
        JsonArray array = GsonHelper.getAsJsonArray(taming, "stages");
        for (JsonElement element : array) {
            StageDef stage = parseStage(element, speciesId, namespace);
            // One bad stage rejects the whole ladder rather than being skipped; parseStage has
            // already logged why.
            if (stage == null) return defaultLadder();
            stages.add(stage);
        }
        // An explicit "stages": [] gives the stock ladder, without a warning.
        if (stages.isEmpty()) return defaultLadder();
        // Any act listed twice rejects the ladder, even when the two entries differ in item, hold
        // or crouch.
        for (Check check : stages.stream().map(StageDef::check).distinct().toList()) {
            if (stages.stream().filter(s -> s.check() == check).count() > 1) {
                LOGGER.warn("[taming] {}: act {} listed more than once - using the default acts", speciesId, check);
                return defaultLadder();
            }
        }
        return new Ladder(stages);
    }

    /** One stage of the ladder, or {@code null} to reject the whole ladder (already logged). */
    @Nullable
    private static StageDef parseStage(JsonElement element, String speciesId, @Nullable String namespace) {
        try {
            // A stage that is not a JSON object throws here and is handled by the catch below.
            JsonObject obj = element.getAsJsonObject();
            String word = GsonHelper.getAsString(obj, "check");
            Check check = Checks.resolve(word, namespace).orElse(null);
            if (check == null) {
                LOGGER.warn("[taming] {}: act '{}' is not a registered check (known: {}) - using the default acts",
                        speciesId, word, Checks.all());
                return null;
            }
            String item = obj.has("item") ? GsonHelper.getAsString(obj, "item") : null;
            // A missing hold_ticks takes the act's own default, and a negative one is raised to 0:
            // -20 gives 0.
            int holdTicks = Math.max(0, GsonHelper.getAsInt(obj, "hold_ticks", check.defaultHoldTicks()));
            boolean crouched = GsonHelper.getAsBoolean(obj, "crouched", false);
            // Keys that are no longer read here are warned about rather than silently ignored.
            for (String gone : new String[] {"count", "bucks"}) if (obj.has(gone))
                LOGGER.warn("[taming] {}: '{}' on {} is ignored - how much an act pays and how long the rodeo runs come from temperament", speciesId, gone, check);
            return new StageDef(check, item, holdTicks, crouched);
        } catch (RuntimeException e) {
            LOGGER.warn("[taming] {}: unreadable act {} - using the default acts", speciesId, element);
            return null;
        }
    }
}
