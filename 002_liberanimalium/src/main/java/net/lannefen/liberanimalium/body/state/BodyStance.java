package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * BodyStance - the body's stance predicates, shared so every reader uses the same condition.
 */
public final class BodyStance {

  /** Horizontal speed² at or below this reads as resting (0.05 squared). */
  private static final double REST_MAX_SPEED_SQ = 0.0025;

  /**
   * Static predicates only; no instances.
   */
  private BodyStance() {}

  /** Horizontal motion at rest. */
  private static boolean resting(FaunaBase body) {
    // Only horizontal motion counts, so a body falling straight down still reads as resting.
    return body.getDeltaMovement().horizontalDistanceSqr() <= REST_MAX_SPEED_SQ;
  }

  /** Ordered to sit, at rest, not carrying a passenger and not incapacitated. */
  public static boolean sitting(FaunaBase body) {
    // Incapacitation overrides the sit order.
    return resting(body) && !body.isVehicle()
        && body.getSyncedIsOrderedToSit() && !incapacitated(body);
  }

  /** Tame and flagged incapacitated by the synced state. */
  public static boolean incapacitated(FaunaBase body) {
    // An untamed body never reads incapacitated, whatever the synced flag says.
    return body.isTame() && body.getSyncedIsIncapacitated();
  }

  /**
   * A flier boosting while not yet flying, on the ground or in water but not submerged.
   */
  public static boolean chargingTakeoff(FaunaBase body) {
    // A submerged body never charges a takeoff, even while boosting.
    return body.supportsFlying() && body.isBoosting()
        && !body.isFlying() && (body.onGround() || body.isInWater()) && !body.isUnderWater();
  }
}
