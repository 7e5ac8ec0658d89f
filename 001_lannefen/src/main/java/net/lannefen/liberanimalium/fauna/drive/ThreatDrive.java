package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Courage;
import net.lannefen.liberanimalium.fauna.know.Herd;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Threatened: each known threat is placed where the animal estimates it to be, and its pull fades
 * over a distance that grows with how frightening the thing is. Panic contagion from a fleeing
 * herd and the cage's felt fear add to the store without a representation. The bid is
 * {@code feltUrgent(fear, θ)}, with θ shaped by courage and lowered by poor health.
 */
public final class ThreatDrive implements Drive {
    public static final String ID = "threat";

    @Override public String id() { return ID; }

    @Override public Wants.Want shows() { return Wants.Want.THREATENED; }

    /** Fleeing needs a subject. */
    @Override public boolean needsASubject() { return true; }

    @Override public float score(DriveContext c) { return fear(c); }

    @Override
    public boolean occupies(DriveContext w) {
        return true;
    }

    /** No store of its own to burn down. */
    @Override
    public String store() {
        return null;
    }

    // === score(): urgency-shaped fear ====================================================

    /** The felt urgency of this animal's fear against its threshold. */
    public static float fear(DriveContext c) {
        float fear = threatStore(c);
        return fear <= 0f ? 0f : BidShape.feltUrgent(fear, theta(c));
    }

    /** The timidity-shaped threshold, scaled down by the animal's condition (health). */
    public static float theta(DriveContext c) {
        float timid = 1f - c.courage();
        return BidShape.threshold(timid, 0.25f, SurvivalTuning.THREAT_THETA_BOLD)
               * Bend.condition(c.healthFraction());
    }

    // === totals and the subject ==========================================================

    /**
     * Calm from courage above the animal's own bravery, normalised over the headroom left;
     * a maximally brave animal reads as zero.
     */
    @Override
    public float settles(DriveContext c) {
        float bravery = c.trait(Trait.BRAVERY);
        return Courage.calm(bravery >= 1f ? 0f : (c.courage() - bravery) / (1f - bravery));
    }

    /**
     * The summed fear of every known threat by estimated distance, plus panic contagion while
     * the herd runs and the cage's felt fear, clamped to [0, 1].
     */
    public static float threatStore(DriveContext c) {
        float sum = 0f;
        for (Representation rep : c.known()) sum += felt(c, rep);
        if (panicRun(c) != null) sum += c.contagion();
        sum += c.cageFear();                                          // felt, never represented
        return net.minecraft.util.Mth.clamp(sum, 0f, 1f);
    }

    /** One threat's fright: its alarm times its fear share. */
    public static float fright(Representation rep) {
        return rep.alarm() * rep.fearShare();
    }

    public static float felt(DriveContext c, Representation rep) {
        float fear = fright(rep);
        if (fear <= 0f) return 0f;
        // full strength within the falloff distance, fading to nothing at one and a half times it
        double falloff = SurvivalTuning.FLEE_DISTANCE * (1.0 + rep.fear() * 0.5);
        var reckoning = c.estimate(rep);
        double depth = reckoning.distanceTo(c.position());
        return fear * (float) net.minecraft.util.Mth.clamp((falloff * SurvivalTuning.SAFE_SPAN - depth) / (falloff * 0.5), 0.0, 1.0);
    }

    /** The id of the most strongly felt threat, or null. */
    @javax.annotation.Nullable
    public static java.util.UUID leadThreat(DriveContext c) {
        java.util.UUID lead = null;
        float most = 0f;
        for (Representation rep : c.known()) {
            float fear = felt(c, rep);
            if (fear > most && rep.id() != null) { most = fear; lead = rep.id(); }
        }
        return lead;
    }

    /** Where fear comes from: felt threats, a point behind the herd's run, and the cage. */
    public static java.util.List<net.minecraft.world.phys.Vec3> threatPoints(DriveContext c) {
        var out = new java.util.ArrayList<net.minecraft.world.phys.Vec3>();
        for (Representation rep : c.known()) {
            if (felt(c, rep) > 0f) out.add(c.estimate(rep));
        }
        var run = panicRun(c);
        if (run != null) out.add(c.position().subtract(run.normalize().scale(SurvivalTuning.FLEE_DISTANCE)));
        var cage = c.cage();
        if (cage != null && c.cageFear() > 0f) out.add(cage);
        return out;
    }

    /**
     * The direction a panicking herd runs, from the known mates seen fleeing; null while
     * contagion is too weak.
     */
    @Nullable
    private static net.minecraft.world.phys.Vec3 panicRun(DriveContext c) {
        if (c.contagion() < SurvivalTuning.PANIC_FRACTION) return null;
        return Herd.fleeing(c.known(), c.age(), SurvivalTuning.PANIC_MEMORY_TICKS, 0.05);
    }

}
