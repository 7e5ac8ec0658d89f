package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.body.stats.FaunaStatSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.interop.SubLevels;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * Ground travel for walking bodies: the steering intent (forward, strafe,
 * yaw) drives a local forward speed that is ramped toward the gait's top
 * speed along the entity's facing, and the body turns at a per-species
 * turn rate scaled by speed.
 *
 * <p>Horizontal velocity is blended toward the target velocity by the
 * ground response. Vertical motion (gravity and footing) is handled by
 * this engine as well.
 */
public class WalkEngine implements ModeEngine {
    /** Top-speed multiplier for the sprint gait. */
    public static final float SPRINT_FACTOR = 2.0f;
    /** Top-speed multiplier for the walk gait. */
    public static final float WALK_FACTOR = 0.6f;
    /** Scale on the autonomous (no-rider) ground speed. */
    public static final float AI_GROUND_SPEED_SCALE = 1.0f;
    /** Per-tick drag on the local forward speed. */
    private static final float FRICTION = 0.016f;
    /** Yaw difference (deg) at which turning and cornering saturate. */
    private static final float MAX_YAW_LIMIT = 60f;
    /** Below this horizontal speed (b/t) the body keeps its yaw instead of
     *  facing its motion. */
    private static final double BODY_YAW_MIN_SPEED = 0.02;

    /** Turn-rate multiplier up to half speed. */
    public static final float WALK_BOOST = 1.4f;
    /** Knee of the turn boost curve, as a share of top speed. */
    public static final float TURN_BOOST_KNEE = 0.5f;

    /* ---- locomotion physics, in blocks per tick. */
    /** Per-tick gravity. */
    public static final double GRAVITY = 0.08;
    /** Extra height added on top of a hop's rise. */
    public static final double HOP_CLEARANCE = 0.25;
    /** Maximum fall speed. */
    public static final double TERMINAL_FALL = 0.8;

    /** Per-tick vertical launch speed for a jump that rises
     *  {@code rise} blocks plus {@link #HOP_CLEARANCE}. */
    public static double hopSpeed(double rise) {
        // Launch speed v solving h = v(v + g) / (2g), the peak of per-tick steps v, v - g, v - 2g,
        // and so on. Rise 1 gives height 1.25 and v = (-0.08 + sqrt(0.8064)) / 2, about 0.409; a
        // negative rise still gets the 0.25 clearance hop, about 0.164.
        double height = Math.max(0.0, rise) + HOP_CLEARANCE;
        // 0.0064 = GRAVITY squared
        return (-GRAVITY + Math.sqrt(0.0064 + 8.0 * GRAVITY * height)) * 0.5;
    }

    /** One tick of falling, clamped at the terminal speed. */
    public static double fall(double vy) {
        // Velocities are negative downward, so max() is what caps the fall speed at 0.8.
        return Math.max(vy - GRAVITY, -TERMINAL_FALL);
    }

    /** Ticks of flight for a launch at {@code launch}. */
    public static double airTicks(double launch) {
        // Rise time plus fall time, plus one tick, rounded up. A launch of 0.409 gives ceil(11.2)
        // = 12 ticks.
        return Math.ceil(2.0 * launch / GRAVITY + 1.0);
    }

    /** Horizontal distance covered by a jump that rises {@code rise}
     *  blocks: launch speed times its air time. */
    public static double leapReach(double rise) {
        // No rise means no leap, even though hopSpeed would still give a clearance hop.
        if (rise <= 0) return 0;
        double launch = hopSpeed(rise);
        // Rise 1 reaches about 0.409 * 12, roughly 4.9 blocks.
        return launch * airTicks(launch);
    }

    /**
     * Body-frame forward speed in blocks per tick; positive is ahead, negative is backing up. It
     * is persisted through save/load.
     */
    private float localVelZ = 0;
    /** Last flagged ground state. */
    private boolean wasGroundLastTick = false;
    /** Last tick's rider state; a change reseeds the forward speed from
     *  the live velocity. */
    private boolean wasRiddenLastTick = false;
    /** Strafe speed as a share of the top speed. */
    static final float STRAFE_SHARE = 0.55f;

    private FaunaBase body;

    @Override
    public void onAttach(FaunaBase body) {
        this.body = body;
    }

    @Override
    public LocomotionMode mode() {
        return LocomotionMode.WALK;
    }

