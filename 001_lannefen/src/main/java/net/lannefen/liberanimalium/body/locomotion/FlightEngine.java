package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.FaunaStateContext;
import net.lannefen.liberanimalium.body.state.FlightTells;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.DiveBreakComponent;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.chassis.component.ThrottleComponent;
import net.lannefen.liberanimalium.config.WindSettings;
import net.lannefen.liberanimalium.interop.Winds;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The {@link LocomotionMode#FLY} posture as an engine: flight and its collision response.
 *
 * <p>Owns the attitude slews (via {@link Attitude2D}), the static steering maths as turn and bank
 * numbers, the wind response, and the collision feedback loop when the entity rams a wall.
 */
public class FlightEngine implements ModeEngine {

    private FaunaBase body;
    private Attitude2D attitude2D;
    private static final int SLIP_STEPS = 4;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
        this.attitude2D = new Attitude2D(host);
    }

    @Override
    public LocomotionMode mode() {
        return LocomotionMode.FLY;
    }

    @Override
    public void tick(SteeringIntent intent) {
        LivingEntity rider = body.getControllingPassenger();
        if (rider == null) {
            // No rider: route the steering intent through the AI-flight path.
            stalled = false;
            folded = false;
            tickAI(intent);
            return;
        }
        FaunaFlightRotationComponent attitude = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        boolean threeD = attitude != null && attitude.isRolling();
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        boolean dodging = rolls != null && rolls.dodging();
        double top = body.getAttributeValue(Attributes.FLYING_SPEED);
        // Strafe only applies during a 3D roll. During a dodge the dodge itself is the maneuver,
        // so the rider cannot strafe at all.
        float adjustedStrafe = threeD && !dodging ? strafeShare(attitude.strafeDrive(), PhysicsSheet.of(body).flight().strafeSpeed(), body.getThrottleLevel() * top, top) : 0f;
        // Reverse input is dropped while the eject grace is running.
        float forward = intent.forward();
        // Only reverse input is dropped. Forward and strafe still pass through during the grace.
        if (forward < 0f && body.getLocomotionOrchestrator().ejectGrace()) {
            forward = 0f;
        }
        ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
        float adjustedForward = throttle != null ? throttle.tickThrottleMode(forward) : forward;
        boolean wasFalling = stalled || folded;
        updateStallAndFold(rider);
        updateRiderRotationDeadzone(rider, intent.forward(), intent.strafe());
        // An impulse set elsewhere wins for this tick. Stall, fold and the deadzone are already
        // updated, but no flight velocity is written.
        if (body.hasImpulse) {
            body.hasImpulse = false;
            return;
        }
        Vec3 written = calculateTargetFlightVelocity(adjustedStrafe, adjustedForward);
        Vec3 dodge = rolls == null ? Vec3.ZERO : rolls.dodgeStep();
        // This tests identity against the shared ZERO constant. A step built as a fresh zero
        // vector still passes and makes a zero-length move.
        if (dodge != Vec3.ZERO) {
            body.move(MoverType.SELF, dodge);
        }
        // While folded, and on the tick a fall ends, the throttle is set to the real speed. This
        // keeps the servo from snapping back to the old throttle speed.
        if (throttle != null && (folded || (wasFalling && !stalled))) {
            throttle.matchSpeed(body.getDeltaMovement().length());
        }
        if (body.horizontalCollision) {
            // The wall test answers to the movement as it landed, not as it was written. A body that can
            // slip past the block keeps flying; a body pinned against a wall is a crash and reports a wall hit.
            Vec3 impact = WallHit.impact(written, body.getDeltaMovement());
            // A successful slip has already moved the body and restored its velocity, so no wall
            // hit is raised.
            if (WallHit.isHit(impact) && !slip(written, impact)) {
                float severity = WallHit.severity(impact, body.getAttributeValue(Attributes.FLYING_SPEED));
                body.getLocomotionOrchestrator().requestWallHit(impact, severity, ModeChangeCause.WALL_HIT);
            }
        }
    }

    /**
     * Tries to carry the lost motion past the obstacle. Nudges up, down, and then sideways along the
     * wall in growing steps up to the step height; the first nudge that leaves room for both the nudge
     * and the lost motion is taken.
     */
    private boolean slip(Vec3 written, Vec3 lost) {
        double reach = body.maxUpStep();
        // "Sideways" is taken from the lost motion, not the facing, which can point in a direction the
        // fauna was not going.
        Vec3 side = new Vec3(-lost.z, 0.0, lost.x).normalize();
        Vec3[] ways = {new Vec3(0, 1, 0), new Vec3(0, -1, 0), side, side.scale(-1.0)};
        AABB box = body.getBoundingBox();
        // The smallest distance is tried in all four directions before any larger one. With a step
        // height of 1.0 the distances are 0.25, 0.5, 0.75 and 1.0, which makes up to 16 tries with
        // two collision checks each.
        for (int i = 1; i <= SLIP_STEPS; i++) {
            double distance = reach * i / SLIP_STEPS;
            for (Vec3 way : ways) {
                Vec3 nudge = way.scale(distance);
                // Empty space is not enough. A nudge that is free but still blocks the lost component
                // clears nothing, and the next tick lands in the same wall.
                if (body.level().noCollision(body, box.move(nudge))
                        && body.level().noCollision(body, box.move(nudge.add(lost)))) {
                    body.move(MoverType.SELF, nudge.add(lost));
                    // Keep the written velocity so the slide does not cost speed.
                    body.setDeltaMovement(written);
                    return true;
                }
            }
        }
        return false;
    }

    private Vec3 carried = Vec3.ZERO;
    private int carriedAt = Integer.MIN_VALUE;

    private static final double RIDGE_REACH = 6.0;
    private static final double RIDGE_FULL_ABOVE = 4.0;
    private static final double RIDGE_FADE = 20.0;

    /**
     * The wind carried this tick, including the ridge lift, scaled by the configured flight wind.
     */
    private Vec3 carry(PhysicsSheet.Flight flightSheet) {
        Vec3 air = air(body).scale(WindSettings.now().flight());
        // The wing holds the windHold share of the crosswind; the rest carries the body.
        double across = across(body, air) * flightSheet.windHold();
        double yaw = Math.toRadians(body.getYRot());
        // Subtracts the held share along the same lateral axis that across() projects on. With
        // across 0.2 and windHold 0.75, 0.15 is removed and 0.05 of crosswind still drifts the
        // body.
        return air.subtract(-Math.cos(yaw) * across, 0.0, -Math.sin(yaw) * across);
    }

    /**
     * The wind as it reaches this body, scaled by the flight and weight-class wind factors, with the
     * ridge lift as its vertical part. Zero when the sheet is not loaded or the body is in water.
     */
    public static Vec3 air(FaunaBase body) {
        // The comparison is negated so that a NaN share counts as not in water.
        if (PhysicsSheet.loaded() && !(WaterDepth.share(body) > 0.0)) {
            PhysicsSheet sheet = PhysicsSheet.of(body);
            float scale = sheet.flight().wind() * sheet.weight(body.getWeightClass()).wind();
            // A zero or negative scale returns before the wind is sampled.
            if (scale <= 0f) return Vec3.ZERO;
            Vec3 wind = Winds.at(body.level(), body.getX(), body.getY() + body.getBbHeight() * 0.5, body.getZ()).scale(scale);
            return new Vec3(wind.x, ridgeLift(body, wind) * sheet.flight().ridgeLift(), wind.z);
        }
        return Vec3.ZERO;
    }

    /**
     * The updraft a ridge throws up. Horizontal wind meeting rising ground gives lift: the ground height
     * under the body is compared with the height six blocks ahead in the wind's direction. The wind has to
     * be blowing, the ground has to rise, and the lift fades as the body climbs above the higher of the two.
     */
    static double ridgeLift(FaunaBase body, Vec3 wind) {
        double speed = wind.horizontalDistance();
        if (speed < 1.0E-5) return 0.0;
        Level level = body.level();
        double dx = wind.x / speed, dz = wind.z / speed;
        BlockPos under = BlockPos.containing(body.getX(), body.getY(), body.getZ());
        BlockPos ahead = BlockPos.containing(body.getX() + dx * RIDGE_REACH, body.getY(), body.getZ() + dz * RIDGE_REACH);
        // No lift is given over unloaded positions, so heights are only read where the chunk is
        // loaded.
        if (!level.isLoaded(under) || !level.isLoaded(ahead)) return 0.0;
        // Leaves do not count as ground.
        Heightmap.Types surface = Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        int below = level.getHeight(surface, under.getX(), under.getZ());
        int rise = level.getHeight(surface, ahead.getX(), ahead.getZ());
        // The slope is clamped to [0, 1], so a rise of 6 blocks or more over the 6-block reach
        // gives full lift. Falling ground gives none.
        double slope = Mth.clamp((rise - below) / RIDGE_REACH, 0.0, 1.0);
        if (slope <= 0.0) return 0.0;
        double above = body.getY() - Math.max(below, rise);
        // Lift is full up to 4 blocks above the higher ground and fades to zero at 24. Example:
        // ground 64, ahead 67, body at 72, wind 0.3: slope 0.5, near 0.95, lift about 0.14.
        double near = Mth.clamp(1.0 - (above - RIDGE_FULL_ABOVE) / RIDGE_FADE, 0.0, 1.0);
        // Lift scales with the horizontal wind speed.
        return speed * slope * near;
    }

    /**
     * The crosswind component of {@code air} relative to the body's heading.
     */
    public static double across(FaunaBase body, Vec3 air) {
        double yaw = Math.toRadians(body.getYRot());
        return air.x * -Math.cos(yaw) + air.z * -Math.sin(yaw);
    }

    public static double along(FaunaBase body, Vec3 air) {
        double yaw = Math.toRadians(body.getYRot());
        return air.x * -Math.sin(yaw) + air.z * Math.cos(yaw);
    }

    /** Wind along the flight path, divided by the body's wind scale. */
    private static double tail(FaunaBase body) {
        PhysicsSheet sheet = PhysicsSheet.of(body);
        float scale = sheet.flight().wind() * sheet.weight(body.getWeightClass()).wind();
        if (scale <= 0f) return 0.0;
        // Dividing by the body's scale gives back the level wind along the heading, without the
        // body factors. Positive is tailwind, negative is headwind.
        return along(body, air(body)) / scale;
    }

    /** Stamina cost factor from the wind along the flight path. */
    public static float staminaShare(FaunaBase body) {
        if (!PhysicsSheet.loaded()) return 1.0f;
        // Clamped to [0.4, 2.0].
        return (float) net.minecraft.util.Mth.clamp(
                1.0 - PhysicsSheet.of(body).flight().windStamina() * tail(body),
                0.4, 2.0);
    }

    /** Signed head/tail component of the level wind, scaled by the body's wind factors. */
    public static double blownAlong(FaunaBase body) {
        if (!PhysicsSheet.loaded() || WaterDepth.share(body) > 0.0) return 0.0;
        PhysicsSheet sheet = PhysicsSheet.of(body);
        double scale = sheet.flight().wind() * sheet.weight(body.getWeightClass()).wind()
                * WindSettings.now().flight();
        if (scale <= 0.0) return 0.0;
        Vec3 wind = Winds.at(body.level(), body.getX(), body.getY() + body.getBbHeight() * 0.5, body.getZ());
        return along(body, wind) * scale;
    }

    /** The bleed a headwind inflicts on airspeed: headwind times the bleed factor. */
    public static float headwindBleed(FaunaBase body) {
        if (!PhysicsSheet.loaded()) return 0.0f;
        float bleed = PhysicsSheet.of(body).flight().windBleed();
        if (bleed <= 0f) return 0.0f;
        // Only a headwind (negative tail) bleeds speed. A tailwind gives zero.
        return (float) (bleed * Math.max(0.0, -tail(body)));
    }

    /** Launch share against the wind along the heading. */
    public static float takeoffShare(FaunaBase body) {
        if (!PhysicsSheet.loaded()) return 1.0f;
        // Tail is clamped to [-1, 1], so the share stays within 1 ± windTakeoff. With windTakeoff
        // 0.2 and full tailwind the share is 0.8.
        return (float) (1.0 - PhysicsSheet.of(body).flight().windTakeoff()
                * net.minecraft.util.Mth.clamp(tail(body), -1.0, 1.0));
    }

    /** The wind carried in the last tick, or zero if it was not recorded recently. */
    public Vec3 carried() {
        // The value stays valid for the tick it was recorded and the next one.
        return carriedAt >= body.tickCount - 1 ? carried : Vec3.ZERO;
    }

    // ----- Stall state machine -----
    private boolean stalled;
    private boolean folded;

    /** True while below the stall speed and nosed steeply down. */
    public boolean isStalled() {
        return stalled;
    }

    /** True while the rider holds sneak to fold the wings. */
    public boolean isFolded() {
        return folded;
    }

    private void updateStallAndFold(LivingEntity rider) {
        if (!body.isFlying() || body.getLocomotionOrchestrator().isTransitionActive()) {
            stalled = false;
            folded = false;
            return;
        }
        // Holding sneak folds the wings and the body surrenders to gravity.
        folded = rider.isShiftKeyDown();
        PhysicsSheet.Flight flight = PhysicsSheet.of(body).flight();
        stalled = stallNext(stalled, body.getXRot(), body.getThrottleLevel(), body.getStatSheet().stallSpeed(),
            flight.stallAngle(), flight.stallRecoverAngle());
    }

    /** Enter with a steep nose-down pitch and throttle below the stall speed; exit once the pitch
     *  reaches {@code recoverAngle}. The spread between {@code enterAngle} and {@code recoverAngle}
     *  is the hysteresis dead zone that prevents flicker. */
    static boolean stallNext(boolean stalled, float xRot, float throttleLevel,
                             float stallSpeed, float enterAngle, float recoverAngle) {
        // Hysteresis: once stalled, only the pitch decides, and throttle is ignored. With
        // enterAngle 30 and recoverAngle -10, the stall starts at xRot -30 or lower and ends only
        // when xRot reaches -10. A stallSpeed of zero or less means the body can never enter a
        // stall.
        if (stalled) return xRot < recoverAngle;
        return stallSpeed > 0.0F && xRot <= -enterAngle
            && throttleLevel < stallSpeed;
    }

    // -----------------------------------------------------------------------
    // AI-only flight
    // -----------------------------------------------------------------------

    /**
     * AI-flight tick. Apply steering intent's yaw / pitch / roll / throttle without consulting
     * a rider seat. Rotation servos via a bounded-turn chase; physics reuses the shared
     * {@link #calculateTargetFlightVelocity} servo path with strafe pinned to zero.
     * {@code SteeringIntent.vertical} threads into the servo so flying entities can climb / descend.
     */
    private void tickAI(SteeringIntent intent) {
        // The error is taken before rotationChase turns the body, so the bank follows the error at
        // the start of the tick.
        float yawError = Mth.wrapDegrees(intent.yawTarget() - body.getYRot());
        rotationChase(body, intent.yawTarget(), intent.pitchTarget());
        FaunaFlightRotationComponent rotationComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotationComp != null) {
            PhysicsSheet.AiBank bank = PhysicsSheet.of(body).aiBank();
            // The roll is opposite in sign to the yaw error and is capped at ±max.
            float targetRoll = -Mth.clamp(yawError * bank.perDegree(), -bank.max(), bank.max());
            float rollRate = Mth.clamp(PhysicsSheet.of(body).flight().bankRate() * body.getStatSheet().agility(), bank.rateMin(), bank.rateMax()) * bank.rateScale();
            rotationComp.stepRoll(Mth.approach(rotationComp.getRoll(), targetRoll, rollRate));
        }
        ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
        float adjustedForward = throttle != null ? throttle.tickThrottleModeAI(intent.forward()) : intent.forward();
        calculateTargetFlightVelocity(0f, adjustedForward, intent.vertical());
    }

    /**
     * Turns the body's yaw toward {@code yawTarget} within its turn rate, then chases the pitch.
     */
    static void rotationChase(FaunaBase body, float yawTarget, float pitchTarget) {
        // ----- Yaw: bounded turning radius -----
        float maxTurnSpeed = calculateMaxTurnSpeed(body);
        float currentYaw = body.getYRot();
        float yawError = Mth.wrapDegrees(yawTarget - currentYaw);
        float yawChange = Mth.clamp(yawError, -maxTurnSpeed, maxTurnSpeed);
        body.setYRot(currentYaw + yawChange);

        // ----- Pitch: pitch authority scaled by stat sheet -----
        chasePitch(body, pitchTarget);
    }

    /**
     * Steps {@code body}'s xRot toward {@code pitchTarget} at the flight-pitch rate, with separate
     * climb and dive factors, capped by {@link #pitchLimit(FaunaBase)}. Yaw is handled by the caller.
     */
    static void chasePitch(FaunaBase body, float pitchTarget) {
        float currentPitch = body.getXRot();
        float pitchError = Mth.wrapDegrees(pitchTarget - currentPitch);
        PhysicsSheet.Chase chase = PhysicsSheet.of(body).chase();
        float maxPitchSpeed = PhysicsSheet.of(body).flight().pitchRate() * body.getStatSheet().agility() * chase.pitchScale();
        // A negative error takes the climb factor and a positive one takes the dive factor.
        float cap = pitchError < 0f ? maxPitchSpeed * chase.climbFactor() : maxPitchSpeed * chase.diveFactor();
        cap = Math.min(cap, pitchLimit(body));
        body.setXRot(currentPitch + Mth.clamp(pitchError, -cap, cap));
    }

    /** The largest pitch change per tick this body can make at the speed it is actually flying. */
    public static float pitchLimit(FaunaBase body) {
        if (body.isAquatic()) {
            // Aquatic bodies have no speed-based pitch cap.
            return Float.MAX_VALUE;
        }
        return pitchLimit(body.flightNumbers().pitchPull(), body.getStatSheet().agility(), body.getDeltaMovement().length());
    }

    static float pitchLimit(float pull, float agility, double speed) {
        if (pull <= 0f) {
            return Float.MAX_VALUE;
        }
        // Pull times agility over speed, in radians, turned into degrees and capped at 180. The
        // speed floor avoids dividing by zero. Example: pull 0.05, agility 1, speed 0.5 gives
        // about 5.7 degrees per tick.
        return (float) Math.min(180.0, Math.toDegrees(pull * agility / Math.max(speed, 1.0e-3)));
    }

    // -----------------------------------------------------------------------
    // Target flight velocity (shared servo path)
    // -----------------------------------------------------------------------

    /**
     * Shared entry point for rider and AI flight. Rider calls pass {@code vertical = 0}; AI flight
     * passes the intent's {@code vertical} in [-1, 1].
     */
    public Vec3 calculateTargetFlightVelocity(float adjustedStrafe, float adjustedForward) {
        return calculateTargetFlightVelocity(adjustedStrafe, adjustedForward, 0f);
    }

    public Vec3 calculateTargetFlightVelocity(float adjustedStrafe, float adjustedForward, float vertical) {
        float baseSpeed = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
        float targetSpeed = baseSpeed;

        // --- Diving Check & Logic ---
        FaunaStateContext context = body.getStateContext();
        // The dive-break speed multiplier applies only when a rider steers or the pitch is a real dive.
        boolean isDiveBreakingState = context.isDiveBreaking()
            && (body.steeredByRider() || FlightGait.divingAt(context.getCalculatedPitch()));
        float groundDist = context.getCachedGroundDistance();
        float throttleMultiplier = body.getThrottleLevel();
        // The throttle scales the attribute speed. The dive-break multiplier then applies on top
        // of it.
        targetSpeed = baseSpeed * throttleMultiplier;
        if (isDiveBreakingState) {
            DiveBreakComponent diveBreak = body.componentRegistry.get(DiveBreakComponent.class);
            if (diveBreak != null) {
                float speedMultiplier = diveBreak.getDiveBreakSpeedMultiplier(groundDist);
                targetSpeed *= speedMultiplier;
            }
        }

        // --- Physics & inertia ---
        Vec3 currentVelocity = body.getDeltaMovement();
        // Remove last tick's wind so the servo works on the body's own velocity.
        if (carriedAt == body.tickCount - 1) {
            currentVelocity = currentVelocity.subtract(carried);
        }
        PhysicsSheet.Flight flightSheet = PhysicsSheet.of(body).flight();
        flightSheet.verticalDrag();
        Vec3 newVelocity = servo(
            body, currentVelocity, targetSpeed, baseSpeed, adjustedForward, adjustedStrafe, vertical);

        if (stalled || folded) {
            // Stalled or folded: no lift, gravity takes over, capped at the body's dive speed.
            newVelocity = fall(currentVelocity, body.getStatSheet().gravity(), body.diveCap() * baseSpeed);
        } else if (WaterDepth.share(body) > 0.0) {
            PhysicsSheet.Water water = PhysicsSheet.of(body).water();
            double share = WaterDepth.share(body);
            // The free-flight servo has no model of a medium, so the water surface takes speed and
            // replaces the air's lift with its own.
            double keep = 1.0 - water.skimDrag() - water.plungeDrag() * share;
            double y = waterVertical(newVelocity, share, keep, water.skimBounce());
            newVelocity = new Vec3(newVelocity.x * keep, y + water.plungeLift() * share, newVelocity.z * keep);
            // Bring the throttle down to the speed the water left.
            ThrottleComponent throttle = body.componentRegistry.get(ThrottleComponent.class);
            float top = (float) body.getAttributeValue(Attributes.FLYING_SPEED);
            // This only ever lowers the throttle, never raises it.
            if (throttle != null && newVelocity.length() < body.getThrottleLevel() * top) {
                throttle.matchSpeed(newVelocity.length());
            }
        }

        // The wind is added on top of the servo, fall and surface results, and recorded so it can be
        // removed again next tick.
        carried = carry(flightSheet);
        carriedAt = body.tickCount;
        newVelocity = newVelocity.add(carried);

        body.setDeltaMovement(newVelocity);
        body.move(MoverType.SELF, body.getDeltaMovement());
        return newVelocity;
    }

    /** One gravity step, with the speed capped at {@code terminal}. */
    static Vec3 fall(Vec3 velocity, double gravity, double terminal) {
        Vec3 next = new Vec3(velocity.x, velocity.y - gravity, velocity.z);
        double speed = next.length();
        // The whole vector is scaled down to the terminal speed, so horizontal speed shrinks too.
        // The tiny floor avoids dividing by zero.
        return speed > terminal && speed > 1.0E-9 ? next.scale(terminal / speed) : next;
    }

    /**
     * What the water does to vertical motion, given the share of the body in it. Rising motion is only
     * damped. Falling motion blends between the damped value for a steep plunge and a floor with a bounce
     * for a glancing skim, weighted by how horizontal the motion is.
     */
    static double waterVertical(Vec3 velocity, double share, double keep, double bounce) {
        if (velocity.y >= 0.0) return velocity.y * keep;
        // velocity.y is negative here, so the bounce term pushes upward. Example: a floor for -1
        // with share 1 and bounce 0.3 is +0.3.
        double floor = velocity.y * (1.0 - share) - velocity.y * bounce * share;
        // The vertical speed is negative, so the length is not zero. A vertical drop gives glance
        // 0 and uses the damped value; flat skimming motion gives a glance near 1 and uses the
        // floor.
        double glance = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) / velocity.length();
        return Mth.lerp(glance, velocity.y * keep, floor);
    }

    // -----------------------------------------------------------------------
    // Helper methods
    // -----------------------------------------------------------------------

    /**
     * The strafe drive for this tick, signed to match {@code strafe} and relative to {@code cruise}.
     * It grows with airspeed; below the hover speed a floor of 90% of the remaining hover margin applies.
     */
    public static float strafeShare(float strafe, float strafeSpeed, double airspeed, double cruise) {
        // A zero cruise would divide by zero, so no strafe is given.
        if (cruise <= 0.0) return 0f;
        double hover = FlightTells.HOVER_SPEED;
        // Below the 0.15 hover speed, strafe keeps a floor. At airspeed 0 the floor is 0.9 × 0.15
        // = 0.135 before dividing by cruise.
        double symmetric = airspeed < hover ? RideTuning.HOVER_STRAFE_SHARE * Math.sqrt(hover * hover - airspeed * airspeed) : 0.0;
        return (float) (strafe * Math.max(strafeSpeed * airspeed, symmetric) / cruise);
    }

    public void updateRiderRotationDeadzone(LivingEntity rider, float forwardInput, float strafeInput) {
        // The factor turns radians into degrees.
        attitude2D.rider(rider, forwardInput, strafeInput, folded, stalled, rider.getXRot(), body.getAccumulatedRoll() * 57.295776F);
    }

    /**
     * Builds the target velocity from the body's pitch and yaw, the forward, strafe and vertical inputs,
     * and lerps the current velocity toward it by the inertia factor.
     *
     * <p>Only positive {@code forward} produces thrust along the facing; zero or negative forward
     * gives no forward target.
     */
    static Vec3 servo(FaunaBase body, Vec3 currentVelocity, float speed, float baseSpeed,
                            float forward, float strafe, float vertical) {
        float pitchRad = (float) Math.toRadians(body.getXRot());
        float cosPitch = Mth.cos(pitchRad);
        float sinPitch = Mth.sin(pitchRad);

        double yDir = 0;
        float forwardMultiplier = 1.0f;

        if (forward > 0) {
            yDir = -sinPitch;
            forwardMultiplier = Math.abs(cosPitch);
        }

        // The absolute value keeps the forward part positive even past vertical pitch.
        Vec3 rawDirection = new Vec3(0, yDir, forward > 0 ? forwardMultiplier : 0);

        Vec3 finalDirection = Vec3.ZERO;
        if (rawDirection.lengthSqr() > 1.0E-7) {
            finalDirection = rawDirection.normalize().yRot(-body.getYRot() * Mth.DEG_TO_RAD);
        }

        float inputMagnitude = forward > 0 ? 1.0f : 0.0f;
        Vec3 targetVelocity = finalDirection.scale(speed * inputMagnitude);

        // Lateral input (strafe); AI-flight pins this to 0. The body-local strafe component
        // rotates by body.getYRot the same way as the forward vector.
        if (strafe != 0.0F) {
            // Strafe is scaled by the base speed, not the throttled speed.
            Vec3 lateral = new Vec3(strafe * baseSpeed, 0, 0).yRot(-body.getYRot() * Mth.DEG_TO_RAD);
            targetVelocity = targetVelocity.add(lateral);
        }

        // Vertical input: +1 = climb, -1 = descend, in world Y. Scaled by baseSpeed.
        if (vertical != 0.0F) {
            targetVelocity = targetVelocity.add(0, Mth.clamp(vertical, -1.0F, 1.0F) * baseSpeed, 0);
        }

        PhysicsSheet.Flight flightSheet = PhysicsSheet.of(body).flight();
        float dynamicInertiaFactor = flightSheet.response() * body.getStatSheet().agility();
        float dynamicVerticalDrag = flightSheet.verticalDrag();

        // Throttle inertia penalty: throttle (clamped to 0–2) eats into the lerp factor so
        // high-throttle chases feel laggy.
        float throttle = body.getThrottleLevel();
        // Example: response 0.1, agility 1, throttle 1, penalty 0.2 gives a lerp factor of 0.08.
        float inertiaScale = 1.0F - Mth.clamp(throttle, 0.0F, 2.0F) * PhysicsSheet.of(body).throttle().responsePenalty();
        dynamicInertiaFactor *= inertiaScale;

        Vec3 newVelocity = currentVelocity.lerp(targetVelocity, dynamicInertiaFactor);

        // Apply the vertical drag modifier.
        return new Vec3(
            newVelocity.x,
            newVelocity.y * dynamicVerticalDrag,
            newVelocity.z
        );
    }

    private static float calculateMaxTurnSpeed(FaunaBase body) {
        return maxTurnSpeed(body, body.getDeltaMovement().length());
    }

    /** The largest yaw change per tick this body can make at this speed. */
    public static float maxTurnSpeed(FaunaBase body, double speed) {
        PhysicsSheet.Flight flight = body.flightNumbers();
        // Turn rate shrinks with speed. Example: turnRate 10, agility 1, speed 1, penalty 1 gives
        // 5 degrees per tick.
        return (float) (flight.turnRate() * body.getStatSheet().agility() / (1.0 + speed * flight.turnSpeedPenalty()));
    }
}
