package net.lannefen.liberanimalium.fauna.reservoir;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.minecraft.nbt.CompoundTag;

/**
 * The slow needs of an animal, each a level between 0 and 1: hunger is read from the handle,
 * fatigue and company are advanced one step per refresh. Only fatigue is saved.
 */
public final class Reservoirs {

    /**
     * These are the only names level(String) recognises; the match is exact and case-sensitive.
     */
    public static final String HUNGER = "hunger";
    public static final String FATIGUE = "fatigue";
    public static final String COMPANY = "company";

    /**
     * Hunger is overwritten from the handle on every refresh, so it keeps no state of its own
     * between refreshes.
     */
    private float hunger;
    private float fatigue;
    /**
     * Company is never saved or loaded, so a new instance starts alone at 0.
     */
    private float company;

    /** NBT key under which fatigue is saved. */
    private static final String FATIGUE_KEY = "Sleep";

    /**
     * Advances the needs by one refresh: fatigue falls while asleep and rises while awake
     * (faster the more tired the handle reports), company falls in company and rises alone.
     */
    public void refresh(AnimalHandle handle, boolean inCompany) {
        hunger = clamp(handle.hungerLevel());
        // Exertion scales with the handle's fatigue reading, not this class's stored fatigue. At a
        // reading of 0.5 and exertion 2, the awake step doubles to 2/1200.
        float working = clamp(handle.fatigueLevel());
        // Asleep always takes the restore branch, however tired the handle reports.
        fatigue = clamp(handle.asleep()
                ? fatigue - ReservoirTuning.SLEEP_RESTORE_PER_REFRESH.f()
                : fatigue + ReservoirTuning.SLEEP_DEBT_PER_REFRESH * (1F + working * ReservoirTuning.EXERTION.f()));
        company = clamp(inCompany
                ? company - ReservoirTuning.COMPANY_DRAIN_PER_REFRESH
                : company + ReservoirTuning.COMPANY_PER_REFRESH);
    }

    /** Raises fatigue to at least the given level; never lowers it. */
    public void fatigueTo(float level) {
        // A level above 1 saturates at 1.
        fatigue = clamp(Math.max(fatigue, level));
    }

    /** Current fatigue level. */
    public float fatigue() {
        return fatigue;
    }

    /**
     * Persists fatigue only; hunger is read from the handle again on the next refresh and
     * company starts over from zero.
     */
    public void save(CompoundTag tag) {
        tag.putFloat(FATIGUE_KEY, fatigue);
    }

    public void load(CompoundTag tag) {
        // A tag without the key reads 0, so an unsaved animal starts rested. Out-of-range stored
        // values are clamped back into 0–1.
        fatigue = clamp(tag.getFloat(FATIGUE_KEY));
    }

    /** A reservoir's 0–1 level by name. An unknown name reads 0. */
    public float level(String name) {
        // A null or unknown name falls through every check and reads 0.
        if (HUNGER.equals(name)) return hunger;
        if (FATIGUE.equals(name)) return fatigue;
        if (COMPANY.equals(name)) return company;
        return 0F;
    }

    private static float clamp(float value) {
        // Math.max and Math.min pass NaN through, so without this check NaN would be stored and
        // spread to every later step.
        if (Float.isNaN(value)) {
            return 0F;
        }
        return Math.max(0F, Math.min(1F, value));
    }
}
