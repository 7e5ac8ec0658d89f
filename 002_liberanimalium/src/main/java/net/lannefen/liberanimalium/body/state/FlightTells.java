package net.lannefen.liberanimalium.body.state;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * FlightTells - motion readings of a flying body: {@link #hovering}, {@link #climbing},
 * and {@link #rollDegrees}/{@link #upsideDown}.
 */
public final class FlightTells {

  /** Speed below which a flier reads as hovering. */
  public static final double HOVER_SPEED = 0.15f;

  /**
   * True when the body reads as hovering: a body that cannot fly always does; a flier does when its
   * motion (as {@link RiderMotion} reports it) is slow horizontally and nearly still vertically.
   */
  public static boolean hovering(FaunaBase body) {
    // A body that cannot fly always reads as hovering.
    if (!body.supportsFlying()) return true;
    Vec3 velocity = RiderMotion.of(body);
    // Squared speeds are compared. HOVER_SPEED is a float widened to double, so it is slightly
    // above 0.15.
    return velocity.horizontalDistanceSqr() < HOVER_SPEED * HOVER_SPEED && Math.abs(velocity.y) < 0.05;
  }

  /**
   * Climb hysteresis thresholds: a climb is entered on the ENTER values and only left once the
   * reading drops below the EXIT values.
   */
  static final float CLIMB_PITCH_ENTER = -30.0f;
  /**
   * Negative pitch is nose-up. A climb is entered below -30 degrees and held until the pitch rises
   * above -20.
   */
  static final float CLIMB_PITCH_EXIT = -20.0f;
  static final double CLIMB_RISE_ENTER = 0.08;
  static final double CLIMB_RISE_EXIT = 0.04;
  // Player-ridden bodies climb on the upward share of their motion alone.
  static final double RIDDEN_CLIMB_ENTER = 0.50;
  static final double RIDDEN_CLIMB_EXIT = 0.40;

  /** Climb reading with its hysteresis memory kept in the body's state context, when there is one. */
  public static boolean climbing(FaunaBase body) {
    FaunaStateContext ctx = body.getStateContext();
    // With no context the memory is always false, so the ENTER thresholds always apply.
    boolean climbing = climbing(body, ctx != null && ctx.climbTold());
    if (ctx != null) ctx.tellClimb(climbing);
    return climbing;
  }

  /**
   * Climb reading from explicit memory. A player-ridden body climbs on the upward share of its motion;
   * otherwise the body must also pitch nose-up. Either way the climb must be driven: accelerating,
   * boosting, rising fast enough while not player-ridden, or lifting off the ground.
   */
  static boolean climbing(FaunaBase body, boolean wasClimbing) {
    Vec3 v = RiderMotion.of(body);
    double speedNow = v.length();
    // Guard the division for a body that is nearly still.
    double ratio = speedNow > 0.01 ? v.y / speedNow : 0;
    boolean ridden = body.isVehicle() && body.getControllingPassenger() instanceof Player;
    boolean risingNow;
    if (ridden) {
      // Ridden climbs are entered above 0.5 and held while above 0.4.
      risingNow = ratio > (wasClimbing ? RIDDEN_CLIMB_EXIT : RIDDEN_CLIMB_ENTER);
    } else {
      risingNow = body.getXRot() < (wasClimbing ? CLIMB_PITCH_EXIT : CLIMB_PITCH_ENTER)
          && ratio > (wasClimbing ? 0.0 : 0.05);
    }
    // The lift-off clause applies to ridden bodies too.
    return risingNow && (body.isAccelerating() || body.isBoosting()
        || (!ridden && v.y > (wasClimbing ? CLIMB_RISE_EXIT : CLIMB_RISE_ENTER))
        || (body.onGround() && v.y > 0.01));
  }

  /**
   * The roll in degrees (wrapped) of a player-ridden body, from its flight rotation component; zero
   * otherwise or when there is no such component.
   */
  public static float rollDegrees(FaunaBase body) {
    // An unridden body, or one ridden by a non-player, reads 0 and so is never upside down.
    if (!(body.isVehicle() && body.getControllingPassenger() instanceof Player)) return 0;
    FaunaFlightRotationComponent rotComp =
        body.componentRegistry.get(FaunaFlightRotationComponent.class);
    // The wrap brings the roll into [-180, 180). A roll of 200 wraps to -160 and counts as
    // inverted.
    return rotComp == null ? 0 : Mth.wrapDegrees(rotComp.getRoll());
  }

  /**
   * Roll beyond which the body reads as upside down.
   */
  public static final float UPSIDE_DOWN_DEGREES = 140f;

  /** Whether the body is rolled nearly inverted, read through {@link #rollDegrees}. */
  public static boolean upsideDown(FaunaBase body) {
    // This is strictly greater, so a roll of exactly 140 is not upside down.
    return Math.abs(rollDegrees(body)) > UPSIDE_DOWN_DEGREES;
  }

}
