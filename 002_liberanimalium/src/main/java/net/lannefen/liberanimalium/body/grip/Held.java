package net.lannefen.liberanimalium.body.grip;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * An entity that a fauna body can hold.
 */
public interface Held {

	/** The fauna holding this entity, null while free. */
	@Nullable
	FaunaBase liberanimalium$holder();

	/** Sets the holder, or clears it with null. */
	void liberanimalium$setHolder(@Nullable FaunaBase holder);

	/** The held entity's pin state. */
	Pin liberanimalium$pin();

	/**
	 * Where the held entity is pinned, how it moves and how it flies once let go.
	 */
	final class Pin {
		/**
		 * Plain mutable fields with no synchronization, so reads and writes belong on one thread.
		 */
		public double x, y, z;
		public double xO, yO, zO;

		public double vx, vy, vz;
		public float yaw;
		public float yawO;

		public boolean placed;

		public int thrown;

		/**
		 * drag starts at 1. Every other field starts at zero or false.
		 */
		public float drag = 1f;

		public double flyX, flyZ;
	}
}
