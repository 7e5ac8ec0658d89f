package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.util.Mth;

/// The daily rhythm of activity: a drowsiness level that is full while a species is
/// inactive and ramps up over [#LEAD_TICKS] before each edge of its active half.
///
/// Each creature's clock is shifted by a per-body offset derived from its id, so members
/// of a group do not all stir on the same tick.
public final class DayCycle {

    private DayCycle() {
    }

    /// The length of the ramp before each edge, in ticks.
    public static final int LEAD_TICKS = 2000;

    /// Salt for the per-body offset draw.
    public static final long SALT_BEDTIME = 1542287678L;

    public static final long DAY_TICKS = 24000L;

    /// Whether a species is inactive at this clock position.
    ///
    /// @param fraction the clock fraction from [#fraction]
    /// @param habit    which half of the cycle the species is active in
    /// @return true while the species is inactive
    public static boolean inactive(float fraction, Habit habit) {
        // The first half of the cycle, fraction below 0.5, counts as day. NIGHT simply inverts it.
        boolean day = fraction < 0.5f;
        return habit == Habit.DAY ? !day : day;
    }

    /// Which half of the cycle a species is active in.
    public enum Habit {
        DAY, NIGHT;

        public static final Habit DEFAULT = DAY;
    }

    /// The clock as a fraction of the day.
    ///
    /// @param dayTime the world day-time, any tick
    /// @return the fraction in [0, 1)
    public static float fraction(long dayTime) {
        // floorMod keeps negative day-times in range: -1000 maps to 23000, a fraction of about
        // 0.958.
        return Math.floorMod(dayTime, DAY_TICKS) / (float) DAY_TICKS;
    }

    /// @param dayTime the world day-time, any tick
    /// @param habit   which half of the day the species is active in
    /// @param offset  the body's phase offset ([#offset])
    /// @return the drowsiness level in [0, 1] — 1.0 while inactive, 0.0 fully awake
    public static float phase(long dayTime, Habit habit, int offset) {
        // Subtracting the offset shifts this body's clock, so an offset of 500 reaches each edge
        // 500 ticks later.
        float f = fraction(dayTime - offset);
        boolean asleep = inactive(f, habit);
        if (asleep) return 1f;
        float lead = LEAD_TICKS / (float) DAY_TICKS;
        // Distance to the end of the active half, and since its start.
        float toStart = ring(f, habit == Habit.DAY ? 0.5f : 0f);
        float toEnd = ring(habit == Habit.DAY ? 0f : 0.5f, f);
        float toEdge = Math.min(toStart, toEnd);
        // Example: DAY habit, offset 0, dayTime 11000. Then f ≈ 0.458, which is 1000 ticks before
        // the active half ends. lead ≈ 0.083, so drowsiness is 1 - 0.5 = 0.5.
        return toEdge >= lead ? 0f : Mth.clamp(1f - toEdge / lead, 0f, 1f);
    }

    /// The forward distance from `from` to `to` around the unit ring.
    private static float ring(float from, float to) {
        float d = to - from;
        return d < 0f ? d + 1f : d;
    }

    /// A body's stable phase offset within ±[#LEAD_TICKS]/2, derived from its id.
    ///
    /// @param id the body's stable [AnimalHandle#faunaId]
    /// @return the offset in ticks
    public static int offset(UUID id) {
        float u = Seeds.unit(id, SALT_BEDTIME);
        // Computes (u - 0.5) * 2000, rounded. For example, u = 0.75 gives 500 ticks, and u in [0,
        // 1] keeps the offset within ±1000.
        return Math.round((u - 0.5f) * LEAD_TICKS);
    }
}
