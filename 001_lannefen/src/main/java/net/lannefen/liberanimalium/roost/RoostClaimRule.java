package net.lannefen.liberanimalium.roost;

import javax.annotation.Nullable;

/**
 * The rules a roost admits a creature by, with the world reduced to the facts they read.
 */
public final class RoostClaimRule {
	private RoostClaimRule() {}

	/** What the rule reads. */
	public record Facts(
		boolean alreadyHolds,
		int freeSlots,
		boolean tame,
		boolean placedByOwner,
		boolean packWithAll,
		boolean conqueror
	) {}

	/** Why this roost refuses the creature, or {@code null} when it lets it in. */
	@Nullable
	public static String refusal(Facts f) {
		// Holding and fullness are checked before the conqueror bypass, so a conqueror can neither
		// be admitted twice nor overfill the roost.
		if (f.alreadyHolds()) return "already holds it";
		if (f.freeSlots() <= 0) return "full";
		// a recent conqueror passes the remaining checks
		if (f.conqueror()) return null;
		if (f.tame() && !f.placedByOwner()) return "a tame creature claims only a roost its owner built";
		if (!f.packWithAll()) return "held by a creature outside its pack";
		return null;
	}
}