    @Override
    public void tick(SteeringIntent intent) {
        FaunaStatSheet stats = body.getStatSheet();
        if (stats == null)
            return;
        boolean hasControllingRider = body.steeredByRider();
        if (wasRiddenLastTick != hasControllingRider) {
            // Rider attach/detach: reseed the forward speed from the live
            // velocity so control passes over without a snap.
            localVelZ = projectVelocityOntoFacing();
            wasRiddenLastTick = hasControllingRider;
        }
        // Yaw turns first, so the cornering gap, the facing basis and the body yaw below all use
        // this tick's turned yaw.
        updateGroundYaw(intent.yawTarget(), stats);
        if (hasControllingRider) {
            // The rider sets the pitch directly.
            body.setXRot(intent.pitchTarget());
        }
        body.yBodyRot = bodyYaw(hasControllingRider);
        body.yHeadRot = body.yBodyRot;

        float forward = intent.forward();
        float strafe = intent.strafe();

        var kin = PhysicsSheet.of(body).ground();
        float maxVel = stats.groundSpeed();
        // Inertia lengthens the ramp time and weakens the velocity blend.
        float accel = kin.accelTime() * stats.inertia();
        float response = kin.response() / stats.inertia();
        float turnCouple = kin.turnSpeedCoupling();

        boolean sprinting = intent.sprint();
        // Unridden with no positive forward input, the top speed is 0 and the body coasts down to
        // a stop.
        float topSpeed = gaitTop(maxVel, hasControllingRider, sprinting, forward);
        accel = rampStep(topSpeed, accel);

        // Cornering: the top speed is cut by the gap between the target
        // yaw and the current yaw.
        float angleDiff = Math.abs(Mth.wrapDegrees(intent.yawTarget() - body.getYRot()));
        Vec3 vel = body.getDeltaMovement();
        double moveLen = Math.sqrt(vel.x * vel.x + vel.z * vel.z);
        float speedFactor = Mth.clamp(angleDiff / MAX_YAW_LIMIT, 0.0f, 1.0f);
        speedFactor *= speedFactor;
        // Same curve as turnCut: 30 degrees off with coupling 1 gives s = 0.25, so top speed /
        // 1.25. The max() means a negative coupling never raises the speed.
        topSpeed /= Math.max(1.0f + turnCouple * speedFactor, 1.0f);

        // Forward/back: ramp the local speed toward the target or decay
        // it when idle, and drag it back when over the top.
        localVelZ = pace(localVelZ, forward, topSpeed, accel);

        float strafeVelZ = strafe * topSpeed * STRAFE_SHARE;
        // Yaw is negated so that the facing vector is (sin, cos); yaw 0 then points along +Z.
        float yawRad = -body.getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);

        // World-frame target from the body-frame (strafe, forward) speeds,
        // then blend the current velocity toward it by the response share.
        double targetVelX = strafeVelZ * cos + localVelZ * sin;
        double targetVelZ = -strafeVelZ * sin + localVelZ * cos;
        double dot = targetVelX * vel.x + targetVelZ * vel.z;
        // Reversing against current motion blends at 18% of the response, so the body brakes
        // instead of flipping direction.
        double inertia = inertiaShare(response, dot, moveLen);

        // A share of 1 jumps straight to the target velocity; 0 keeps the current one.
        double targetX = Mth.lerp(inertia, vel.x, targetVelX);
        double targetZ = Mth.lerp(inertia, vel.z, targetVelZ);

        // Vertical: on the ground keep any downward motion, otherwise push
        // down slightly (a full gravity step when sub-levels are present);
        // in the air apply gravity.
        double targetY;
        if (body.onGround()) {
            // On the ground a small downward velocity is still applied, so the collision pass
            // keeps registering ground contact. Downward motion already present is left as it is.
            targetY = vel.y < 0.0 ? vel.y
                    : SubLevels.present() ? fall(0.0) : -0.0001;
        } else {
            targetY = fall(vel.y);
        }
        body.setDeltaMovement(targetX, targetY, targetZ);

