package net.lannefen.liberanimalium.body.grip;

/** Where a body's grip stands. */
public enum GripState {
	/** Not holding anything. */
	NONE,
	/** Closing on a target. */
	REACHING,
	/** Holding. */
	HOLDING;

	/**
	 * values() returns a fresh array on each call, so it is cached once here.
	 */
	private static final GripState[] VALUES = values();

	/** The state with this ordinal, NONE when out of range. */
	public static GripState of(int ordinal) {
		// An unknown ordinal reads as NONE rather than throwing.
		return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : NONE;
	}
}
