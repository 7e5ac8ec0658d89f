package net.lannefen.liberanimalium.fauna.drive;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Manner;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * The fight bid: wanting to be at somebody, not wanting to be away from them.
 * <p>
 * Bids on the most menacing known individual, lowered by how calm the animal is toward them and felt
 * against a threshold set by courage. Holds the body while running.
 */
public final class EnmityDrive implements Drive {

    public static final String ID = "enmity";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean occupies(DriveContext context) {
        return true;
    }

    @Override
    public String store() {
        return null;
    }

    @Override
    public boolean satiates() {
        // Fighting never counts as satisfying a need.
        return false;
    }

    @Override
    public float score(DriveContext context) {
        var picked = worstEnemy(context, null);
        if (picked == null) return 0f;
        float strength = menace(context, picked);
        if (strength <= 0f) return 0f;
        // Example: strength 0.6 and calm 0.5 give 0.3 before the threshold; calm 1 cancels the
        // bid.
        return BidShape.felt(
                strength * (1f
                    - context.calm(picked.id())), theta(context));
    }

    /**
     * The threshold the bid is felt against, set by courage.
     */
    public static float theta(DriveContext context) {
        // The threshold is drawn from courage with bounds 0.12 and 0.45.
        return net.lannefen.liberanimalium.fauna.drive.BidShape.threshold(context.courage(), .12f, .45f);
    }

    /**
     * The most menacing known individual, with stickiness toward the current one.
     */
    @Nullable
    public static Representation worstEnemy(DriveContext context, @Nullable Representation current) {
        return Election.elect(context, current, representation -> menace(context, representation));
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    /**
     * How strongly an individual menaces the animal, from the quarrel with them.
     */
    public static float menace(DriveContext context, Representation representation) {
        return menace(context, representation, 1f);
    }

    /**
     * As {@link #menace(DriveContext, Representation)}, with {@code shade} scaling how much the individual's offering softens it.
     */
    public static float menace(DriveContext context, Representation representation, float shade) {
        return menace(context, representation, shade, quarrel(representation));
    }

    private static float menace(DriveContext context, Representation representation, float shade, float anger) {
        // Rituals and non-positive anger never menace.
        if (representation.ritual() || anger <= 0f) return 0f;
        // Scaled by Bend.condition of the animal's health fraction.
        float grievance = anger * representation.angerShare() * net.lannefen.liberanimalium.fauna.know.Bend.condition(context.healthFraction());
        float certainty = net.minecraft.util.Mth.clamp(representation.presence(), 0f, 1f);
        // Returns before any position is estimated when the individual is not present at all.
        if (certainty <= 0f) return 0f;
        // An individual flagged unreachable keeps a quarter of its menace.
        float reach = representation.unreachableAt(context.age(), SurvivalTuning.PREY_PATIENCE_TICKS) ? SurvivalTuning.PREY_UNREACHABLE_GATE : 1f;
        double distance = context.estimate(representation).distanceTo(context.position());
        // A fixed 48-block range, not the sight range used by forage and beg.
        float closeness = net.lannefen.liberanimalium.fauna.drive.Nearness.discount(distance, SurvivalTuning.WAR_SPAN, 0.25f);
        // Example: offering 0.5 with shade 1 halves the menace; shade 0 ignores the offering.
        float appeased = 1f - net.minecraft.util.Mth.clamp(representation.offering(), 0f, 1f)
                * net.minecraft.util.Mth.clamp(shade, 0f, 1f);
        // The product is clamped to 0..1.
        return net.minecraft.util.Mth.clamp(grievance * certainty * reach * closeness * appeased, 0f, 1f);
    }

    /**
     * What the animal bristles at: the same reading as {@link #menace}, but from the whole anger
     * rather than the quarrel.
     */
    public static float bristle(DriveContext context, Representation representation, float shade) {
        // Uses the whole anger, bypassing the press and word in quarrel.
        return menace(context, representation, shade, representation.anger());
    }

    /**
     * The individual the animal bristles at most.
     */
    @Nullable
    public static Representation worstBristling(DriveContext context) {
        return Election.elect(context, null, representation -> bristle(context, representation, 1f));
    }

    /**
     * Effective anger: the heat, plus the rest of the anger as far as crowding or manner press it and the word does not hold it back.
     */
    private static float quarrel(Representation rep) {
        // Example: anger 0.8, heat 0.3, press 0.5, word 0 give 0.3 + 0.5 × 0.5 = 0.55. With word 1
        // only the heat, 0.3, counts.
        float rest = Math.max(rep.anger() - rep.heat(), 0f);
        float press =
                Math.max(rep.crowding(), Manner.pressureFactor(rep.manner()));
        // Heat always counts in full; neither press nor word reduces it.
        return rep.heat() + rest * net.minecraft.util.Mth.clamp(press, 0f, 1f)
                * (1f - net.minecraft.util.Mth.clamp(rep.word(), 0f, 1f));
    }

    /**
     * Every known individual currently menacing the animal at all.
     */
    public static List<Representation> enemies(DriveContext context) {
        List<Representation> out = new java.util.ArrayList<>();
        for (Representation representation : context.known()) {
            // Uses shade 1, so any offering softens the menace in full.
            if (menace(context, representation) > 0f) out.add(representation);
        }
        return out;
    }
}
