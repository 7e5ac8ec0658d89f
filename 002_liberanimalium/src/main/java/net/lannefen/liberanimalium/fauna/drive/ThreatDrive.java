package net.lannefen.liberanimalium.fauna.drive;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Courage;
import net.lannefen.liberanimalium.fauna.know.Herd;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Fear: the summed fright of known threats and of herd panic, felt through the urgent
 * curve against a courage-dependent threshold.
 */
public final class ThreatDrive implements Drive {

    public static final String ID = "threat";

    @Override
    public String id() {
        return ID;
    }

    /** It shows {@link Wants.Want#THREATENED}. */
    @Override
    public Wants.Want shows() {
        return Wants.Want.THREATENED;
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
    public float score(DriveContext context) {
        return fear(context);
    }

    /**
     * The threat store felt against {@link #theta}.
     */
    public static float fear(DriveContext context) {
        float score = threatStore(context);
        if (score <= 0.0F) return 0.0F;
        return BidShape.feltUrgent(score, theta(context));
    }


    @Override
    public float settles(DriveContext context) {
        // Courage above the animal's own bravery, normalised over the remaining range.
        float own = context.trait(Trait.BRAVERY);
        // At bravery 1 the remaining range is empty, so 0 is passed instead of dividing by zero.
        // For example, bravery 0.4 with courage 0.7 gives 0.3 / 0.6 = 0.5. Courage below bravery
        // passes a negative value.
        return Courage.calm(own >= 1.0F ? 0.0F : (context.courage() - own) / (1.0F - own));
    }

    /**
     * The threshold by timidity, between the timid and the bold survival thresholds.
     */
    public static float theta(DriveContext context) {
        // Courage 1 gives 0 and courage 0 gives 1. The threshold then runs between
        // THREAT_THETA_TIMID and THREAT_THETA_BOLD.
        float timid = 1.0F - context.courage();
        return BidShape.threshold(timid, SurvivalTuning.THREAT_THETA_TIMID, SurvivalTuning.THREAT_THETA_BOLD);
    }

    /**
     * The fright of all known threats plus herd contagion once it reaches panic, clamped to one.
     */
    public static float threatStore(DriveContext context) {
        float sum = 0.0F;
        for (Representation rep : context.known()) {
            sum += fright(rep);
        }
        float herd = context.contagion();
        // Contagion below PANIC_FRACTION adds nothing. At or above it, the whole value is added,
        // not just the excess.
        if (herd >= SurvivalTuning.PANIC_FRACTION) sum += herd;
        // Clamped, so several threats together saturate at 1.
        return Mth.clamp(sum, 0.0F, 1.0F);
    }

    /**
     * The alarm of a creature this one is afraid of, else nothing.
     */
    public static float fright(Representation rep) {
        return rep.relation().type() == RelationType.AFRAID ? rep.alarm() : 0.0F;
    }

    /**
     * The id of the most frightening known creature; null when none frightens.
     */
    @Nullable
    public static UUID leadThreat(DriveContext context) {
        UUID lead = null;
        float most = 0.0F;
        for (Representation rep : context.known()) {
            float fright = fright(rep);
            // The strict comparison keeps the first of equal frights and skips zero frights, so
            // null is returned when nothing frightens.
            if (!(fright > most)) continue;
            // A threat with no id cannot be reported, so it is passed over even when it frightens
            // most.
            if (rep.id() == null) continue;
            most = fright;
            lead = rep.id();
        }
        return lead;
    }

    /**
     * The positions to flee from: every frightening creature, plus a point behind the
     * herd's flight when panic has spread.
     */
    public static List<Vec3> threatPoints(DriveContext context) {
        List<Vec3> out = new ArrayList<>();
        for (Representation rep : context.known()) {
            if (!(fright(rep) > 0.0f)) continue;
            out.add(context.estimate(rep));
        }
        float herd = context.contagion();
        if (herd >= SurvivalTuning.PANIC_FRACTION) {
            Vec3 run = Herd.fleeing(context.known(), context.age(), SurvivalTuning.PANIC_MEMORY_TICKS, 0.05);
            // The point lies FLEE_DISTANCE blocks behind this creature, against the herd's
            // direction, so fleeing from it runs with the herd. When Herd.fleeing gives null, no
            // point is added.
            if (run != null) out.add(context.position().subtract(run.normalize().scale(SurvivalTuning.FLEE_DISTANCE)));
        }
        return out;
    }

}
