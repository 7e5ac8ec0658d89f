package net.lannefen.liberanimalium.fauna.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.platform.Logs;
import net.minecraft.util.GsonHelper;

import org.slf4j.Logger;

/**
 * The taming stages of one species - the acts it accepts, in order. Stages are checks from the
 * registry ({@link Checks}). A species without a {@code taming.stages} block gets the default ladder.
 *
 * What an act pays and how long a rodeo runs are not in here: both come from temperament.
 */
public final class Ladder {

    private static final Logger LOGGER = Logs.get();

    /** Default hold time, in ticks. */
    public static final int DEFAULT_HOLD_TICKS = 60;

    /** One act in the ladder. */
    public record StageDef(Check check, @Nullable String item, int holdTicks, boolean crouched) {

        public static StageDef of(final Check check) {
            // Takes the check's own hold time, with no item and no crouch.
            return new StageDef(check, null, check.defaultHoldTicks(), false);
        }
    }

    /**
     * Meal, touch, mount.
     */
    public static Ladder defaultLadder() {
        return new Ladder(List.of(
                StageDef.of(Checks.MEAL), StageDef.of(Checks.TOUCH), StageDef.of(Checks.MOUNT)));
    }

    private final List<StageDef> stages;

    private Ladder(final List<StageDef> stages) {
        // List.copyOf keeps the ladder safe from later changes to the caller's list and throws on
        // null elements.
        this.stages = List.copyOf(stages);
    }

    /**
     * An empty list gives the default ladder.
     */
    public static Ladder of(final List<StageDef> stages) {
        // Unlike parse, this does not reject a check listed twice.
        return stages.isEmpty() ? defaultLadder() : new Ladder(stages);
    }

    public List<StageDef> stages() {
        return stages;
    }

    /** Whether any stage uses {@code check}. */
    public boolean recognises(final Check check) {
        return stageOf(check) != null;
    }

    /** Whether any stage's check engages this way. */
    public boolean recognises(final Check.Engagement engagement) {
        return stageOf(engagement) != null;
    }

    /** The first stage using {@code check}, or null. */
    @Nullable
    public StageDef stageOf(final Check check) {
        for (final StageDef def : stages) {
            // Checks are compared by reference, so this relies on the registry handing out one
            // instance per check.
            if (def.check() == check) {
                return def;
            }
        }
        return null;
    }

    /** The first stage whose check engages this way, or null. */
    @Nullable
    public StageDef stageOf(final Check.Engagement engagement) {
        for (final StageDef def : stages) {
            if (def.check().engages() == engagement) {
                return def;
            }
        }
        return null;
    }

    /**
     * The first feeding check fed by this delivery, or null.
     */
    @Nullable
    public Check fedBy(final Delivery by) {
        for (final StageDef def : stages) {
            // Only FEEDING checks count, and the earliest in stage order wins.
            if (def.check().engages() == Check.Engagement.FEEDING && def.check().fedBy().contains(by)) {
                return def.check();
            }
        }
        return null;
    }

    /**
     * Parse the {@code taming} block of a species profile. A missing or empty stages list, an
     * unreadable stage, an unknown check or a check listed twice gives the default ladder.
     */
    public static Ladder parse(@Nullable final JsonObject block, final String speciesId) {
        return parse(block, speciesId, null);
    }

    public static Ladder parse(@Nullable final JsonObject block, final String speciesId, @Nullable final String speciesNs) {
        // A "stages" value that is not an array throws from GsonHelper below, because only
        // per-stage errors are caught.
        if (block == null || !block.has("stages")) {
            return defaultLadder();
        }
        final List<StageDef> stages = new ArrayList<>();
        final JsonArray stageArray = GsonHelper.getAsJsonArray(block, "stages");
        for (final var element : stageArray) {
            final StageDef def = parseStage(element, speciesId, speciesNs);
            if (def == null) {
                // One bad stage throws away the whole list, not just that stage.
                return defaultLadder();
            }
            stages.add(def);
        }
        if (stages.isEmpty()) {
            return defaultLadder();
        }
        // A check listed more than once falls back to the default ladder.
        for (final Check check : stages.stream().map(StageDef::check).distinct().toList()) {
            if (stages.stream().filter(stage -> stage.check() == check).count() > 1) {
                LOGGER.warn("[taming] {}: act {} listed more than once - using the default acts", speciesId, check);
                return defaultLadder();
            }
        }
        return new Ladder(stages);
    }

    // 'count' and 'bucks' are no longer read; a stage that still carries them gets a warning.
    @Nullable
    private static StageDef parseStage(final com.google.gson.JsonElement element, final String speciesId, @Nullable final String speciesNs) {
        try {
            final JsonObject json = element.getAsJsonObject();
            final String idText = GsonHelper.getAsString(json, "check");
            // The two-argument parse passes a null namespace here.
            final Check check = Checks.resolve(idText, speciesNs).orElse(null);
            if (check == null) {
                LOGGER.warn("[taming] {}: act '{}' is not a registered check (known: {}) - using the default acts",
                        speciesId, idText, Checks.all());
                return null;
            }
            final String item = json.has("item") ? GsonHelper.getAsString(json, "item") : null;
            // A negative hold_ticks becomes 0; a missing one takes the check's default.
            final int holdTicks = Math.max(0, GsonHelper.getAsInt(json, "hold_ticks", check.defaultHoldTicks()));
            final boolean crouched = GsonHelper.getAsBoolean(json, "crouched", false);
            // Each stale key logs its own warning, but the stage is still accepted.
            for (final var dropped : new String[]{ "count", "bucks" })
                if (json.has(dropped)) {
                    LOGGER.warn("[taming] {}: '{}' on {} is ignored - how much an act pays and how long the rodeo runs "
                            + "come from temperament", speciesId, dropped, check);
                }
            return new StageDef(check, item, holdTicks, crouched);
        } catch (final RuntimeException miss) {
            LOGGER.warn("[taming] {}: unreadable act {} - using the default acts", speciesId, element);
            return null;
        }
    }
}