        // Collision pass on the final velocity.
        body.move(MoverType.SELF, body.getDeltaMovement());
    }

    /** Top ground speed for the current gait, in blocks/tick. Ridden, the
     *  gait alone decides; unridden, it is also scaled by the forward
     *  input. */
    static float gaitTop(float maxVel, boolean hasControllingRider, boolean sprinting, float forward) {
        // Ridden, only the gait decides the speed; the forward input matters only by its sign, in
        // pace. With maxVel 0.2, sprint gives 0.4 and walk gives 0.12.
        if (hasControllingRider)
            return sprinting ? maxVel * SPRINT_FACTOR : maxVel * WALK_FACTOR;
        float walkSprintFactor = sprinting ? SPRINT_FACTOR : WALK_FACTOR;
        // Unridden walk with maxVel 0.2 and forward 0.5 gives 0.06.
        return maxVel * walkSprintFactor * Math.max(0.0f, forward) * AI_GROUND_SPEED_SCALE;
    }

    /** Per-tick speed step for the given top speed and accelTime. */
    static float rampStep(float topSpeed, float accelTime) {
        // The step reaches top speed in accelTime * 10 ticks. Top 0.3 with accelTime 1 gives 0.03
        // per tick, so 10 ticks to top. Below 0.05 the denominator floors at 1.
        return topSpeed * 2.0f / Math.max(accelTime * 20.0f, 1.0f);
    }

    /** Cornering speed limit: top speed cut by the squared, clamped share
     *  of the yaw error, weighted by the coupling. */
    static float turnCut(float topSpeed, float yawError, float coupling) {
        float s = Mth.clamp(yawError / MAX_YAW_LIMIT, 0.0f, 1.0f);
        s *= s;
        return topSpeed / Math.max(1.0f + coupling * s, 1.0f);
    }

    /** Ramp the local forward speed toward the target (backing up at a
     *  third of the top speed and half the acceleration), or drag it off
     *  when there is no forward input, then pull it back when over. */
    static float pace(float localVelZ, float forward, float effectiveTopSpeed, float accel) {
        // Inputs within +/-0.05 count as idle.
        if (Math.abs(forward) > 0.05f) {
            if (forward > 0.0f && localVelZ < effectiveTopSpeed) {
                localVelZ += accel;
                localVelZ = Math.min(localVelZ, effectiveTopSpeed);
            } else if (forward < 0.0f && localVelZ > -(effectiveTopSpeed / 3.0f)) {
                localVelZ -= accel * 0.5f;
                localVelZ = Math.max(localVelZ, -(effectiveTopSpeed / 3.0f));
            }
        } else {
            float sign = Math.signum(localVelZ);
            float decay = Math.min(FRICTION, Math.abs(localVelZ));
            localVelZ -= sign * decay;
            // Friction stops at zero and never flips the sign; a speed of exactly 0 stays 0.
            if (Math.signum(localVelZ) != sign) localVelZ = 0.0f;
        }

        // An over-limit speed, for example after a cornering cut, is shed by FRICTION per tick
        // rather than clamped. Dropping from 0.4 to 0.2 takes about 13 ticks.
        if (localVelZ > effectiveTopSpeed) {
            localVelZ = Math.max(localVelZ - FRICTION, effectiveTopSpeed);
        } else if (localVelZ < -(effectiveTopSpeed / 3.0f)) {
            localVelZ = Math.min(localVelZ + FRICTION, -(effectiveTopSpeed / 3.0f));
        }
        return localVelZ;
    }

    /** Blend share toward the target velocity: reduced when the target
     *  points against the current motion (dot < 0) while moving. */
    static double inertiaShare(double response, double dot, double moveLen) {
        // The 0.01 threshold keeps a nearly still body from being damped.
        return (dot < 0.0 && moveLen > 0.01) ? response * 0.18 : response;
    }

    /** Reseed the forward speed from the live velocity so control passes
     *  over a moving body without a snap. */
    public void takeOver() {
        localVelZ = projectVelocityOntoFacing();
        // Syncing the rider flag stops the next tick from reseeding a second time.
        wasRiddenLastTick = body.steeredByRider();
    }

    /** Project the horizontal velocity onto the current facing to get the
     *  local forward speed. */
    private float projectVelocityOntoFacing() {
        Vec3 vel = body.getDeltaMovement();
        float yawRad = -body.getYRot() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        // Inverse of the facing basis used in tick, so a reseed keeps the world velocity's forward
        // part.
        return (float) (vel.x * sin + vel.z * cos);
    }

    private float bodyYaw(boolean hasControllingRider) {
        return travelFacing(body, hasControllingRider);
    }

    /** The facing a travelling body turns toward: the rider's yaw while
     *  ridden; for an unridden grounded {@link FaunaBase}, the motion
     *  heading approached at a stat-limited rate, at most once per tick;
     *  otherwise the desired facing directly. */
    public static float travelFacing(LivingEntity mob, boolean hasControllingRider) {
        float desired = desiredFacing(mob, hasControllingRider);
        if (mob instanceof FaunaBase fauna) {
            if (!hasControllingRider && fauna.getTransportMode() == TransportMode.GROUNDED) {
                float current = fauna.getBodyFacing();
                // NaN marks an unseeded facing; it snaps to the first desired facing.
                if (Float.isNaN(current)) { // first ground frame: seed, never ease
                    fauna.setBodyFacing(desired);
                    return desired;
                }
                // Only one facing turn per server tick.
                if (!fauna.claimBodyFacingTick()) return current;
                float step = maxBodyTurnStep(fauna);
                float turn = Mth.clamp(Mth.wrapDegrees(desired - current), -step, step);
                float next = Mth.wrapDegrees(current + turn);
                fauna.setBodyFacing(next);
                return next;
            }
            // Ridden or not grounded, the facing is written directly, so grounded easing later
            // resumes from it.
            fauna.setBodyFacing(desired);
            return desired;
        }
        return desired;
    }

    /** Maximum travel-facing turn per tick: the species ground turn rate
     *  times 1.4 (at least 1 degree), or {@link #MAX_YAW_LIMIT} without
     *  stats. */
    private static float maxBodyTurnStep(FaunaBase body) {
        FaunaStatSheet stats = body.getStatSheet();
        if (stats == null) return MAX_YAW_LIMIT;
        // The 1-degree floor keeps a zero turn stat from freezing the facing.
        return Math.max(1.0f, stats.groundTurn() * 1.4f);
    }

    private static float desiredFacing(LivingEntity mob, boolean hasControllingRider) {
        if (hasControllingRider) return mob.getYRot();
        if (mob instanceof FaunaBase d && d.getTransportMode() != TransportMode.GROUNDED)
            return mob.getYRot();
        Vec3 v = mob.getDeltaMovement();
        // Below 0.02 b/t, atan2 of a tiny vector would make the facing jitter.
        if (v.horizontalDistance() < BODY_YAW_MIN_SPEED)
            return mob.getYRot(); // too slow to face the motion
        return pathYaw(v.x, v.z);
    }

    private void updateGroundYaw(float targetYaw, FaunaStatSheet stats) {
        // Speed share is measured against sprint top speed, so a ridden walk at 0.6 / 2 = 0.3
        // share keeps the full turn boost.
        float turnAmount = computeYawTurnAmount(body.getYRot(), targetYaw, stats.groundTurn(), body.getDeltaMovement().horizontalDistance(), stats.groundSpeed() * SPRINT_FACTOR);
        body.setYRot(body.getYRot() + turnAmount);
    }

    /** Yaw change this tick toward {@code targetYaw}: the difference
     *  clamped to the yaw limit, eased by its square root (floor 0.4),
     *  scaled by the stat turn rate and the speed-based boost, never
     *  overshooting the target. */
    static float computeYawTurnAmount(float currentYaw, float targetYaw, float turnRateStat, double currentSpeed, double topSpeed) {
        float rotDiff = Mth.wrapDegrees(targetYaw - currentYaw);
        rotDiff = Mth.clamp(rotDiff, -MAX_YAW_LIMIT, MAX_YAW_LIMIT);
        // A half-degree deadband stops endless tiny corrections.
        if (Math.abs(rotDiff) < 0.5f) return 0f;

        float rotDiffNorm = rotDiff / MAX_YAW_LIMIT;
        float minRotMod = 0.4f;
        float sqrtAbs = (float) Math.sqrt(Math.abs(rotDiffNorm));
        // Small gaps still turn at 0.4 or more of the rate. 15 degrees gives sqrt(0.25) = 0.5, and
        // 0.5 * 0.6 + 0.4 = 0.7.
        float rotDiffMod = (sqrtAbs * (1f - minRotMod) + minRotMod) * Math.signum(rotDiff);

        // A zero top speed counts as standing still, giving the full boost.
        double relSpeed = topSpeed > 0.0 ? Math.min(currentSpeed / topSpeed, 1.0) : 0.0;
        float turnRate = turnRateStat * turnBoost(relSpeed);
        float turnAmount = turnRate * rotDiffMod;
        return Mth.clamp(turnAmount, -Math.abs(rotDiff), Math.abs(rotDiff));
    }

    /** The turn-rate boost at {@code speedShare} (speed / top speed):
     *  {@link #WALK_BOOST} up to half speed, then falling linearly to 1.0
     *  at top speed. */
    static float turnBoost(double speedShare) {
        if (speedShare <= TURN_BOOST_KNEE) return WALK_BOOST;
        double t = Math.min(1.0, (speedShare - TURN_BOOST_KNEE) / 0.5);
        // Share 0.75 gives t = 0.5 and a boost of 1.2; share 1 gives 1.4 - 0.4 = 1.0.
        return (float) (WALK_BOOST + -0.4f * t);
    }

    public boolean isWasGroundLastTick() { return wasGroundLastTick; }
    public void setWasGroundLastTick(boolean value) { wasGroundLastTick = value; }

    @Override
    public void save(CompoundTag tag) {
        // Only the forward speed is stored. If a rider steers on the first tick after loading,
        // tick reseeds it from the live velocity because wasRiddenLastTick starts false.
        tag.putFloat("LocoVelZ", localVelZ);
    }

    @Override
    public void load(CompoundTag tag) {
        // A missing key reads as 0.
        localVelZ = tag.getFloat("LocoVelZ");
    }

    /** World yaw (deg) facing along a horizontal motion vector (vx, vz);
     *  yaw 0 faces +Z. */
    public static float pathYaw(double vx, double vz) {
        // Motion along +Z gives 0 and along -X gives 90. The range is (-270, 90] and is not
        // wrapped.
        return (float) Math.toDegrees(Mth.atan2(vz, vx)) - 90f;
    }
}
