package net.lannefen.liberanimalium.anim.rig;

import java.util.Locale;

import net.lannefen.liberanimalium.anim.molang.Namespace;

/**
 * The gait values animations may query, under the {@link #PREFIX} namespace.
 */
public final class GaitQueries {
	/**
	 * Holds constants only; never instantiated.
	 */
	private GaitQueries() {}

	/** The query prefix for everything in this file. */
	public static final String PREFIX = "gait.";

	/** The queryable gait values. */
	public enum Var {
		FRONT_SWAY, REAR_SWAY, FRONT_LIFT, REAR_LIFT, FRONT_STRIDE, REAR_STRIDE,
		SWAY, LIFT, STRIDE,
		SPEED, FORWARD_SPEED, LATERAL_SPEED,
		YAW_RATE,
		ACCEL_FORWARD, ACCEL_RIGHT,
		SUPPORT_RIGHT, SUPPORT_FORWARD;

		/** The variable count, for sizing a fixed value array. */
		public static final int COUNT = values().length;

		/** The lowercase name queries use for this value. */
		public final String key = name().toLowerCase(Locale.ROOT);

		/** The value {@code key} names, or {@code null}. */
		public static Var byKey(String key) {
			// Exact match against the Locale.ROOT lowercase names, so "SWAY" is not found. A null
			// or unknown key gives null.
			for (Var v : values()) if (v.key.equals(key)) return v;
			return null;
		}
	}

	/** The namespace of all gait queries: prefix plus lowercase keys. */
	public static final Namespace NS = new Namespace(PREFIX, Var.values());
}
