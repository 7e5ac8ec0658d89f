package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * The drive to keep others from standing too near.
 */
public final class SpaceDrive implements Drive {

	public static final String ID = "space";

	@Override
	public String id() {
		return ID;
	}

	/**
	 * It warns the creature crowding hardest.
	 */
	@Override
	public Representation warns(DriveContext context) {
		// Null when no creature crowds.
		return worstCrowder(context);
	}

	/**
	 * It holds the slot while live.
	 */
	@Override
	public boolean occupies(DriveContext context) {
		return true;
	}

	@Override
	public String store() {
		// There is no reservoir, so the pressure is summed from the current crowders each time.
		return null;
	}

	/**
	 * The accumulated presses through the shaped curve.
	 */
	@Override
	public float score(DriveContext context) {
		float store = pressure(context);
		if (store <= 0.0F) return 0.0F;
		return BidShape.felt(store, threshold(context));
	}

	/**
	 * The accumulated press of every crowder.
	 */
	public static float pressure(DriveContext context) {
		return Presses.sum(context, SpaceDrive::held);
	}

	/**
	 * One crowder's press: its {@link Representation#crowding} if it is crowdable, else nothing.
	 */
	public static float held(DriveContext context, Representation rep) {
		if (!crowdable(context, rep)) return 0.0F;
		// The crowding value is returned as is, without clamping.
		return rep.crowding();
	}

	/**
	 * Whether this one can crowd: not for negative relations, pack, playmates, food or
	 * creatures afloat, nor for those liked above {@link SocialTuning#ALOOF_LINE}.
	 */
	 public static boolean crowdable(DriveContext context, Representation rep) {
		RelationType type = rep.relation().type();
		// A negatively related creature adds no space pressure, however near it stands.
		if (Bend.isNegative(type)) return false;
		if (type == RelationType.PACK || type == RelationType.PLAYS_WITH) return false;
		if (type == RelationType.EATS) return false;
		if (rep.afloat()) return false;
		// A like of exactly 0.5 still crowds; only a strictly higher like exempts.
		return context.opinion(rep.id()).like() <= SocialTuning.ALOOF_LINE;
	}

	/**
	 * The threshold by aggression and sympathy.
	 */
	public static float threshold(DriveContext context) {
		return SocialTuning.spaceThreshold(context.trait(Trait.AGGRESSION), context.trait(Trait.SYMPATHY));
	}

	/** The creature crowding hardest; null when none does. */
	@Nullable
	public static Representation worstCrowder(DriveContext context) {
		return Presses.worst(context, SpaceDrive::held);
	}

}
