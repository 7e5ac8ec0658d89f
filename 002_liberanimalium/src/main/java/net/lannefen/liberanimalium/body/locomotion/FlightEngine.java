package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FlightTells;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The {@linkplain LocomotionMode#FLY flight} {@linkplain ModeEngine engine}. Rider and AI input
 * become a heading and a throttle that steer the measured velocity. It also owns flight rotation,
 * the rider rotation deadzone, the AI yaw bank, the throttle, the stall and fold state, and flight
 * collision.
 */
public class FlightEngine implements ModeEngine {
  private FaunaBase body;
  private Attitude2D attitude2D;

  @Override
  public void onAttach(FaunaBase body) {
    this.body = body;
    this.attitude2D = new Attitude2D(body);
  }

  @Override
  public LocomotionMode mode() {
    return LocomotionMode.FLY;
  }

  @Override
  public void tick(SteeringIntent intent) {
    LivingEntity rider = body.getControllingPassenger();

    // With no rider, stall and fold are cleared before AI flight runs, so a later mount does not
    // start from an old latch.
    if (rider == null) {
      stalled = false;
      folded = false;
      tickAI(intent);
      return;
    }

    FaunaFlightRotationComponent attitude = body.componentRegistry.get(FaunaFlightRotationComponent.class);
    // Strafe only counts while the rotation component is rolling and no dodge roll is running.
    // Otherwise it is zero.
    boolean threeD = attitude != null && attitude.isRolling();
    RollComponent rolls = body.componentRegistry.get(RollComponent.class);
    boolean dodging = rolls != null && rolls.dodging();
    double top = body.getAttributeValue(Attributes.FLYING_SPEED);
    float adjustedStrafe = threeD && !dodging ? strafeShare(
        attitude.strafeDrive(),
        PhysicsSheet.of(body).flight().strafeSpeed(),
        body.getThrottleLevel() * top,
        top) : 0.0F;
    float forward = intent.forward();
    // While the orchestrator's eject grace holds, backward input counts as none.
    if (forward < 0.0F && body.getLocomotionOrchestrator().ejectGrace()) forward = 0.0F;
    ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
    float adjustedForward = throttle != null ? throttle.tickThrottleMode(forward) : forward;
    // Read before the update so the code below can spot the tick a fall ends without a stall.
    boolean wasFalling = stalled || folded;
    updateStallAndFold(rider);
    // The deadzone gets the raw intent input, not the throttle-adjusted forward or the strafe
    // share.
    updateRiderRotationDeadzone(rider, intent.forward(), intent.strafe());

    // A pending impulse takes this tick. The flag is cleared and no velocity is servoed, so the
    // applied motion is not overwritten.
    if (body.hasImpulse) {
      body.hasImpulse = false;
      return;
    }

    Vec3 written = calculateTargetFlightVelocity(adjustedStrafe, adjustedForward);
    Vec3 dodge = rolls == null ? Vec3.ZERO : rolls.dodgeStep();
    // Compared by reference: only the shared ZERO instance means there is no dodge step.
    if (dodge != Vec3.ZERO)
      body.move(MoverType.SELF, dodge);
    // While folded, and on the tick a fold or stall ends without a stall, the throttle is set to
    // the measured speed so flight resumes from the speed actually reached.
    if (throttle != null && (folded || wasFalling && !stalled))
      throttle.matchSpeed(body.getDeltaMovement().length());

    if (body.horizontalCollision) {
      // The impact is the part of the written velocity that the collision took away. A slip that
      // clears it cancels the wall hit.
      Vec3 impact = WallHit.impact(written, body.getDeltaMovement());
      if (WallHit.isHit(impact) && !slip(written, impact)) {
        float severity = WallHit.severity(impact, body.getAttributeValue(Attributes.FLYING_SPEED));
        body.getLocomotionOrchestrator()
            .requestWallHit(impact, severity, ModeChangeCause.WALL_HIT);
      }
    }
    
    
  }

  // How many growing nudge distances a slip tries, up to the body's step height.
  private static final int SLIP_STEPS = 4;

  /**
   * Tries to slide past the obstacle. It nudges up, down, then to each side at distances growing
   * to the step height. The first nudge where both the nudged box and the nudged box plus the lost
   * motion are clear is taken, and the written velocity is restored.
   */
  private boolean slip(Vec3 written, Vec3 lost) {
    double reach = body.maxUpStep();
    Vec3 side = new Vec3(-lost.z, 0.0, lost.x).normalize();
    Vec3[] ways = { new Vec3(0.0, 1.0, 0.0), new Vec3(0.0, -1.0, 0.0), side, side.scale(-1.0) };
    AABB box = body.getBoundingBox();
    for (int i = 1; i <= SLIP_STEPS; i++) {
      // Example: a step height of 1.0 tries 0.25, 0.5, 0.75 and 1.0. Smaller distances are tried
      // first, and within a distance the order of ways.
      double distance = reach * i / SLIP_STEPS;
      for (Vec3 way : ways) {
        Vec3 nudge = way.scale(distance);
        if (!body.level().noCollision(body, box.move(nudge)))
          continue;
        if (!body.level().noCollision(body, box.move(nudge.add(lost))))
          continue;
        body.move(MoverType.SELF, nudge.add(lost));
        body.setDeltaMovement(written);
        return true;
      }
    }
    return false;
  }

  private boolean stalled;
  private boolean folded;

  public boolean isStalled() {
    return stalled;
  }

  public boolean isFolded() {
    return folded;
  }

  /**
   * Wings fold while the rider holds sneak. Stall is hysteretic: nose high and slow enters it;
   * only coming back nose-down ends it.
   */
  private void updateStallAndFold(LivingEntity rider) {
    // Outside flight, or during a mode transition, both flags are cleared and neither can latch.
    if (!body.isFlying() || body.getLocomotionOrchestrator().isTransitionActive()) {
      stalled = false;
      folded = false;
      return;
    }
    folded = rider.isShiftKeyDown();
    // STALL
    PhysicsSheet.Flight flight = PhysicsSheet.of(body).flight();
    stalled = stallNext(
        stalled,
        body.getXRot(),
        body.getThrottleLevel(),
        body.getStatSheet().stallSpeed(),
        flight.stallAngle(),
        flight.stallRecoverAngle());
  }

  /**
   * The stall latch, pure so the entry and exit decisions can be driven directly. A stall needs a
   * real {@code stallSpeed}; a body that declares none never stalls.
   */
  static boolean stallNext(boolean stalled, float pitch, float throttle, float stallSpeed,
      float stallAngle, float recoverAngle) {
    // Once stalled, the latch holds until pitch drops below recoverAngle. Entry needs a nose-up
    // pitch of at least stallAngle and throttle below stallSpeed. Example: stallAngle 30 and
    // stallSpeed 0.4 stall at pitch -35 with throttle 0.3.
    if (stalled)
      return pitch < recoverAngle;
    return stallSpeed > 0.0F && pitch <= -stallAngle && throttle < stallSpeed;
  }

  /**
   * AI flight: yaw and pitch chase the intent's targets, the heading error sets a roll target and
   * the roll eases toward it, so the wings come back level as the heading is reached. The throttle
   * still rides AI thrust.
   */
  private void tickAI(SteeringIntent intent) {
    // Measured before the chase turns the body, so the bank answers the full heading error.
    float yawError = Mth.wrapDegrees(intent.yawTarget() - body.getYRot());
    rotationChase(body, intent.yawTarget(), intent.pitchTarget());
    FaunaFlightRotationComponent rotationComp = body.componentRegistry
        .get(FaunaFlightRotationComponent.class);
    if (rotationComp != null) {
      PhysicsSheet.AiBank bank = PhysicsSheet.of(body).aiBank();
      // The roll leans against the sign of the yaw error. Example: perDegree 0.5 and max 30 give
      // -20 for a 40 degree error, and -30 for anything past 60.
      float targetRoll = -Mth.clamp(yawError * bank.perDegree(), -bank.max(), bank.max());
      float rollRate = Mth.clamp(
          PhysicsSheet.of(body).flight().bankRate() * body.getStatSheet().agility(),
          bank.rateMin(),
          bank.rateMax()) * bank.rateScale();
      // Roll moves at most rollRate per tick, so it eases back to level as the error shrinks.
      rotationComp.stepRoll(Mth.approach(rotationComp.getRoll(), targetRoll, rollRate));
    }
    ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
    float adjustedForward = throttle != null ? throttle.tickThrottleModeAI(intent.forward())
        : intent.forward();
    // AI flight has no strafe but passes its vertical demand straight to the servo.
    calculateTargetFlightVelocity(0.0F, adjustedForward, intent.vertical());
  }

  /**
   * The shared rotation step: a yaw turn capped by the turn speed estimate, then the pitch chase.
   */
  static void rotationChase(FaunaBase body, float yawTarget, float pitchTarget) {
    float maxTurnSpeed = calculateMaxTurnSpeed(body);
    float currentYaw = body.getYRot();
    float yawDiff = Mth.wrapDegrees(yawTarget - currentYaw);
    float yawChange = Mth.clamp(yawDiff, -maxTurnSpeed, maxTurnSpeed);
    body.setYRot(currentYaw + yawChange);
    chasePitch(body, pitchTarget);
  }

  /**
   * Chase the pitch target at the stat-driven rate, scaled by
   * {@link PhysicsSheet.Chase#climbFactor} when climbing and {@link PhysicsSheet.Chase#diveFactor}
   * otherwise, then capped by {@link #pitchLimit(FaunaBase)}.
   */
  static void chasePitch(FaunaBase body, float pitchTarget) {
    float currentPitch = body.getXRot();
    // A negative difference raises the nose, so it gets the climb factor.
    float pitchDiff = Mth.wrapDegrees(pitchTarget - currentPitch);
    PhysicsSheet.Chase chase = PhysicsSheet.of(body).chase();
    float maxPitchSpeed = PhysicsSheet.of(body).flight().pitchRate() * body.getStatSheet().agility()
        * chase.pitchScale();
    float cap = pitchDiff < 0.0F ? maxPitchSpeed * chase.climbFactor() : maxPitchSpeed * chase.diveFactor();
    cap = Math.min(cap, pitchLimit(body));
    body.setXRot(currentPitch + Mth.clamp(pitchDiff, -cap, cap));
  }

  /**
   * The most the body's pull can turn its path per tick at its current speed, in degrees. Aquatic
   * bodies are not bounded.
   */
  public static float pitchLimit(FaunaBase body) {
    if (body.isAquatic())
      return Float.MAX_VALUE;
    return pitchLimit(body.flightNumbers().pitchPull(), body.getStatSheet().agility(),
        body.getDeltaMovement().length());
  }

  /**
   * {@link #pitchLimit(FaunaBase)} as the arithmetic only: the faster the body, the less its pull
   * can bend the path, capped at 180 degrees.
   */
  static float pitchLimit(float pull, float agility, double speed) {
    if (pull <= 0.0F)
      return Float.MAX_VALUE; // no pull declared, no bound
    // Example: pull 0.5 and agility 1 give 0.5 rad, about 28.6 degrees, at speed 1. At speed 0.25
    // they give about 114.6 degrees. The 0.001 floor keeps a still body from dividing by zero.
    return (float) Math.min(180.0, Math.toDegrees(pull * agility / Math.max(speed, 0.001)));
  }

  public Vec3 calculateTargetFlightVelocity(float adjustedStrafe, float adjustedForward) {
    return calculateTargetFlightVelocity(adjustedStrafe, adjustedForward, 0.0F);
  }

  public Vec3 calculateTargetFlightVelocity(float adjustedStrafe, float adjustedForward,
      float vertical) {
    float baseSpeed = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
    float targetSpeed = baseSpeed;

    FaunaStateContext context = body.getStateContext();
    // A rider-steered body always takes the dive-break scaling. An AI body takes it only at a
    // calculated pitch of 25 degrees or more.
    boolean isDiveBreakingState = context.isDiveBreaking()
        && (body.steeredByRider() || FlightGait.divingAt(context.getCalculatedPitch()));
    float groundDist = context.getCachedGroundDistance();
    final float throttleMultiplier = body.getThrottleLevel();
    targetSpeed = baseSpeed * throttleMultiplier;
    if (isDiveBreakingState) {
      DiveBreakComponent diveBreak = body.componentRegistry.get(DiveBreakComponent.class);
      if (diveBreak != null) {
        final float speedMultiplier = diveBreak.getDiveBreakSpeedMultiplier(groundDist);
        targetSpeed *= speedMultiplier;
      }
    }

    Vec3 currentVelocity = body.getDeltaMovement();
    PhysicsSheet.Flight flightSheet = PhysicsSheet.of(body).flight();
    flightSheet.verticalDrag();

    Vec3 newVelocity = servo(
        body,
        currentVelocity,
        targetSpeed,
        baseSpeed,
        adjustedForward,
        adjustedStrafe,
        vertical);

    // Stalled or folded wings fall; otherwise water contact drags and lifts the servoed velocity.
    if (stalled || folded) {
      // The fall starts from the current velocity and throws away the servo result. Terminal speed
      // is diveCap times base speed.
      newVelocity = fall(currentVelocity, body.getStatSheet().gravity(), body.diveCap() * baseSpeed);
    } else {
      double share = WaterDepth.share(body);
      if (share > 0.0) {
        PhysicsSheet.Water water = PhysicsSheet.of(body).water();
        // Example: skimDrag 0.1, plungeDrag 0.4 and share 0.5 give keep 0.7.
        double keep = 1.0 - water.skimDrag() - water.plungeDrag() * share;
        double y = waterVertical(newVelocity, share, keep, water.skimBounce());
        newVelocity = new Vec3(newVelocity.x * keep, y + water.plungeLift() * share, newVelocity.z * keep);
        // Water slowed the body below its throttle, so the throttle follows the real speed.
        ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
        float top = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
        // The throttle is only lowered here, never raised.
        if (throttle != null && newVelocity.length() < body.getThrottleLevel() * top)
          throttle.matchSpeed(newVelocity.length());
      }
    }

    body.setDeltaMovement(newVelocity);
    body.move(MoverType.SELF, body.getDeltaMovement());
    return newVelocity;
  }

  /**
   * Vertical speed after water contact. Rising keeps {@code keep} of it; sinking blends between the
   * dragged speed and the breach floor (with a touch of bounce) by how glancing the approach is.
   */
  static double waterVertical(Vec3 velocity, double share, double keep, double bounce) {
    if (velocity.y >= 0.0)
      return velocity.y * keep;
    // Example: y -0.4, share 0.5 and bounce 0.2 give floor -0.16. A flat approach (glance 1) takes
    // the floor, and a straight drop takes y times keep.
    double floor = velocity.y * (1.0 - share) - velocity.y * bounce * share;
    double glance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) / velocity.length();
    return Mth.lerp(glance, velocity.y * keep, floor);
  }

  /**
   * The fall: gravity steps on and the speed is capped at {@code terminal}.
   */
  static Vec3 fall(Vec3 velocity, double gravity, double terminal) {
    Vec3 next = new Vec3(velocity.x, velocity.y - gravity, velocity.z);
    double speed = next.length();
    // The 1e-9 guard stops a near-zero vector from being scaled by a huge ratio.
    return speed > terminal && speed > 1e-9 ? next.scale(terminal / speed) : next;
  }

  /**
   * The rider's strafe as a share of top speed: strafe speed times airspeed, with a hover floor
   * below hover airspeed. Zero when there is no top speed.
   */
  public static float strafeShare(float input, float strafeSpeed, double airspeed, double top) {
    if (top <= 0.0)
      return 0.0f;
    double hover = FlightTells.HOVER_SPEED;
    // Below airspeed 0.15 the strafe has a floor. Example: at airspeed 0 the room is 0.135, so
    // input 1 with top 1 gives 0.135 even when strafeSpeed times airspeed is zero.
    double room = airspeed < hover ? RideTuning.HOVER_STRAFE_SHARE * Math.sqrt(hover * hover - airspeed * airspeed) : 0.0;
    return (float) (input * Math.max(strafeSpeed * airspeed, room) / top);
  }

  public void updateRiderRotationDeadzone(LivingEntity rider, float forwardInput,
      float strafeInput) {
    attitude2D.rider(
        rider,
        forwardInput,
        strafeInput,
        folded,
        stalled,
        rider.getXRot(),
        body.getAccumulatedRoll() * 57.295776F);
  }

  /**
   * The directional force and inertial blending: the current velocity eases toward a target built
   * from pitch, yaw, forward, strafe and vertical input.
   */
  static Vec3 servo(FaunaBase body,
      Vec3 currentVelocity,
      float speed,
      float baseSpeed,
      float forward,
      float strafe,
      float vertical) {
    float pitchRad = (float) Math.toRadians(body.getXRot());
    float cosPitch = Mth.cos(pitchRad);
    float sinPitch = Mth.sin(pitchRad);

    double yDir = 0.0;
    float forwardMultiplier = 1.0F;
    // Only forward thrust outside free look follows the nose. Negative pitch (nose up) gives a
    // positive yDir.
    if (!body.isFreeLooking() && forward > 0.0F) {
      yDir = -sinPitch;
      forwardMultiplier = Math.abs(cosPitch);
    }

    // Example: pitch -30 gives direction (0, 0.5, 0.866), already unit length before the yaw turn.
    Vec3 rawDirection = new Vec3(0.0, yDir, forward > 0.0F ? forwardMultiplier : 0.0);
    Vec3 finalDirection = Vec3.ZERO;
    if (rawDirection.lengthSqr() > 1.0e-7) {
      finalDirection = rawDirection.normalize().yRot(-body.getYRot() * Mth.DEG_TO_RAD);
    }
    
    // Any positive forward asks for full target speed. Zero or backward input adds nothing from
    // this term.
    float inputMagnitude = forward > 0.0F ? 1.0F : 0.0F;
    Vec3 targetVelocity = finalDirection.scale(speed * inputMagnitude);
    if (strafe != 0.0F) {
      // Strafe is scaled by base speed, not by the throttled speed.
      targetVelocity = targetVelocity.add(
          new Vec3(strafe * baseSpeed, 0.0, 0.0).yRot(-body.getYRot() * Mth.DEG_TO_RAD));
    }
    if (vertical != 0.0F) {
      targetVelocity = targetVelocity.add(
          0.0, Mth.clamp(vertical, -1.0F, 1.0F) * baseSpeed, 0.0);
    }

    PhysicsSheet.Flight flightSheet = PhysicsSheet.of(body).flight();
    float dynamicInertiaFactor = flightSheet.response() * body.getStatSheet().agility();
    float dynamicVerticalDrag = flightSheet.verticalDrag();
    
    // A higher throttle makes the velocity answer the target more slowly.
    float throttle = body.getThrottleLevel();
    float inertiaScale = 1.0F - Mth.clamp(throttle, 0.0F, 2.0F)
        * PhysicsSheet.of(body).throttle().responsePenalty();
    // Example: throttle 1 and a penalty of 0.3 leave 70% of the response factor.
    dynamicInertiaFactor *= inertiaScale;

    Vec3 newVelocity = currentVelocity.lerp(targetVelocity, dynamicInertiaFactor);
    // Vertical drag is applied after blending, on every servo step.
    return new Vec3(newVelocity.x, newVelocity.y * dynamicVerticalDrag, newVelocity.z);
  }

  /**
   * The {@link #maxTurnSpeed} estimate at the body's current speed.
   */
  private static float calculateMaxTurnSpeed(FaunaBase body) {
    return maxTurnSpeed(body, body.getDeltaMovement().length());
  }

  /**
   * The speed-gated turn estimate: the turn rate times agility, reduced by a speed penalty at the
   * speed asked.
   */
  public static float maxTurnSpeed(FaunaBase body, double speed) {
    PhysicsSheet.Flight flight = body.flightNumbers();
    // Example: turnRate 10, agility 1, penalty 2 and speed 0.5 give 5 degrees per tick.
    return (float) (flight.turnRate() * body.getStatSheet().agility()
        / (1.0 + speed * flight.turnSpeedPenalty()));
  }
}
