package net.lannefen.liberanimalium.fauna.know;

import net.minecraft.world.phys.Vec3;

/**
 * Answers "where is that {@link Representation}".
 */
public interface PositionEstimator {

	/** Where this mind believes the representation is at game-time {@code now}. */
	Vec3 estimate(Representation r, long now, float senseRadius);
}
