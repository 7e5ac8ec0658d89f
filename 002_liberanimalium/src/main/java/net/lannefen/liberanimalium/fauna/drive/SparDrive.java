package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * The drive to answer a visible request to spar.
 */
public final class SparDrive implements Drive {

	public static final String ID = "spar";

    /** It needs a partner. */
    @Override
    public boolean needsASubject() {
        return true;
    }

	@Override
	public String id() {
		return ID;
	}

	/** It holds the slot while live. */
	@Override
	public boolean occupies(DriveContext context) {
		return true;
	}

	/**
	 * A full {@link SocialTuning#ASKED_BID} while already sparring, otherwise discounted
	 * by the distance to the partner.
	 */
	@Override
	public float score(DriveContext context) {
		Representation mate = partner(context);
		if (mate == null) return 0.0F;
		// An ongoing spar bids the full 0.35 regardless of distance.
		if (context.sparringWith(mate.id())) return SocialTuning.ASKED_BID;
		double gap = context.estimate(mate).distanceTo(context.position());
		return SocialTuning.ASKED_BID * Nearness.discount(gap, SocialTuning.INVITE_RANGE, SocialTuning.TERRITORY_RADIUS_SPREAD);
	}

    /** The current sparring partner, or else the nearest visible creature in range asking to spar that has not sparred with this one. */
    @Nullable
	public static Representation partner(DriveContext context) {
		Representation best = null;
		double bestGap = Double.MAX_VALUE;
		for (Representation rep : context.known()) {
			// A current partner is returned at once, even when unseen or out of range.
			if (context.sparringWith(rep.id())) return rep;
			Check asked = rep.asked();
			if (asked == null || asked.engages() != Check.Engagement.SPAR) continue;
			if (!rep.visible()) continue;
			if (context.sparredWith(rep.id())) continue;
			double gap = context.estimate(rep).distanceTo(context.position());
			// The range is inclusive, so a creature exactly 16 blocks away still counts.
			if (gap > SocialTuning.INVITE_RANGE) continue;
			// On equal distance, the first one met is kept.
			if (gap >= bestGap) continue;
			best = rep;
			bestGap = gap;
		}
		return best;
	}

}
