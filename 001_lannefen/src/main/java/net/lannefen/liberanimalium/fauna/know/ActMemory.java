package net.lannefen.liberanimalium.fauna.know;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per individual, how often each negotiated act has been done to a mob, decayed at a half-life, and the per-act allowances the mob passed on. */
final class ActMemory {
    /**
     * Not checked: a half-life of 0 makes the decay exponent infinite, so any later read zeroes
     * every count and allowance.
     */
    private final int halfLife;

    /** Per individual, per act, a decayed count of how often the act has been done to this mob. The array is sized to the act slots. */
    private final Map<UUID, float[]> counts = new HashMap<>();

    /** Per individual, per act, the allowances the mob passed on; they decay together with {@link #counts}. */
    private final Map<UUID, float[]> passed = new HashMap<>();

    /** Per individual, the last game time the {@link #counts} were brought current to. */
    private final Map<UUID, Long> stamps = new HashMap<>();

    /**
     * Builds the store.
     * @param halfLife ticks over which a count loses half its weight
     */
    ActMemory(int halfLife) {
        this.halfLife = halfLife;
    }

    /** Returns the individual's live per-act counts, decayed forward to {@code now}; its passed allowances decay with them. Creates the entry if absent. */
    float[] counts(UUID mob, long now) {
        float[] held = counts.computeIfAbsent(mob, x -> new float[Courtship.Act.values().length]);
        // A mob with no stamp yet is treated as current, so its first read decays nothing.
        long last = stamps.getOrDefault(mob, now);
        if (now > last) {
            // Share kept over the gap: one half-life keeps 0.5 and two keep 0.25, whether the time
            // is spread over many reads or passes in one.
            float keep = (float) Math.pow(0.5, (double) (now - last) / halfLife);
            // Allowances decay by the same factor here, so they never age apart from the counts.
            // Only this method decays them; reading passed() alone does not.
            float[] missed = passed(mob);

            for (int i = 0; i < held.length; i++) {
                held[i] *= keep;
                missed[i] *= keep;
            }
        }
        // The stamp is set even when now is at or before the old stamp, and then nothing decays.
        stamps.put(mob, now);
        // This is the stored array, not a copy, so the caller's writes change the memory.
        return held;
    }

    /** The individual's per-act passed allowances, created empty if absent. */
    float[] passed(UUID mob) {
        return passed.computeIfAbsent(mob, x -> new float[Courtship.Act.values().length]);
    }

    /** How much of {@code slot}'s act the individual has already had: {@code 1 - retain^count}, rising toward 1 as the decayed count grows. */
    float had(UUID mob, int slot, long now) {
        // With retain at 0.65, counts of 0, 1 and 2 give 0, 0.35 and 0.58. The counts are decayed
        // to now before they are read.
        return 1f - (float) Math.pow(CourtshipTuning.HAD_PAY_RETAIN, counts(mob, now)[slot]);
    }

    /** Drops everything kept on the individual: counts, passed allowances and stamp. */
    void forget(UUID mob) {
        counts.remove(mob);
        passed.remove(mob);
        stamps.remove(mob);
    }
}
