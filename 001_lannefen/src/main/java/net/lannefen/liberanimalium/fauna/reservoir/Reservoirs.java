package net.lannefen.liberanimalium.fauna.reservoir;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.minecraft.nbt.CompoundTag;

/**
 * The slow needs of an animal, each a level between 0 and 1: hunger is read from the handle,
 * fatigue, company, annoyance and boredom are advanced one step per refresh. Only fatigue and
 * boredom are saved.
 */
public final class Reservoirs {

    /**
     * These are the only names level(String) recognises; the match is exact and case-sensitive.
     */
    public static final String HUNGER = "hunger";
    public static final String FATIGUE = "fatigue";
    public static final String COMPANY = "company";
    /** Reads the fatigue level: the sleep debt a sleep repays. */
    public static final String SLEEP = "sleep";
    public static final String ANNOYANCE = "annoyance";
    public static final String BOREDOM = "boredom";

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
    private float annoyance;        // eased by chafe, decays each refresh
    /** The startle charge, kept apart from annoyance; it decays each refresh at the same rate. */
    private float bother;
    private float boredom;          // 0 content … 1 bored

    /** How the mind spent the interval boredom accrues over. */
    public enum Pastime {
        /** Nothing to do: boredom builds. */
        IDLE,
        /** Busy with something: slow drain. */
        OCCUPIED,
        /** Romping: drain scaled by play appetite. */
        ROMPING
    }

    /** NBT key under which fatigue is saved. */
    private static final String FATIGUE_KEY = "Sleep";
    private static final String BOREDOM_KEY = "Boredom";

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

    /** Refresh with no play appetite. */
    public void refresh(AnimalHandle handle, boolean inCompany, Pastime pastime) {
        refresh(handle, inCompany, pastime, 0f);
    }

    /** Refresh all reservoirs; romping spends boredom by play appetite. */
    public void refresh(AnimalHandle handle, boolean inCompany, Pastime pastime, float playAppetite) {
        refresh(handle, inCompany);
        // Annoyance and bother each fade by 1/300 per refresh.
        annoyance = Math.max(0f, annoyance - ReservoirTuning.ANNOYANCE_DECAY_PER_REFRESH);
        bother = Math.max(0f, bother - ReservoirTuning.ANNOYANCE_DECAY_PER_REFRESH);
        // A sleeper's boredom holds where it is
        if (!handle.asleep())
            boredom = clamp(switch (pastime) {
                case IDLE -> boredom + ReservoirTuning.BOREDOM_PER_REFRESH;
                case OCCUPIED -> boredom - ReservoirTuning.BOREDOM_BUSY_DRAIN_PER_REFRESH;
                case ROMPING -> boredom - ReservoirTuning.boredomRompDrainPerRefresh(playAppetite);
            });
    }

    /** Charge the startle reservoir from a felt startle. */
    public void startle() { bother = clamp(bother + ReservoirTuning.ANNOYANCE_PER_STARTLE); }

    /** Raise annoyance to a floor; max rather than add, so repeated calls can't push it past the level. */
    public void startleTo(float level) { annoyance = clamp(Math.max(annoyance, level)); }

    /** Raise the sleep debt (fatigue) to a floor. */
    public void sleepTo(float level) { fatigueTo(level); }

    /** The sleep debt (0 rested … 1 exhausted): the fatigue level. */
    public float sleepDebt() { return fatigue; }

    /** Raise boredom to a floor. */
    public void boredTo(float level) { boredom = clamp(Math.max(boredom, level)); }

    /**
     * The terrain's chafe, eased: annoyance steps toward the pressure, rising
     * faster than it falls.
     */
    public void chafe(float pressure) {
        float n = clamp(pressure);
        float rate = n > annoyance
                ? ReservoirTuning.ANNOYANCE_EASE_RISE
                : ReservoirTuning.ANNOYANCE_EASE_RISE * ReservoirTuning.ANNOYANCE_EASE_FALL_SHARE;
        annoyance = clamp(annoyance + (n - annoyance) * rate);
    }

    /** Annoyance without the startle charge. */
    public float annoyance() { return annoyance; }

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
     * Persists fatigue and boredom only; hunger is read from the handle again on the next refresh,
     * and company and annoyance start over from zero.
     */
    public void save(CompoundTag tag) {
        tag.putFloat(FATIGUE_KEY, fatigue);
        tag.putFloat(BOREDOM_KEY, boredom);
    }

    public void load(CompoundTag tag) {
        // A tag without the key reads 0, so an unsaved animal starts rested. Out-of-range stored
        // values are clamped back into 0–1.
        fatigue = clamp(tag.getFloat(FATIGUE_KEY));
        boredom = clamp(tag.getFloat(BOREDOM_KEY));
    }

    /** A reservoir's 0–1 level by name. An unknown name reads 0. */
    public float level(String name) {
        // A null or unknown name falls through every check and reads 0.
        if (HUNGER.equals(name)) return hunger;
        if (FATIGUE.equals(name) || SLEEP.equals(name)) return fatigue;
        if (BOREDOM.equals(name)) return boredom;
        // Annoyance reads the larger of the eased level and the startle charge
        if (ANNOYANCE.equals(name)) return Math.max(annoyance, bother);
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
