package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * One remembered touch.
 *
 * @param sourceId  who touched (entity or player UUID)
 * @param kind      their kind
 * @param position  where it happened
 * @param tick      when it happened
 * @param heldTicks how long the touch lasted
 * @param fits      whether the toucher's body fit
 * @param hand      how the hand met the body
 */
public record Touch(UUID sourceId, Kind kind, Vec3 position, long tick, int heldTicks,
					boolean fits, Hand hand) {

	/** How a touch is given. */
	public enum Hand {
		/** A single touch of the hand. */
		CLICK,
		/** A hand held out within reach. */
		HELD_OUT,
		/** A stroke along the body. */
		STROKE
	}

	/** A plain touch of the hand. */
	public Touch(UUID sourceId, Kind kind, Vec3 position, long tick, int heldTicks, boolean fits) {
		this(sourceId, kind, position, tick, heldTicks, fits, Hand.CLICK);
	}
}
