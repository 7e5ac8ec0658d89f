package net.lannefen.liberanimalium.fauna.know;

import java.util.Collection;
import java.util.function.Function;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Second-hand tolerance: how far an unknown person is vouched for by the owned,
 * same-species, non-player companions the creature knows to be standing near them.
 */
public final class Vouch {
    private Vouch() {}

    /**
     * The vouch for a person: the greatest nearness (within 6 blocks) of an owned,
     * same-species, non-player companion to the person, scaled by {@code sympathy} and
     * capped at 0.9.
     *
     * @param personAt the person's place
     * @param known    the creature's memory
     * @param estimate where each remembered companion is believed to be
     * @param sympathy the read of people, clamped to {@code [0,1]}
     * @return the vouch in {@code [0,0.9]}
     */
    public static float forPerson(Vec3 personAt, Collection<Representation> known,
                                   java.util.function.Function<Representation, Vec3> estimate, float sympathy) {
        float best = 0f;
        for (Representation rep : known) {
            // Only owned, same-species, non-player companions can vouch.
            if (!rep.owned() || !rep.sameSpecies() || rep.isPlayer()) continue;
            double gap = estimate.apply(rep).distanceTo(personAt);
            // Companions more than 6 blocks away add nothing; one at exactly 6 yields nearness 0.
            if (gap > KnowTuning.VOUCH_RADIUS) continue;
            // A gap of 1.5 blocks gives 0.75.
            float nearness = (float) (1.0 - gap / KnowTuning.VOUCH_RADIUS);
            best = Math.max(best, nearness);
        }
        // With no qualifying companion nearby, the vouch is 0 whatever the sympathy.
        if (best <= 0f) return 0f;
        // Scaled by sympathy, and never passed on in full.
        return net.minecraft.util.Mth.clamp(best * net.minecraft.util.Mth.clamp(sympathy, 0f, 1f), 0f, 1f) * KnowTuning.OFFER_SHADE_MAX;
    }

    /**
     * The tolerance a bend uses: the larger of the gesture's tolerance and the vouch,
     * each clamped to {@code [0,1]}.
     *
     * @param offering the gesture's tolerance
     * @param vouch    the vouch from {@link #forPerson}
     * @return the tolerance in {@code [0,1]}
     */
    public static float shade(float offering, float vouch) {
        // The larger of the two wins; they are not added together.
        return Math.max(net.minecraft.util.Mth.clamp(offering, 0f, 1f),
            net.minecraft.util.Mth.clamp(vouch, 0f, 1f));
    }
}
