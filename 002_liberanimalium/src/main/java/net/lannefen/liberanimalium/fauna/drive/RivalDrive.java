package net.lannefen.liberanimalium.fauna.drive;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.util.Mth;

/**
 * The drive to confront a <em>rival</em> ({@link RelationType#RIVAL}) within this
 * creature's territory.
 *
 * <p>Each known rival presses by its alarm, discounted by distance against the
 * territory radius and by how unreachable it has become; an open dispute holds the
 * press at least at the threshold until it is settled.
 */
public final class RivalDrive implements Drive {

	public static final String ID = "rival";

	@Override
	public String id() {
		return ID;
	}

	/** A live rivalry holds the slot. */
	@Override
	public boolean occupies(DriveContext context) {
		return true;
	}

	/** It needs a rival to act on. */
	@Override
	public boolean needsASubject() {
		return true;
	}

	@Override
	public String store() {
		// There is no reservoir, so the press is rebuilt each time from the known rivals.
		return null;
	}

	/**
	 * The accumulated pressure felt against {@link #threshold}.
	 */
	@Override
	public float score(DriveContext context) {
		float store = pressure(context);
		if (store <= 0.0F) return 0.0F;
		return BidShape.felt(store, threshold(context));
	}

	/**
	 * The accumulated pressure of all held rivals.
	 */
	public static float pressure(DriveContext context) {
		return Presses.sum(context, RivalDrive::held);
	}

	/**
	 * The live press of one rival.
	 */
	public static float press(DriveContext context, Representation rep) {
		// Only rivals press here; every other relation gives zero.
		if (rep.relation().type() != RelationType.RIVAL) return 0;
		float loudness = rep.alarm();
		if (loudness <= 0.0F) return 0.0F;
		// A rival already settled with does not press.
		if (context.settledWith(rep.id())) return 0.0F;
		// Discounted by the estimated distance against the territory radius.
		float depth = Nearness.discount(
				context.estimate(rep).distanceTo(context.position()),
				SocialTuning.territoryRadius(context.territoryBase(), context.trait(Trait.DOMINANCE)),
				SocialTuning.TERRITORY_RADIUS_SPREAD);
		// An unreachable rival counts for less.
		float patience = rep.unreachableAt(context.age(), SurvivalTuning.PREY_PATIENCE_TICKS) ? SurvivalTuning.PREY_UNREACHABLE_GATE : 1.0F;
		return Mth.clamp(loudness * patience * depth, 0.0F, 1.0F);
	}

	/**
	 * The press of one rival, held at least at the threshold while an unsettled
	 * dispute with a reachable rival is open.
	 */
	public static float held(DriveContext context, Representation rep) {
		float live = press(context, rep);
		// The settled check is repeated because an open dispute would otherwise lift a settled
		// rival back up to the threshold.
		if (context.disputeOpenWith(rep.id()) && !context.settledWith(rep.id())) {
			// An unreachable rival is not held up, so an open dispute cannot pin the creature to a
			// target it cannot reach.
			if (rep.unreachableAt(context.age(), SurvivalTuning.PREY_PATIENCE_TICKS)) return live;
			return Math.max(live, threshold(context));
		}
		return live;
	}

	/**
	 * The threshold by aggression, from {@link SocialTuning#RIVAL_THETA_KEEN} to
	 * {@link SocialTuning#RIVAL_THETA_RELUCTANT}.
	 */
	public static float threshold(DriveContext context) {
		return BidShape.threshold(context.trait(Trait.AGGRESSION), SocialTuning.RIVAL_THETA_KEEN, SocialTuning.RIVAL_THETA_RELUCTANT);
	}

	/**
	 * The home-advantage gradient at the rival's estimated position.
	 */
	public static float gradientOf(DriveContext context, Representation rep) {
		// Uses the same dominance-scaled radius that press discounts against.
		float radius = SocialTuning.territoryRadius(context.territoryBase(), context.trait(Trait.DOMINANCE));
		double distance = context.estimate(rep).distanceTo(context.position());
		return SocialTuning.gradient(distance, radius);
	}

	/** The rival pressing hardest; null when none does. */
	@Nullable
	public static Representation worstRival(DriveContext context) {
		return Presses.worst(context, RivalDrive::held);
	}

	/** Every known creature with a held press. */
	public static List<Representation> rivals(DriveContext context) {
		List<Representation> out = new ArrayList<>();
		// Order follows context.known(). A creature lifted only by an open dispute is included
		// too.
		for (Representation rep : context.known()) {
			if (held(context, rep) > 0.0F) out.add(rep);
		}
		return out;
	}

}
