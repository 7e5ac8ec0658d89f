/*
 * Tracks, per courter UUID and per Courtship.Act, a count that halves every KEEP_HALF_LIFE_TICKS
 * since it was last noted, and maps that count to a share already had. note first decays the
 * stored count to the present, then adds the new units and restamps. Because of this, counts and
 * stamps always gain a key together.
 */
package net.lannefen.liberanimalium.fauna.know;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per courter and per act, a decaying count of how much a mind has already
 *  had. */
final class Keeping {

    private final Map<UUID, float[]> counts = new HashMap<>();
    private final Map<UUID, long[]> stamps = new HashMap<>();

    float had(UUID referent, Courtship.Act act, long now) {
        return 1f - (float) Math.pow(CourtshipTuning.HAD_PAY_RETAIN, count(referent, act, now));
    }

    private float count(UUID referent, Courtship.Act act, long now) {
        float[] held = counts.get(referent);
        if (held == null) {
            return 0f;
        }
        // The stamps lookup cannot be null here, since note fills both maps for a referent at
        // once. An act never noted has count 0, so its stamp does not matter.
        long gap = now - stamps.get(referent)[act.ordinal()];
        return held[act.ordinal()] * (float) Math.pow(0.5, gap / (double) CourtshipTuning.KEEP_HALF_LIFE_TICKS);
    }

    void note(UUID referent, Courtship.Act act, float units, long now) {
        float carried = count(referent, act, now);
        counts.computeIfAbsent(referent, k -> new float[Courtship.Act.values().length])[act
                .ordinal()] = carried + units;
        stamps.computeIfAbsent(referent, k -> new long[Courtship.Act.values().length])[act.ordinal()] = now;
    }

}
