package net.lannefen.liberanimalium.fauna.api;

/**
 * The confront stance of an intent; {@link #outranks} orders stances from
 * NONE up to RETREAT.
 */
public enum Stance {
	NONE,
	SOFT_REPEL,
	POSTURE,
	ADVANCE,
	RETREAT;

	public boolean outranks(Stance other) {
		return rank() > other.rank();
	}

	private int rank() {
		// Ranks are explicit, so reordering constants leaves outranks unchanged; equal stances
		// never outrank.
		return switch (this) {
			case NONE -> 0;
			case SOFT_REPEL -> 1;
			case POSTURE -> 2;
			case ADVANCE -> 3;
			case RETREAT -> 4;
		};
	}
}
