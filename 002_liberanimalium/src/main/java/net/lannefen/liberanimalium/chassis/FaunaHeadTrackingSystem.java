package net.lannefen.liberanimalium.chassis;

import java.util.List;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.HeadTrackSpec;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.sense.SightSense;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the fauna's head and neck bones toward a world-space look target.
 *
 * <h3>Target priority</h3>
 * <p>A look target is only replaced by one of equal or higher {@link LookPriority}. A player
 * riding the fauna steers the head with their own rotation ({@link LookPriority#PLAYER_CURSOR}).
 * Otherwise the server resolves the weapon target ({@link LookPriority#ATTACK_TARGET}), heard
 * noises ({@link LookPriority#NOISE}) and entity looks ({@link LookPriority#ENTITY}).</p>
 *
 * <h3>Network sync</h3>
 * <p>The server writes the computed {@code targetHeadYaw}/{@code targetHeadPitch} and the look
 * rung to synced entity data. The client reads them in {@link #tick()} and drives the smoothed
 * values used for rendering. Player-cursor mode is computed on both sides from the rider.</p>
 *
 * <h3>Smoothing</h3>
 * <p>Aiming rungs follow with {@link #track}, the others with {@link #ease}. Smoothed values are
 * the only head transforms rendered.</p>
 *
 * <h3>Multi-segment neck</h3>
 * <p>Head rotation is distributed across the neck bones by the weights of the {@link HeadTrackSpec},
 * the head taking what remains scaled by its reach.</p>
 *
 * <h3>Rotation limits</h3>
 * <p>The maximum head yaw is {@link #BASE_HEAD_YAW} + {@link #YAW_PER_SEGMENT} × segments,
 * capped at {@link #MAX_HEAD_YAW}. Pitch limits scale similarly.</p>
 */
public class FaunaHeadTrackingSystem {

    private final FaunaBase body;

    /**
     * NONE and AMBIENT share level 0, so either may replace the other.
     */
    public enum LookPriority {
        NONE(0),
        AMBIENT(0),
        ENTITY(1),
        NOISE(2),
        ATTACK_TARGET(3),
        PLAYER_CURSOR(4);

        public final int level;

        LookPriority(int level) {
            this.level = level;
        }
    }

    private Vec3 lookTarget = null;
    private LivingEntity targetEntity = null;
    private LookPriority currentPriority = LookPriority.NONE;

    private float targetHeadYaw = 0f;
    private float targetHeadPitch = 0f;
    private float smoothedHeadYaw = 0f;
    private float smoothedHeadPitch = 0f;
    /**
     * How far the head's pitch is drawn back toward the body's pitch, [0,1]. Ramps with ground speed
     * while a player rides the fauna and it isn't flying, and back to 0 otherwise.
     */
    private float groundGaze = 0f;
    private float smoothedHeadYawO = 0f;
    private float smoothedHeadPitchO = 0f;

    /**
     * Whether the look target is being followed. It lets go once the target has stayed out of reach
     * for {@link #LOOK_HOLD_TICKS}, and re-engages only comfortably inside the reach (or when the
     * standing body turns toward it), so it doesn't strobe against the cap.
     */
    private boolean lookEngaged = false;

    /** Consecutive ticks the target has sat beyond the yaw limit. */
    private int outOfRangeTicks = 0;

    private int neckSegmentCount = 1;

    private static final float BASE_HEAD_YAW          = 45f;
    private static final float BASE_HEAD_PITCH_UP     = 30f;
    private static final float BASE_HEAD_PITCH_DOWN   = 40f;
    private static final float YAW_PER_SEGMENT        = 25f;
    private static final float PITCH_UP_PER_SEGMENT   = 8f;
    private static final float PITCH_DOWN_PER_SEGMENT = 10f;
    private static final float MAX_HEAD_YAW           = 170f;

    /** Share of the gap to its target that "track" closes each tick. */
    private static final float TRACK_GAIN = 0.6f;
    /** Most "track" moves in a single tick. */
    private static final float TRACK_MAX_STEP_DEG = 25f;

    /** Ease window for the NONE and AMBIENT rungs. */
    static final float GAZE_EASE_TICKS = 9f;
    /** Ease window for the ENTITY and NOISE rungs. */
    static final float LOOK_EASE_TICKS = 5f;

    /** Most {@link #ease} moves, and the most velocity it keeps, in a single tick. */
    private static final float EASE_MAX_STEP_DEG = 15f;

    /** How fast the head is swinging; kept so the next tick can pick up momentum. */
    private float yawVelocity = 0f;
    private float pitchVelocity = 0f;

    /** Share of the reach a released look must be back inside before it re-engages. */
    private static final float REENGAGE_FRACTION = 0.8f;

    /** Ticks a look may stay out of reach before it is let go. */
    private static final int LOOK_HOLD_TICKS = 6000;

    /**
     * Share of the yaw reach beyond which a standing fauna starts turning its body toward the look,
     * and the share inside which it stops again; the gap between them is the hysteresis.
     */
    private static final float TURN_START_SHARE = 0.75f;
    private static final float TURN_SETTLE_SHARE = 0.25f;
    /** Fraction of the steering error the body closes each tick. */
    private static final float TURN_GAIN = 0.2f;
    /** Most the body turns in one tick while turning to look. */
    private static final float TURN_STEP_DEG = 4f;

    /** Horizontal movement per tick below which the body counts as standing. */
    private static final double TURN_STANDING_SPEED = 0.02;

    /** Smallest body turn per tick that counts as turning toward the look. */
    private static final float TURN_SEEN_DEG = 0.5f;

    /** Whether the body is currently swinging round to bring the look back in reach. */
    private boolean turningToLook = false;

    private float lastBodyTurn = 0f;

    private final HeadGazes gazes;

    /** How far outside the mount's bounds a look target still counts as being on it. */
    private static final double MOUNT_MARGIN = 0.3;

    public HeadGazes gazes() { return gazes; }

    public FaunaHeadTrackingSystem(FaunaBase body) {
        this.body = body;
        this.gazes = new HeadGazes(body, this);
    }

    public void setNeckSegmentCount(int count) {
        // The count is kept at 1 or more.
        this.neckSegmentCount = Math.max(1, count);
    }

    private int effectiveNeckSegments() {
        int declared = body.bodyPlan().chain("neck").size();
        // A neck chain declared in the body plan overrides the count from setNeckSegmentCount. The
        // stored count only applies when the plan has none.
        return declared > 0 ? declared : Math.max(1, neckSegmentCount);
    }

    /**
     * Returns the maximum head yaw in degrees given the current neck segment count.
     * Formula: {@code BASE_HEAD_YAW + YAW_PER_SEGMENT × segments}, with the
     * {@link #MAX_HEAD_YAW} hard cap applied.
     *
     * @return maximum head yaw in degrees
     */
    public float getMaxHeadYaw() {
        // One segment gives 70 degrees and five reach the 170 cap; a sixth would give 195 and is
        // capped.
        return Math.min(MAX_HEAD_YAW, BASE_HEAD_YAW + effectiveNeckSegments() * YAW_PER_SEGMENT);
    }

    /**
     * Move {@code current} toward {@code target} by a fixed share of the gap, at most
     * {@link #TRACK_MAX_STEP_DEG} a tick.
     */
    static float track(float current, float target) {
        // From 0 toward 10 the step is 6. Toward 100 it is 60, capped at 25.
        float step = Mth.clamp((target - current) * TRACK_GAIN, -TRACK_MAX_STEP_DEG, TRACK_MAX_STEP_DEG);
        return current + step;
    }

    /**
     * Move {@code current} toward {@code target} with a critically damped spring over roughly
     * {@code easeTicks}, carrying velocity between ticks. The step and the velocity are capped at
     * {@link #EASE_MAX_STEP_DEG}, so a far target swings the head round over time.
     *
     * <p>Returns {@code {position, velocity}}.</p>
     */
    static float[] ease(float current, float target, float velocity, float easeTicks) {
        // omega sets the spring rate: easeTicks 5 gives 0.4 and 9 gives about 0.22. The cubic
        // below then gives a decay of about 0.670 at 0.4, matching exp(-0.4).
        float omega = 2f / easeTicks;
        // Polynomial approximation of exp(-omega) for the damping.
        float x = omega;
        float decay = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
        // Limit how far the goal may lie from the current value.
        float maxChange = EASE_MAX_STEP_DEG * easeTicks;
        float change = Mth.clamp(current - target, -maxChange, maxChange);
        float goal = current - change;
        float temp = velocity + omega * change;
        velocity = (velocity - omega * temp) * decay;
        float next = goal + (change + temp) * decay;
        // Don't overshoot the target: land on it and stop.
        if ((target - current > 0f) == (next > target)) {
            next = target;
            velocity = 0f;
        }
        float step = Mth.clamp(next - current, -EASE_MAX_STEP_DEG, EASE_MAX_STEP_DEG);
        return new float[] { current + step, Mth.clamp(velocity, -EASE_MAX_STEP_DEG, EASE_MAX_STEP_DEG) };
    }

    /** True for the rungs that aim rather than glance. */
    static boolean aims(LookPriority rung) {
        // True for ATTACK_TARGET and PLAYER_CURSOR.
        return rung.level >= LookPriority.ATTACK_TARGET.level;
    }

    private void follow(LookPriority rung) {
        if (aims(rung)) {
            float yaw = track(smoothedHeadYaw, targetHeadYaw);
            float pitch = track(smoothedHeadPitch, targetHeadPitch);
            // Keep the rate so a later ease picks up from it.
            yawVelocity = yaw - smoothedHeadYaw;
            pitchVelocity = pitch - smoothedHeadPitch;
            smoothedHeadYaw = yaw;
            smoothedHeadPitch = pitch;
            return;
        }
        float easeTicks = rung.level >= LookPriority.ENTITY.level ? LOOK_EASE_TICKS : GAZE_EASE_TICKS;
        var y = ease(smoothedHeadYaw, targetHeadYaw, yawVelocity, easeTicks);
        var p = ease(smoothedHeadPitch, targetHeadPitch, pitchVelocity, easeTicks);
        smoothedHeadYaw = y[0];
        yawVelocity = y[1];
        smoothedHeadPitch = p[0];
        pitchVelocity = p[1];
    }

    /** The head's pitch limits, for callers in this package. */
    float maxPitchUp() { return getMaxHeadPitchUp(); }
    float maxPitchDown() { return getMaxHeadPitchDown(); }

    /** Returns the maximum head pitch in degrees going up, given the current neck segment count. */
    private float getMaxHeadPitchUp() {
        // One segment gives 38 degrees up and 50 down; pitch has no cap.
        return BASE_HEAD_PITCH_UP + effectiveNeckSegments() * PITCH_UP_PER_SEGMENT;
    }

    /** Returns the maximum head pitch in degrees going down, given the current neck segment count. */
    private float getMaxHeadPitchDown() {
        return BASE_HEAD_PITCH_DOWN + effectiveNeckSegments() * PITCH_DOWN_PER_SEGMENT;
    }

    public void lookAt(Vec3 position, LookPriority priority) {
        // Equal priority replaces the current target. A null position passes the mount check and
        // clears the look target at that priority.
        if (priority.level >= currentPriority.level && !onMount(position)) {
            lookTarget = position;
            targetEntity = null;
            currentPriority = priority;
        }
    }

    public void lookAt(Entity entity, LookPriority priority) {
        // The fauna's own vehicle is never looked at. A non-living entity is captured once as a
        // fixed point and not followed.
        if (entity != null && entity != body.getVehicle() && priority.level >= currentPriority.level) {
            targetEntity = entity instanceof LivingEntity living ? living : null;
            lookTarget = entity.getEyePosition();
            currentPriority = priority;
        }
    }

    private boolean onMount(Vec3 point) {
        Entity mount = body.getVehicle();
        return mount != null && point != null && mount.getBoundingBox().inflate(MOUNT_MARGIN).contains(point);
    }

    public void clearTarget(LookPriority priority) {
        // Clears only a target at or below the given priority.
        if (currentPriority.level <= priority.level) {
            lookTarget = null;
            targetEntity = null;
            currentPriority = LookPriority.NONE;
        }
    }

    public void tick() {
        // Last tick's angles are kept for interpolation at render time.
        smoothedHeadYawO = smoothedHeadYaw;
        smoothedHeadPitchO = smoothedHeadPitch;
        updateGroundGaze();
        gazes.tick();
        // A player rider steers the head on both sides and returns early. The cone and the body
        // turn below are not updated while ridden; the frame-yaw record is kept current.
        if (body.isVehicle()) {
            Entity passenger = body.getControllingPassenger();
            if (passenger instanceof Player player) {
                handlePlayerCursorTracking(player);
                // Only the server writes synced data; the client computes the same cursor look
                // from the rider.
                if (!body.level().isClientSide) {
                    body.setNetworkLookRung(LookPriority.PLAYER_CURSOR);
                }
                lastBodyFrameYaw = bodyFrameYaw();
                return;
            }
        }
        LookPriority rung;
        if (body.level().isClientSide) {
            targetHeadYaw = body.getNetworkHeadYaw();
            targetHeadPitch = body.getNetworkHeadPitch();
            rung = body.getNetworkLookRung();
        } else {
            rung = resolveTarget();
            // The body turn reads the raw target yaw, before applyLookCone clamps or centres it.
            turnToLook(rung);
        }
        // The cone runs before lastBodyTurn is refreshed below, so turnsToward sees the body's
        // turn from the previous tick.
        float maxYaw = applyLookCone();
        float bodyNow = bodyFrameYaw();
        lastBodyTurn = 0f;
        // On the first tick there is no previous frame yaw, so stabilising is skipped rather than
        // subtracting against NaN.
        if (!Float.isNaN(lastBodyFrameYaw)) {
            lastBodyTurn = Mth.wrapDegrees(bodyNow - lastBodyFrameYaw);
            smoothedHeadYaw = stabilise(smoothedHeadYaw, lastBodyTurn, maxYaw);
        }
        lastBodyFrameYaw = bodyNow;
        // Following runs after stabilising, so the smoothing starts from the angle that holds the
        // head still in the world.
        follow(rung);
    }

    /** Server side: picks the look target for this tick, syncs it and returns the rung followed. */
    private LookPriority resolveTarget() {
        // An incapacitated fauna drops every target and syncs a centred head, whatever its
        // priority.
        if (body.getSyncedIsIncapacitated()) {
            targetEntity = null;
            lookTarget = null;
            currentPriority = LookPriority.NONE;
            targetHeadYaw = 0f;
            targetHeadPitch = 0f;
            body.setNetworkHeadYaw(0f);
            body.setNetworkHeadPitch(0f);
            body.setNetworkLookRung(LookPriority.NONE);
            return LookPriority.NONE;
        }
        if (targetEntity != null && targetEntity.isAlive()) {
            lookTarget = targetEntity.getEyePosition();
        } else if (targetEntity != null) {
            targetEntity = null;
            if (currentPriority != LookPriority.PLAYER_CURSOR) {
                lookTarget = null;
                currentPriority = LookPriority.NONE;
            }
        }
        // The rider has dismounted: drop the cursor look.
        if (currentPriority == LookPriority.PLAYER_CURSOR) {
            currentPriority = LookPriority.NONE;
            lookTarget = null;
            targetEntity = null;
        }
        // A live weapon target takes the look every tick, overriding any lower rung without the
        // priority check in lookAt.
        LivingEntity engaged = body.weaponTarget();
        if (engaged != null && engaged.isAlive()) {
            targetEntity = engaged;
            lookTarget = engaged.getEyePosition();
            currentPriority = LookPriority.ATTACK_TARGET;
        } else if (currentPriority == LookPriority.ATTACK_TARGET) {
            targetEntity = null;
            lookTarget = null;
            currentPriority = LookPriority.NONE;
        }
        // Noise only competes below the attack rung. Through lookAt it replaces NONE, AMBIENT,
        // ENTITY and an earlier noise.
        if (currentPriority.level < LookPriority.ATTACK_TARGET.level) {
            Vec3 noisePos = reactedToNoisePos();
            if (noisePos != null) {
                lookAt(noisePos, LookPriority.NOISE);
            } else if (currentPriority == LookPriority.NOISE) {
                clearTarget(LookPriority.NOISE);
            }
        }
        // A tracked entity's eye position can move onto the mount after lookAt accepted it, so the
        // mount check is repeated each tick.
        if (currentPriority.level < LookPriority.ATTACK_TARGET.level && onMount(lookTarget)) {
            clearTarget(currentPriority);
        }
        if (lookTarget != null) {
            calculateRotationToTarget(lookTarget);
            // Cocking is applied after solving and before the cone, so the offset target is what
            // gets clamped.
            cockForBlindSpot();
        } else {
            targetHeadYaw = 0f;
            targetHeadPitch = 0f;
        }
        // The synced values are written before applyLookCone, so clients get the unclamped target
        // and apply their own cone and engagement state.
        body.setNetworkHeadYaw(targetHeadYaw);
        body.setNetworkHeadPitch(targetHeadPitch);
        // The rung is NONE whenever there is no look target, even if currentPriority is higher, so
        // clients centre the head with the slow gaze ease.
        LookPriority rung = lookTarget != null ? currentPriority : LookPriority.NONE;
        body.setNetworkLookRung(rung);
        return rung;
    }

    /** Clamps the target to the head's reach, or centres it while the look is disengaged. */
    private float applyLookCone() {
        float maxYaw = getMaxHeadYaw();
        float absYaw = Math.abs(targetHeadYaw);
        if (lookEngaged) {
            if (absYaw > maxYaw) {
                // A look out of reach is held clamped at the edge for up to 6000 ticks before it
                // is let go.
                if (++outOfRangeTicks > LOOK_HOLD_TICKS) {
                    lookEngaged = false;
                    outOfRangeTicks = 0;
                }
            } else {
                outOfRangeTicks = 0;
            }
        } else if (absYaw < maxYaw * REENGAGE_FRACTION || turnsToward(targetHeadYaw)) {
            lookEngaged = true;
            outOfRangeTicks = 0;
        }
        if (lookEngaged) {
            targetHeadYaw = Mth.clamp(targetHeadYaw, -maxYaw, maxYaw);
            targetHeadPitch = Mth.clamp(targetHeadPitch, -getMaxHeadPitchUp(), getMaxHeadPitchDown());
        } else {
            targetHeadYaw = 0f;
            targetHeadPitch = 0f;
        }
        return maxYaw;
    }

    private boolean turnsToward(float relativeYaw) {
        // The body's last turn must share the sign of the target yaw and be at least
        // TURN_SEEN_DEG.
        return lastBodyTurn * relativeYaw > 0f && Math.abs(lastBodyTurn) >= TURN_SEEN_DEG && standing();
    }

    private boolean standing() {
        double dx = body.getX() - body.xo;
        double dz = body.getZ() - body.zo;
        // 0.0004 is 0.02 squared: a horizontal move under 0.02 blocks per tick counts as standing.
        return body.onGround() && dx * dx + dz * dz < TURN_STANDING_SPEED * TURN_STANDING_SPEED;
    }

    /** Turns a standing, grounded fauna toward a look that is far out along its reach. */
    private void turnToLook(LookPriority rung) {
        // Only glancing rungs turn the body. A grounded, standing fauna that neither rides nor is
        // ridden, awake and not incapacitated may turn.
        boolean may = lookTarget != null && rung != LookPriority.NONE && rung.level < LookPriority.ATTACK_TARGET.level
                && body.getTransportMode() == TransportMode.GROUNDED && !body.isPassenger() && !body.isVehicle()
                && !body.asleep() && !body.getSyncedIsIncapacitated() && standing();
        if (!may) {
            turningToLook = false;
            return;
        }
        float maxYaw = getMaxHeadYaw();
        float abs = Math.abs(targetHeadYaw);
        // With a 70 degree reach, turning starts past 52.5 degrees and stops inside 17.5.
        if (!turningToLook && abs > maxYaw * TURN_START_SHARE) {
            turningToLook = true;
        } else if (turningToLook && abs < maxYaw * TURN_SETTLE_SHARE) {
            turningToLook = false;
        }
        if (!turningToLook) {
            return;
        }
        // The error is the target yaw less the body's offset from its travel frame. An error of 60
        // gives 12, capped at a 4 degree step.
        float fromSteering = targetHeadYaw - Mth.wrapDegrees(body.getYRot() - bodyFrameYaw());
        float step = Mth.clamp(fromSteering * TURN_GAIN, -TURN_STEP_DEG, TURN_STEP_DEG);
        body.setYRot(Mth.wrapDegrees(body.getYRot() + step));
    }

    /** The body-frame yaw at the previous tick, for {@link #stabilise}. */
    private float lastBodyFrameYaw = Float.NaN;

    private Vec3 glancePos;
    /** When the current glance lapses, in the body's ticks. */
    private int glanceUntil;
    private float glanceStrength;
    private boolean cockRight;

    private static final float COCK_SWITCH_MARGIN_DEG = 25f;

    /**
     * Subtracts the body's turn since the last tick from the head's body-relative yaw, so the head
     * holds its world angle while the body turns, clamped to the head's reach.
     */
    static float stabilise(float smoothedHeadYaw, float bodyYawDelta, float maxYaw) {
        // With the head at 30 and a body turn of +10 since the last tick, the head goes to 20,
        // holding its world angle.
        return Mth.clamp(smoothedHeadYaw - bodyYawDelta, -maxYaw, maxYaw);
    }

    private void handlePlayerCursorTracking(Player player) {
        currentPriority = LookPriority.PLAYER_CURSOR;
        float playerYaw = player.getYRot();
        float playerPitch = player.getXRot();
        float bodyYaw = body.getYRot();
        // The wrap keeps the rider-relative yaw within [-180, 180), so a rider at 350 over a body
        // at 10 gives -20, not 340.
        targetHeadYaw = Mth.wrapDegrees(playerYaw - bodyYaw);
        targetHeadPitch = playerPitch;
        // While climbing, the climb engine re-expresses the rider's look in the body's frame and
        // replaces both angles.
        ClimbEngine climb = body.isClimbing() ? body.componentRegistry.get(ClimbEngine.class) : null;
        if (climb != null) {
            float[] look = climb.lookFromBody(playerYaw, playerPitch);
            targetHeadYaw = look[0];
            targetHeadPitch = look[1];
        }
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp != null && rotComp.isRolling()) {
            Targeting3DFlightOvershoot(rotComp);
        }
        // Cursor looks are clamped directly, without the engagement hold and re-engage used for
        // other rungs.
        targetHeadYaw = Mth.clamp(targetHeadYaw, -getMaxHeadYaw(), getMaxHeadYaw());
        targetHeadPitch = Mth.clamp(targetHeadPitch, -getMaxHeadPitchUp(), getMaxHeadPitchDown());
        follow(LookPriority.PLAYER_CURSOR);
    }

    private void updateGroundGaze() {
        float want = 0f;
        if (body.isVehicle() && body.getControllingPassenger() instanceof Player && !body.isFlying()) {
            Footing foot = body.footing();
            double speed = body.isClimbing() ? Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z)
                    : Math.hypot(body.getX() - body.xo, body.getZ() - body.zo);
            // 0.1 blocks per tick of ground speed gives full gaze. Climbing measures speed from
            // the footing's old ground point instead of the body position.
            want = (float) Math.min(1.0, speed / 0.1);
        }
        float rate = 0.15f;
        // The gaze moves at most 0.15 per tick, so going from 0 to 1 takes 7 ticks.
        groundGaze += Mth.clamp(want - groundGaze, -rate, rate);
    }

    /** Adds a yaw offset from the flight roll, faded out when inverted and dropped during a roll-over. */
    private void Targeting3DFlightOvershoot(FaunaFlightRotationComponent rotComp) {
        float roll = Mth.wrapDegrees(rotComp.getRoll());
        // A 60 degree roll adds 24 degrees of yaw. At 135 the factor halves 54 to 27, and at 180
        // it falls to 0.
        float simulatedYaw = roll * 0.4f;
        float absRoll = Math.abs(roll);
        if (absRoll > 90f) {
            float upsideDownFactor = 1f - (absRoll - 90f) / 90f;
            simulatedYaw *= upsideDownFactor;
        }
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        if (rolls != null && rolls.rollingOver()) {
            simulatedYaw = 0f;
        }
        targetHeadYaw += simulatedYaw;
        targetHeadYaw = Mth.wrapDegrees(targetHeadYaw);
    }

    /**
     * Records a position to look at on the {@link LookPriority#NOISE} rung for {@code durationTicks}.
     *
     * <p>A lower-strength call does not preempt a higher-strength glance still in progress.</p>
     *
     * @param pos               world-space position to glance toward
     * @param durationTicks     how long the glance lasts
     * @param strength          strength compared against the current glance
     */
    public void glanceAt(Vec3 pos, int durationTicks, float strength) {
        boolean glancing = glancePos != null && body.tickCount < glanceUntil;
        if (glancing && strength < glanceStrength) return;
        glancePos = pos;
        // A negative duration counts as 0, so the glance has already lapsed and is dropped at the
        // next read. Equal strength replaces a running glance.
        glanceUntil = body.tickCount + Math.max(0, durationTicks);
        glanceStrength = strength;
    }

    private Vec3 reactedToNoisePos() {
        // Lapsed glances are dropped lazily, here, when the noise look is read.
        if (glancePos != null && body.tickCount >= glanceUntil) glancePos = null;
        return glancePos;
    }

    /** Whether {@code target} is within this fauna's reachable head yaw right now. */
    public boolean canAimAt(Vec3 target) {
        // The check uses the current travel frame and yaw alone. It ignores pitch, the engagement
        // hold and the smoothed head.
        float[] yp = HeadLookSolver.solve(body.getEyePosition(), bodyFrameYaw(), target);
        return Math.abs(yp[0]) <= getMaxHeadYaw();
    }

    /**
     * Offsets the target yaw to one side when the species has a blind cone, so the head is cocked
     * to view the target off-centre. Only below {@link LookPriority#ATTACK_TARGET}.
     */
    private void cockForBlindSpot() {
        if (!cocksAt(currentPriority)) return;
        SpeciesProfile.Senses senses = body.species().senses();
        float blind = SightSense.blindOf(senses);
        if (blind <= 0f) return;
        float cock = cockOffset(blind, senses.perfectVisionDeg());
        this.cockRight = cockRight(targetHeadYaw, smoothedHeadYaw, cock, cockRight);
        targetHeadYaw += cockRight ? cock : -cock;
    }

    public static boolean cocksAt(LookPriority priority) {
        return priority.level < LookPriority.ATTACK_TARGET.level;
    }

    public static float cockOffset(float blind, float perfectDeg) {
        // A 30 degree blind cone with 20 degrees of perfect vision gives a 25 degree cock.
        return (blind + perfectDeg) * 0.5f;
    }

    /** Picks the side to cock toward, keeping the current side unless the other is clearly closer. */
    public static boolean cockRight(float targetYaw, float smoothedYaw, float cock, boolean currentlyRight) {
        float aimRight = Math.abs((targetYaw + cock) - smoothedYaw);
        float aimLeft = Math.abs((targetYaw - cock) - smoothedYaw);
        // Hysteresis: the current side is kept unless the other is closer by more than 25 degrees.
        // Ties keep the current side.
        return currentlyRight ? aimRight <= aimLeft + COCK_SWITCH_MARGIN_DEG
                : aimRight + COCK_SWITCH_MARGIN_DEG < aimLeft;
    }

    private void calculateRotationToTarget(Vec3 target) {
        float[] yp = HeadLookSolver.solve(body.getEyePosition(), bodyFrameYaw(), target);
        this.targetHeadYaw = yp[0];
        this.targetHeadPitch = yp[1];
    }

    /** The yaw the head turns relative to, as given by {@link WalkEngine#travelFacing}. */
    float bodyFrameYaw() {
        return WalkEngine.travelFacing(body, body.steeredByRider());
    }

    public float headWorldYaw() {
        return Mth.wrapDegrees(bodyFrameYaw() + smoothedHeadYaw);
    }

    public float headWorldPitch() {
        return smoothedHeadPitch;
    }

    public Vec3 headLookDirection() {
        return Vec3.directionFromRotation(headWorldPitch(), headWorldYaw());
    }

    /**
     * One-line read of the layers behind what the head is doing: the frame (yRot, bodyFrame), the
     * offset that turns the head (headOff), the world angle it amounts to (worldAim), what is being
     * aimed at (prio, engaged), and the ideal direction to the weapon target ({@code want}).
     * {@code ERR} is the angle in degrees between the look direction and that ideal.
     */
    public String debugAimLine() {
        LivingEntity engaged = body.weaponTarget();
        float frameYaw = bodyFrameYaw();
        Vec3 aim = headLookDirection();

        String want = "none";
        String errDeg = "n/a";
        if (engaged != null) {
            Vec3 ideal = engaged.getEyePosition().subtract(body.getEyePosition());
            // Skips normalising when the target's eyes coincide with ours.
            if (ideal.lengthSqr() > 1.0e-6) {
                ideal = ideal.normalize();
                // Clamp the dot before acos: rounding can push it just past 1, whose acos is NaN.
                double dot = Mth.clamp(aim.dot(ideal), -1.0, 1.0);
                want = String.format("(%.2f,%.2f,%.2f)", ideal.x, ideal.y, ideal.z);
                errDeg = String.format("%.1f", Math.toDegrees(Math.acos(dot)));
            }
        }
        return String.format(
                "[AIM %s] id=%d mode=%s yRot=%.1f bodyFrame=%.1f headOff(y=%.1f p=%.1f) worldAim(y=%.1f p=%.1f) prio=%s engaged=%s aim=(%.2f,%.2f,%.2f) want=%s ERR=%s deg",
                body.level().isClientSide ? "C" : "S", body.getId(), body.getTransportMode(),
                body.getYRot(), frameYaw, smoothedHeadYaw, smoothedHeadPitch,
                headWorldYaw(), headWorldPitch(),
                currentPriority, engaged == null ? "null" : engaged.getName().getString(),
                aim.x, aim.y, aim.z, want, errDeg);
    }

    public void applyToBones(AzBone[] neckBones, AzBone headBone, int segmentCount,
                             HeadTrackSpec spec, AzBakedModel model) {
        // A partial tick of 1 renders the current smoothed angles with no body pitch.
        applyToBones(neckBones, headBone, segmentCount, spec, 0f, 1f, null, model);
    }

    /**
     * Apply the smoothed head yaw/pitch, interpolated by {@code partialTick}, to the neck chain and head.
     *
     * @param neckBones      the chain, index 0 = base → index N−1 = tip (under the head)
     */
    public void applyToBones(AzBone[] neckBones, AzBone headBone, int segmentCount,
                             HeadTrackSpec spec, float bodyPitchDeg, float partialTick,
                             @Nullable String bodyRoot,
                             AzBakedModel model) {
        if (headBone == null) return;
        applyAngles(neckBones, headBone, segmentCount, spec, bodyPitchDeg,
                Mth.lerp(partialTick, smoothedHeadYawO, smoothedHeadYaw),
                Mth.lerp(partialTick, smoothedHeadPitchO, smoothedHeadPitch),
                bodyRoot, model);
    }

    /**
     * {@link #applyToBones(AzBone[], AzBone, int, HeadTrackSpec, float, float, String, AzBakedModel)}
     * with an explicit {@code yaw}/{@code pitch} (degrees).
     */
    public void applyAngles(AzBone[] neckBones, AzBone headBone, int segmentCount,
                            HeadTrackSpec spec, float bodyPitchDeg, float yaw, float pitch,
                            @Nullable String bodyRoot,
                            AzBakedModel model) {
        if (headBone == null) return;
        setNeckSegmentCount(segmentCount);
        float yawRad   = -yaw   * ((float) Math.PI / 180f);
        // The ground gaze draws the head's pitch back toward the body's.
        float keep = 1f - 0.8f * groundGaze;
        float drawn = bodyPitchDeg + (pitch - bodyPitchDeg) * keep;
        // The body pitch cancels out here, leaving only the scaled offset from the body.
        float pitchRad = -(drawn - bodyPitchDeg) * ((float) Math.PI / 180f);

        int slots = spec.neckSlots();

        // Weight only the neck bones present, plus the head's slot.
        float totalWeight = 0f;
        // neckBones needs at least min(segmentCount, neckSlots) entries. Null entries are skipped
        // and take no share.
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) totalWeight += spec.weight(i);
        }
        // The head's slot follows the last neck slot used. A zero total is replaced by 1 to avoid
        // dividing by zero.
        totalWeight += spec.weight(Math.min(segmentCount, slots));
        if (totalWeight == 0f) totalWeight = 1f;

        // The turn runs in the frame of the given body bone, or else the first bone's parent.
        AzBone first = headBone;
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) { first = neckBones[i]; break; }
        }
        String reference = bodyRoot != null ? bodyRoot
                : first.getParent() == null ? null : first.getParent().getName();

        float done = 0f;
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) {
                float weight = spec.weight(i) / totalWeight;
                // Each bone takes the cumulative band [done, done + weight]. With weights 1, 1 and
                // a head weight of 2, the necks take 0 to 0.25 and 0.25 to 0.5.
                turn(neckBones[i], reference, model, LookFrame.share(yawRad, pitchRad, done, done + weight));
                done += weight;
            }
        }

        turn(headBone, reference, model,
                LookFrame.share(yawRad, pitchRad, done, done + (1.0 - done) * spec.headReach()));
    }

    /**
     * The bone's own rotation is replaced by the turned one.
     */
    private static void turn(AzBone bone, String reference, AzBakedModel model, double[] delta) {
        float[] e = LookFrame.turn(between(bone, reference, model), bone.getRotX(), bone.getRotY(), bone.getRotZ(),
                delta);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    /**
     * The product of the rotations of the bones between {@code reference} and {@code bone}, both
     * exclusive, outermost first. Without a reference found, from the root of the chain.
     */
    static double[] between(AzBone bone, String reference, AzBakedModel model) {
        List<AzBone> chain = BoneFk.ancestorsTopDown(bone, model);
        int start = 0;
        if (reference != null) {
            // The search starts at the parent and walks up, so the nearest ancestor with the
            // reference name wins. The bone itself is never the reference.
            for (int i = chain.size() - 2; i >= 0; i--) {
                if (chain.get(i).getName().equals(reference)) { start = i + 1; break; }
            }
        }
        double[] product = LookFrame.IDENTITY;
        // The bone itself, last in the chain, is left out of the product.
        for (int i = start; i < chain.size() - 1; i++) {
            AzBone p = chain.get(i);
            product = LookFrame.mul(product, LookFrame.of(p.getRotX(), p.getRotY(), p.getRotZ()));
        }
        return product;
    }

    public float getSmoothedHeadYaw()   { return smoothedHeadYaw; }
    public float getSmoothedHeadPitch() { return smoothedHeadPitch; }
}
