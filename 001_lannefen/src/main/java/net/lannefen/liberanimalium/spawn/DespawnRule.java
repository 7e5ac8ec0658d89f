package net.lannefen.liberanimalium.spawn;

import javax.annotation.Nullable;

/**
 * Decides when a wild creature may despawn: only after it has been unwatched long enough,
 * and then by a chance each tick. Facts such as a roost, taming or persistence refuse it.
 */
public final class DespawnRule {
	private DespawnRule() {
	}

	/** The facts that decide whether a creature may despawn. */
	public record Facts(boolean roosted, boolean tame, boolean persistent, boolean courted, boolean held,
		boolean paired, long lifeTicks) {
	}

	/** True when no fact refuses despawning. */
	public static boolean mayDespawn(Facts facts) {
		return refusal(facts) == null;
	}

	/** Resets the unwatched count when a player is near enough, otherwise counts one tick up. */
	public static int unwatched(int ticks, double nearestPlayer, SpawnSettings.Despawn despawn) {
		if (nearestPlayer <= despawn.safeRadius())
			return 0;
		// Saturate instead of overflowing.
		return ticks == Integer.MAX_VALUE ? ticks : ticks + 1;
	}

	/** True once unwatched long enough and the roll falls under the per-tick chance. */
	public static boolean timeUp(int ticks, double roll, SpawnSettings.Despawn despawn) {
		return ticks >= despawn.unwatchedTicks() && roll < despawn.chancePerTick();
	}

	/** Probability of surviving gap more unwatched ticks after before ticks already unwatched. */
	public static double survives(int before, long gap, SpawnSettings.Despawn despawn) {
		// Only ticks past the unwatched threshold can despawn. Example: with a threshold of 6000,
		// before 0 and gap 10000 give 4000, while before 8000 and gap 1000 give 1000.
		long over = Math.max(0, before + gap - Math.max(before, despawn.unwatchedTicks()));
		if (over == 0 || despawn.chancePerTick() <= 0)
			return 1;
		if (despawn.chancePerTick() >= 1)
			return 0;
		// (1 - p)^over, computed through log1p so it stays accurate when p is tiny.
		return Math.exp(over * Math.log1p(-despawn.chancePerTick()));
	}

	/** Whether a creature unseen for this long has more likely than not despawned. */
	public static boolean likelyGone(long away, SpawnSettings.Despawn despawn) {
		// This assumes the count was 0 when last seen, so the whole absence must first pass the
		// threshold.
		return survives(0, away, despawn) < 0.5;
	}

	/** True if any fact other than age exempts the creature. */
	public static boolean lasting(Facts facts) {
		// Age is left out: a young creature is not lasting and may still expire from the book.
		return facts.roosted() || facts.tame() || facts.persistent() || facts.courted()
			|| facts.held() || facts.paired();
	}

	/** The first reason against despawning; null when it may despawn. */
	@Nullable
	public static String refusal(Facts facts) {
		// The order of these checks decides which reason is reported when several facts apply.
		if (facts.roosted())
			return "holds a roost";
		if (facts.tame())
			return "tame";
		if (facts.persistent())
			return "persistent";
		if (facts.courted())
			return "a player has started taming it";
		if (facts.held())
			return "leashed";
		if (facts.paired())
			return "in a pair session";
		if (facts.lifeTicks() < SpawnTuning.MIN_LIFE_TICKS)
			return "younger than one spawn period";
		return null;
	}
}
