package net.lannefen.liberanimalium.fauna.reservoir;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.minecraft.nbt.CompoundTag;

/**
 * The mind's reservoirs, refilled and drained on the refresh clock and
 * clamped to 0..1.
 */
public final class Reservoirs {
    /** Reservoir names read by {@link #level(String)}. */
    public static final String HUNGER = "hunger";
    public static final String ENERGY = "energy";
    public static final String ANNOYANCE = "annoyance";
    public static final String SLEEP = "sleep";
    public static final String COMPANY = "company";
    public static final String BOREDOM = "boredom";

    private float hunger;           // mirrored from the handle each refresh
    private float fatigue;          // mirrored from the handle each refresh
    private float annoyance;        // eased by chafe, decays each refresh
    /** The startle charge, kept apart from annoyance; it decays each refresh at the same rate. */
    private float bother;
    private float sleep;            // 0 rested … 1 exhausted (the debt a sleep repays)
    private float company;          // 0 content … 1 lonely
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

    /** Refresh while idle. */
    public void refresh(AnimalHandle handle, boolean inCompany) {
        refresh(handle, inCompany, Pastime.IDLE);
    }

    /** Refresh with no play appetite. */
    public void refresh(AnimalHandle handle, boolean inCompany, Pastime pastime) {
        // With zero appetite, romping drains at the fastest rate, 20/300 per refresh.
        refresh(handle, inCompany, pastime, 0f);
    }

    /** Refresh all reservoirs; romping spends boredom by play appetite. */
    public void refresh(AnimalHandle handle, boolean inCompany, Pastime pastime,
                        float playAppetite) {
        // Hunger and fatigue are overwritten from the handle on every refresh and are never saved.
        hunger = clamp(handle.hungerLevel());
        fatigue = clamp(handle.fatigueLevel());
        // Annoyance and bother each fade by 1/300 per refresh, so a full level empties in 300
        // refreshes. Sleep debt below grows by 1/1200 awake and shrinks by 1/900 asleep: 1200
        // waking refreshes fill it, 900 sleeping ones repay it.
        annoyance = Math.max(0f, annoyance - ReservoirTuning.ANNOYANCE_DECAY_PER_REFRESH);
        bother = Math.max(0f, bother - ReservoirTuning.ANNOYANCE_DECAY_PER_REFRESH);
        // Asleep is repaying the debt, awake is accruing it
        sleep = clamp(handle.asleep()
                ? sleep - ReservoirTuning.SLEEP_RESTORE_PER_REFRESH
                : sleep + ReservoirTuning.SLEEP_DEBT_PER_REFRESH);
        // Solitude adds 1/300 and company drains 1/60: 300 lonely refreshes fill it from 0, and 60
        // in company empty it.
        company = clamp(inCompany
                ? company - ReservoirTuning.COMPANY_DRAIN_PER_REFRESH
                : company + ReservoirTuning.COMPANY_PER_REFRESH);
        // A sleeper's boredom holds where it is
        if (!handle.asleep())
            boredom = clamp(switch (pastime) {
                // Idling adds 1/600, filling boredom from 0 in 600 refreshes.
                case IDLE -> boredom + ReservoirTuning.BOREDOM_PER_REFRESH;
                // Being occupied drains at the same 1/600 rate that idling fills.
                case OCCUPIED -> boredom - ReservoirTuning.BOREDOM_BUSY_DRAIN_PER_REFRESH;
                // Romping drains 20/300 to 20/900 by appetite, emptying full boredom in 15 to 45
                // refreshes.
                case ROMPING -> boredom - ReservoirTuning.boredomRompDrainPerRefresh(playAppetite);
            });
    }

    /** Charge the startle reservoir from a felt startle. */
    public void startle() { bother = clamp(bother + ReservoirTuning.ANNOYANCE_PER_STARTLE); }

    /** Raise annoyance to a floor; max rather than add, so repeated calls can't push it past the level. */
    public void startleTo(float level) { annoyance = clamp(Math.max(annoyance, level)); }

    /** Raise sleep-debt to a floor. */
    public void sleepTo(float level) { sleep = clamp(Math.max(sleep, level)); }

    /** Sleep-debt (0 rested … 1 exhausted). */
    public float sleepDebt() { return sleep; }

    /** Raise boredom to a floor. */
    public void boredTo(float level) { boredom = clamp(Math.max(boredom, level)); }

    private static final String SLEEP_KEY = "Sleep";
    private static final String BOREDOM_KEY = "Boredom";

    /** Only sleep-debt and boredom are saved. */
    public void save(CompoundTag tag) {
        // Annoyance, bother and company are not written, so a fresh instance holds them at 0.
        tag.putFloat(SLEEP_KEY, sleep);
        tag.putFloat(BOREDOM_KEY, boredom);
    }

    public void load(CompoundTag tag) {
        // CompoundTag.getFloat reads 0 for a missing key, so a tag without these starts rested and
        // content; clamp folds NaN or out-of-range values back into 0..1.
        sleep = clamp(tag.getFloat(SLEEP_KEY));
        boredom = clamp(tag.getFloat(BOREDOM_KEY));
    }

    /**
     * The terrain's chafe, eased: annoyance steps toward the pressure, rising
     * faster than it falls.
     */
    public void chafe(float pressure) {
        float n = clamp(pressure);
        // Rising steps 0.025 of the gap and falling 0.0125. Example: annoyance 0.2 with pressure 1
        // becomes 0.2 + 0.8 × 0.025 = 0.22.
        float rate = n > annoyance
                ? ReservoirTuning.ANNOYANCE_EASE_RISE
                : ReservoirTuning.ANNOYANCE_EASE_RISE * ReservoirTuning.ANNOYANCE_EASE_FALL_SHARE;
        // With a rate below 1, annoyance moves toward the pressure but never past it; equal
        // pressure leaves it unchanged.
        annoyance = clamp(annoyance + (n - annoyance) * rate);
    }

    /** Read a reservoir by name; unknown names read as no pressure. */
    public float level(String name) {
        // Compared with equals on the constant, so a null name falls through to 0 like any unknown
        // one.
        if (HUNGER.equals(name)) return hunger;
        // The ENERGY name reads the fatigue mirror.
        if (ENERGY.equals(name)) return fatigue;
        if (SLEEP.equals(name)) return sleep;
        if (COMPANY.equals(name)) return company;
        if (BOREDOM.equals(name)) return boredom;
        // Annoyance reads the larger of the eased level and the startle charge
        if (ANNOYANCE.equals(name)) return Math.max(annoyance, bother);
        return 0f;
    }

    /** Annoyance without the startle charge. */
    public float annoyance() { return annoyance; }

    /**
     * Every stored level passes through here, so every reservoir stays within 0..1.
     */
    private static float clamp(float n) {
        // Not-a-number would pass every comparison; a poisoned reservoir reads zero instead
        if (Float.isNaN(n)) return 0f;
        return Math.max(0f, Math.min(1f, n));
    }
}
