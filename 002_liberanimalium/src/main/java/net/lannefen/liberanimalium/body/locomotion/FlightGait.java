package net.lannefen.liberanimalium.body.locomotion;

import net.minecraft.world.phys.Vec3;

/**
 * The flight gait as pure statics over plain scalars: the nose read off the demand line, the dive
 * attitude test, the flight path pitch and the smoothed velocity.
 */
public final class FlightGait {

  private FlightGait() {}

  /**
   * The lowest throttle the nose will read. Below it the nose is
   * {@linkplain #NOSE_UNAVAILABLE unavailable} rather than defaulted to level.
   */
  public static final double MIN_NOSE_THROTTLE = 0.1;

  /** Marker: below {@linkplain #MIN_NOSE_THROTTLE the floor} there is no nose to show. */
  public static final float NOSE_UNAVAILABLE = Float.NaN;

  /** The largest nose pitch, in degrees. */
  public static final float MAX_PITCH_DEGREES = 65.0F;

  /** Where "diving" begins, in degrees. */
  public static final float DIVE_ATTITUDE_DEGREES = 25.0F;

  /** How far the smoothed velocity follows the current one each step. */
  public static final float PATH_TELL_FOLLOW = 1.0F / 3.0F;

  /**
   * The nose, in degrees, read off the vertical demand over the throttle. Below
   * {@link #MIN_NOSE_THROTTLE} it returns {@link #NOSE_UNAVAILABLE} instead of zero.
   */
  public static float noseFor(double verticalDemand, double throttle) {
    // The floor also keeps the slope's division away from a zero throttle.
    if (throttle < MIN_NOSE_THROTTLE)
      return NOSE_UNAVAILABLE;
    double slope = verticalDemand / throttle;
    // Example: demand 0.5 at throttle 1 gives atan 0.5, about 26.6, negated to -26.6.
    return (float) -Math.toDegrees(Math.atan(slope));
  }

  /** Is there an attitude to draw? */
  public static boolean hasNose(float nose) {
    return !Float.isNaN(nose);
  }

  /** Does this calculated pitch read as diving? */
  public static boolean divingAt(float calculatedPitch) {
    // Exactly 25 degrees counts as diving.
    return calculatedPitch >= DIVE_ATTITUDE_DEGREES;
  }

  /**
   * The angle of the body's own flight path in degrees, scaled down by how far the speed falls
   * short of {@code hoverThreshold}. Zero when the body is practically still.
   */
  public static float pathPitch(double verticalVelocity, double horizontalSpeed, double hoverThreshold) {
    double horizontal = Math.max(0.0, horizontalSpeed);
    if (horizontal < 1.0e-4 && Math.abs(verticalVelocity) < 1.0e-4)
      return 0.0F;
    double path = Math.toDegrees(Math.atan2(-verticalVelocity, horizontal));
    double speed = Math.sqrt(horizontal * horizontal + verticalVelocity * verticalVelocity);
    // Example: hover threshold 0.2 at speed 0.1 gives authority 0.5, so the path angle is halved.
    double authority = Math.min(1.0, speed / Math.max(1.0e-4, hoverThreshold));
    return (float) (path * authority);
  }

  /**
   * The smoothed velocity one step toward {@code now}, moving {@link #PATH_TELL_FOLLOW} of the gap.
   * With no smoothed velocity yet, {@code now} itself.
   */
  public static Vec3 followVelocity(Vec3 smoothed, Vec3 now) {
    if (smoothed == null)
      return now;
    // Example: smoothed 0 and now 3 give 1, then 1.67 on the next step.
    return smoothed.add(now.subtract(smoothed).scale(PATH_TELL_FOLLOW));
  }
}
