package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Manner;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;

/**
 * Warning display: bids on the shadows of fear, enmity and rivalry, read against a looser
 * threshold than their own drives use, so the animal warns before it flees or fights. The bid is
 * capped, discounted by distance, by liking for the subject and by how far the subject already
 * heeded the warning.
 */
public final class WarnDrive implements Drive {
    public static final String ID = "warn";

    @Override public String id() { return ID; }

    @Override public Wants.Want shows() { return Wants.Want.THREATENED; }

    @Override public Representation warns(DriveContext c) { return subject(c); }

    @Override
    public boolean occupies(DriveContext c) {
        return true;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    /** Relief from liking the subject, weakened by how much pressure its manner puts on. */
    public static float likeRelief(DriveContext c, Representation rep) {
        float earned = Mth.clamp(c.opinion(rep.id()).like() / 0.5f, 0f, 1f);
        float calm = 1f - Manner.pressureFactor(rep.manner());
        return SurvivalTuning.WARN_LIKE_RELIEF * earned * calm;
    }

    @Override
    public float score(DriveContext c) {
        Representation rep = subject(c);
        if (rep == null) return 0f;
        float bid = Math.min(Math.max(fearShadow(c), Math.max(warShadow(c), rivalShadow(c))),
                SurvivalTuning.WARN_CEILING);
        if (bid <= 0f) return 0f;
        // distance to the subject discounts the bid
        double depth = c.estimate(rep).distanceTo(c.position());
        float felt = Nearness.discount(depth, c.sightRange(), 0.25f);
        return bid * felt * (1f - likeRelief(c, rep)) * (1f - c.heeded(rep.id()));
    }

    /** The fear store felt against a threshold at 0.6 of {@link ThreatDrive}'s own. */
    public static float fearShadow(DriveContext c) {
        float fear = ThreatDrive.threatStore(c);
        return fear <= 0f ? 0f : BidShape.feltUrgent(fear, SurvivalTuning.WARN_LEAD_SHARE * ThreatDrive.theta(c));
    }

    /** The worst bristling threat felt against a threshold at 0.6 of enmity's own. */
    public static float warShadow(DriveContext c) {
        Representation worst = EnmityDrive.worstBristling(c);
        if (worst == null) return 0f;
        float bristle = EnmityDrive.bristle(c, worst, 0f);
        return bristle <= 0f ? 0f : BidShape.felt(bristle, SurvivalTuning.WARN_LEAD_SHARE * EnmityDrive.theta(c));
    }

    /** The summed rival press felt against a threshold at 0.6 of rivalry's own. */
    public static float rivalShadow(DriveContext c) {
        float press = Presses.sum(c, RivalDrive::press);
        return press <= 0f ? 0f : BidShape.felt(press, SurvivalTuning.WARN_LEAD_SHARE * RivalDrive.threshold(c));
    }

    /** The one to warn: the subject of whichever shadow is strongest, ties going to rivalry, then war. */
    @Nullable
    public static Representation subject(DriveContext c) {
        float fear = fearShadow(c);
        float war = warShadow(c);
        float rival = rivalShadow(c);
        if (fear <= 0f && war <= 0f && rival <= 0f) return null;
        if (rival >= war && rival >= fear) return RivalDrive.worstRival(c);
        return war >= fear ? EnmityDrive.worstBristling(c) : worstFright(c);
    }

    /** The most frightening known threat. */
    @Nullable
    private static Representation worstFright(DriveContext c) {
        Representation best = null;
        float worst = 0f;
        for (Representation rep : c.known()) {
            float fright = ThreatDrive.fright(rep);
            if (fright > worst) { worst = fright; best = rep; }
        }
        return best;
    }

    /** The stronger of the flight and fight bids. */
    public static float actBid(DriveContext c) {
        return Math.max(new ThreatDrive().score(c), new EnmityDrive().score(c));
    }

    /** Which of fear and war leads: "war", "fear", or "nothing" when neither is felt. */
    public static String leadingSide(DriveContext c) {
        float fear = fearShadow(c);
        float war = warShadow(c);
        if (fear <= 0f && war <= 0f) return "nothing";
        return war >= fear ? "war" : "fear";
    }

}
