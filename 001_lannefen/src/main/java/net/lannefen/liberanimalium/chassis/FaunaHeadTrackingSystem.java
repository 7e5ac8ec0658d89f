package net.lannefen.liberanimalium.chassis;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.math.LookFrame;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.body.locomotion.ClimbEngine;
import net.lannefen.liberanimalium.body.locomotion.WalkEngine;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.component.FaunaFlightRotationComponent;
import net.lannefen.liberanimalium.chassis.component.LockComponent;
import net.lannefen.liberanimalium.chassis.component.RollComponent;
import net.lannefen.liberanimalium.fauna.api.SpeciesProfile;
import net.lannefen.liberanimalium.fauna.sense.SightSense;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class FaunaHeadTrackingSystem {

    public enum LookPriority {
        /**
         * NONE and AMBIENT share level 0. Since lookAt accepts equal levels, either replaces the
         * other, and a later request at the same rung replaces an earlier one.
         */
        NONE(0), AMBIENT(0), ENTITY(1), NOISE(2), ATTACK_TARGET(3), PLAYER_CURSOR(4);
        public final int level;
        LookPriority(int level) { this.level = level; }
    }

    private final FaunaBase body;
    private Vec3 lookTarget = null;
    private LivingEntity targetEntity = null;
    private LookPriority currentPriority = LookPriority.NONE;
    private float targetHeadYaw = 0.0F;
    private float targetHeadPitch = 0.0F;
    private float smoothedHeadYaw = 0.0F;
    /** Smoothed head pitch (negative = looking up), eased like yaw. */
    private float smoothedHeadPitch = 0.0F;
    /**
     * Eased share by which a ridden, grounded, moving body flattens the head pitch toward the body
     * pitch: 0 at rest, ramping to 1 with ground speed, changing a bounded amount each tick so it
     * eases open and shut rather than snapping the neck.
     */
    private float groundGaze = 0.0F;
    private float smoothedHeadYawO = 0.0F;
    private float smoothedHeadPitchO = 0.0F;
    // Committed-look cone. Once the target enters the cone we lock on; we only release after the
    // target holds outside the cone for {@link #LOOK_HOLD_TICKS}.
    private boolean lookEngaged = false;
    private int outOfRangeTicks = 0;
    private int neckSegmentCount = 1;

    // Minecraft-like base head limits when starting look from 0 degrees.
    private static final float BASE_HEAD_YAW = 45.0F;
    private static final float BASE_HEAD_PITCH_UP = 30.0F;
    private static final float BASE_HEAD_PITCH_DOWN = 40.0F;
    // Each extra neck segment makes the look range more dramatic.
    private static final float YAW_PER_SEGMENT = 25.0F;
    private static final float PITCH_UP_PER_SEGMENT = 8.0F;
    private static final float PITCH_DOWN_PER_SEGMENT = 10.0F;
    private static final float MAX_HEAD_YAW = 170.0F;  // safety cap against 360 spin.

    private static final float TRACK_GAIN = 0.6F;
    private static final float TRACK_MAX_STEP_DEG = 25.0F;

    static final float GAZE_EASE_TICKS = 9.0F;
    static final float LOOK_EASE_TICKS = 5.0F;
    private static final float EASE_MAX_STEP_DEG = 15.0F;
    private float yawVelocity = 0.0F;   // eased output's instantaneous yaw rate (critically damped)
    private float pitchVelocity = 0.0F; // eased output's instantaneous pitch rate

    // Look-cone gate, measured against {@link #getMaxHeadYaw()} so it breathes with neck length.
    private static final float REENGAGE_FRACTION = 0.8F;
    /**
     * This is 6000 ticks, 300 seconds at 20 ticks per second.
     */
    private static final int LOOK_HOLD_TICKS = 300 * 20;
    private static final float TURN_START_SHARE = 0.75F;
    private static final float TURN_SETTLE_SHARE = 0.25F;
    private static final float TURN_GAIN = 0.2F;
    private static final float TURN_STEP_DEG = 4.0F;
    private static final double TURN_STANDING_SPEED = 0.02;
    private static final float TURN_SEEN_DEG = 0.5F;

    /** True when a target off its parked bearing has the body swinging to bring it in view. */
    private boolean turningToLook = false;

    /** This tick's change in body-frame yaw, to leave the head still while the body turns. */
    private float lastBodyTurn = 0.0F;

    private final HeadGazes gazes;
    private static final double MOUNT_MARGIN = 0.3;

    public HeadGazes gazes() {
        return gazes;
    }

    public FaunaHeadTrackingSystem(FaunaBase body) {
        this.body = body;
        this.gazes = new HeadGazes(body, this);
    }

    public void setNeckSegmentCount(int count) {
        this.neckSegmentCount = Math.max(1, count);
    }

    /**
     * How many neck segments angle the look, so the cone and caps scale with neck length. The body
     * plan's declared {@code neck} chain wins; without one the last segment count given by the
     * renderer is used.
     */
    private int effectiveNeckSegments() {
        int declared = body.bodyPlan().chain("neck").size();
        // An empty chain falls back to the renderer-supplied count, never below 1.
        return declared > 0 ? declared : Math.max(1, neckSegmentCount);
    }

    /**
     * Max yaw (out to either side of the body) the head can rotate, compared against the
     * body-frame yaw; the 170° cap lets it look around its own flank but never fully behind.
     */
    public float getMaxHeadYaw() {
        // One segment gives 70°, five give 170°, and any more stay capped at 170°.
        return Math.min(MAX_HEAD_YAW, BASE_HEAD_YAW + effectiveNeckSegments() * YAW_PER_SEGMENT);
    }

    /**
     * Chase {@code target} at a fixed fraction of the remaining gap each call, so the turn rate
     * slows as the head converges, capped per step so a re-acquisition across a wide arc turns at
     * a natural rate instead of snapping.
     */
    static float track(float current, float target) {
        // Step is 60% of the gap, capped at 25°. For example, 0 to 100 moves 25, while 90 to 100
        // moves 6.
        float step = Mth.clamp((target - current) * TRACK_GAIN, -TRACK_MAX_STEP_DEG, TRACK_MAX_STEP_DEG);
        return current + step;
    }

    /**
     * Critically-damped spring chase that carries {@code velocity} across calls: {@code current}
     * drifts toward {@code target} over roughly {@code easeTicks}, snapping onto the target once it
     * would overshoot. Both the step and the returned velocity are capped per tick.
     *
     * @return {@code [value, velocity]}, the new angle (degrees) and the next call's velocity
     */
    static float[] ease(float current, float target, float velocity, float easeTicks) {
        float omega = 2f / easeTicks;
        float x = omega;
        // The decay term 1/(1 + x + 0.48x² + 0.235x³) approximates e^-x for one tick of the
        // spring. With easeTicks 5, omega and x are 0.4 and decay is about 0.670, close to e^-0.4.
        float decay = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x);
        // Clamping the gap bounds how much the spring sees at once. With easeTicks 5 the gap is
        // capped at 75°, so a target 170° away is chased as if it were 75° away.
        float maxChange = EASE_MAX_STEP_DEG * easeTicks;
        float change = Mth.clamp(current - target, -maxChange, maxChange);
        float goal = current - change;
        float temp = velocity + omega * change;
        float nextVelocity = (velocity - omega * temp) * decay;
        float next = goal + (change + temp) * decay;
        // This compares the sign of the remaining gap with the side of the target the next value
        // lands on. When they agree, the step reached or passed the target, so it snaps there and
        // zeroes velocity. An already-settled angle (target == current) also snaps.
        if (((target - current > 0f) ? 1 : 0) == (next > target ? 1 : 0)) {
            next = target;
            nextVelocity = 0f;
        }
        // The step and the carried velocity are both held to 15° per tick, so a large stored
        // velocity cannot fling the head on the next call.
        float step = Mth.clamp(next - current, -EASE_MAX_STEP_DEG, EASE_MAX_STEP_DEG);
        return new float[] { current + step, Mth.clamp(nextVelocity, -EASE_MAX_STEP_DEG, EASE_MAX_STEP_DEG) };
    }

    /**
     * Whether {@code rung} turns the head eagerly toward its aim with {@link #track}, while a
     * gentler rung drifts the gaze with {@link #ease}. Attack targets and the player cursor aim;
     * noise, entity interest, and ambient scanning drift.
     */
    static boolean aims(LookPriority rung) {
        // Only ATTACK_TARGET and PLAYER_CURSOR aim. All lower rungs ease.
        return rung.level >= LookPriority.ATTACK_TARGET.level;
    }

    /**
     * Take one head-tracking step, eagerly toward the aim on an aiming rung, relaxed otherwise.
     * Both paths keep the velocity up to date so switching between them stays continuous.
     */
    private void follow(LookPriority rung) {
        if (aims(rung)) {
            float yaw = track(smoothedHeadYaw, targetHeadYaw);
            float pitch = track(smoothedHeadPitch, targetHeadPitch);
            // Velocity is recorded as this tick's step, so a later ease continues at the rate
            // track left off.
            yawVelocity = yaw - smoothedHeadYaw;
            pitchVelocity = pitch - smoothedHeadPitch;
            smoothedHeadYaw = yaw;
            smoothedHeadPitch = pitch;
            return;
        }
        // ENTITY and NOISE ease over 5 ticks. NONE and AMBIENT drift over 9.
        float easeTicks = rung.level >= LookPriority.ENTITY.level ? LOOK_EASE_TICKS : GAZE_EASE_TICKS;
        float[] yaw = ease(smoothedHeadYaw, targetHeadYaw, yawVelocity, easeTicks);
        float[] pitch = ease(smoothedHeadPitch, targetHeadPitch, pitchVelocity, easeTicks);
        smoothedHeadYaw = yaw[0];
        yawVelocity = yaw[1];
        smoothedHeadPitch = pitch[0];
        pitchVelocity = pitch[1];
    }

    /** Largest head look-up pitch for the current neck segment count. */
    float maxPitchUp() {
        return getMaxHeadPitchUp();
    }

    /** Largest head look-down pitch for the current neck segment count. */
    float maxPitchDown() {
        return getMaxHeadPitchDown();
    }

    private float getMaxHeadPitchUp() {
        // Pitch has no cap. One segment allows 38° up and 50° down.
        return BASE_HEAD_PITCH_UP + effectiveNeckSegments() * PITCH_UP_PER_SEGMENT;
    }

    private float getMaxHeadPitchDown() {
        return BASE_HEAD_PITCH_DOWN + effectiveNeckSegments() * PITCH_DOWN_PER_SEGMENT;
    }

    /**
     * A null position passes the mount check and is stored, leaving no look target at this rung.
     */
    public void lookAt(Vec3 position, LookPriority priority) {
        // Never retarget onto this fauna's own mount: stale behaviour targets, a noise position or
        // an ambient spot can land on the very thing it rides. Reject it outright.
        if (priority.level >= currentPriority.level && !onMount(position)) {
            lookTarget = position;
            targetEntity = null;
            currentPriority = priority;
        }
    }

    public void lookAt(Entity entity, LookPriority priority) {
        // A non-living entity keeps only the eye position taken now. Nothing refreshes it later,
        // because targetEntity stays null.
        if (entity != null && entity != body.getVehicle() && priority.level >= currentPriority.level) {
            this.targetEntity = entity instanceof LivingEntity living ? living : null;
            this.lookTarget = entity.getEyePosition();
            this.currentPriority = priority;
        }
    }

    /** True when {@code point} falls within the (slightly inflated) bounds of the entity this fauna rides. */
    private boolean onMount(Vec3 point) {
        Entity mount = body.getVehicle();
        // The 0.3 inflation also catches points just outside the mount's box.
        return mount != null && point != null && mount.getBoundingBox().inflate(MOUNT_MARGIN).contains(point);
    }

    public void clearTarget(LookPriority priority) {
        // This clears only when the held rung is at or below the given one, so a lower caller
        // cannot drop a higher gaze.
        if (currentPriority.level <= priority.level) {
            this.lookTarget = null;
            this.targetEntity = null;
            this.currentPriority = LookPriority.NONE;
        }
    }

    public void tick() {
        // Keep the previous frame's smoothed orientation for render-time interpolation.
        this.smoothedHeadYawO = this.smoothedHeadYaw;
        this.smoothedHeadPitchO = this.smoothedHeadPitch;
        // Advance the ground gaze share ahead of the rider branch so it never freezes.
        updateGroundGaze();
        gazes.tick();

        // A player-ridden body aims with the player: the cursor branch smooths the cursor-chase
        // into smoothedHead* and returns, skipping resolveTarget/turnToLook/stabilise, which
        // exist for NPC gaze (the cursor may aim anywhere, the body must not reorient toward it).
        if (this.body.isVehicle()) {
            Entity passenger = this.body.getControllingPassenger();
            if (passenger instanceof Player player) {
                handlePlayerCursorTracking(player);
                if (!this.body.level().isClientSide) {
                    // Only the server writes the mirrored rung. The client copies it on the
                    // non-ridden path.
                    this.body.setNetworkLookRung(LookPriority.PLAYER_CURSOR);
                }
                // The frame-yaw record is kept current, so the first unridden tick does not take
                // the whole ride's turn as one tick's turn.
                this.lastBodyFrameYaw = bodyFrameYaw();
                return;
            }
        }

        // The server resolves the gaze, where the targets live, and mirrors rung and target angles
        // to the client; the client only copies the mirrored values.
        LookPriority rung;
        if (this.body.level().isClientSide) {
            this.targetHeadYaw = this.body.getNetworkHeadYaw();
            this.targetHeadPitch = this.body.getNetworkHeadPitch();
            rung = this.body.getNetworkLookRung();
        } else {
            rung = resolveTarget();
            turnToLook(rung);
        }
        // This runs on both sides, so the client's cone gating matches the server's from the same
        // mirrored angles.
        float maxYaw = applyLookCone();

        // While the body turns the world turns out from under the head, so its smoothed yaw is
        // corrected by how far the body's facing moved this tick. A fixed point in the world then
        // stays put however the body turns. When the body stands still the delta is zero.
        float bodyNow = bodyFrameYaw();
        this.lastBodyTurn = 0f;
        // On the first tick there is no previous frame yaw (NaN), so no correction is applied,
        // only the baseline stored below.
        if (!Float.isNaN(this.lastBodyFrameYaw)) {
            // Wrapping keeps the delta short across the ±180 seam. 179 to -179 gives 2, not -358,
            // which would otherwise spin the stabilised yaw.
            this.lastBodyTurn = Mth.wrapDegrees(bodyNow - this.lastBodyFrameYaw);
            this.smoothedHeadYaw = stabilise(this.smoothedHeadYaw, this.lastBodyTurn, maxYaw);
        }
        this.lastBodyFrameYaw = bodyNow;
        // Stabilise runs before follow, so the ease starts from the world-corrected angle.
        follow(rung);
    }

    /**
     * Resolves the head's target on the server, including the incapacitation and eating gates, and
     * writes the network mirror the client head copies.
     *
     * @return the rung the freshly resolved target sits at (NONE if no target survived the gates)
     */
    private LookPriority resolveTarget() {
            // While incapacitated or eating, everything is reset and NONE is mirrored.
            if (!body.getSyncedIsIncapacitated() && !body.isEating()) {
                if (targetEntity != null) {
                    if (targetEntity.isAlive()) {
                        this.lookTarget = targetEntity.getEyePosition();
                    } else {
                        // The remembered entity died. Forget it so an idle fauna doesn't keep
                        // staring at a corpse. Preserve PLAYER_CURSOR here; it is cleared below.
                        this.targetEntity = null;
                        if (currentPriority != LookPriority.PLAYER_CURSOR) {
                            this.lookTarget = null;
                            this.currentPriority = LookPriority.NONE;
                        }
                    }
                }
                // The cursor priority only means something while a player rides the fauna; once
                // back on this path, clear it rather than let it leak into the next gaze decision.
                if (currentPriority == LookPriority.PLAYER_CURSOR) {
                    this.currentPriority = LookPriority.NONE;
                    this.lookTarget = null;
                    this.targetEntity = null;
                }

                // Weapon target overrides remembered targets
                LivingEntity engaged = body.weaponTarget();
                // A live weapon target always takes ATTACK_TARGET. Losing it drops only a held
                // ATTACK_TARGET rung.
                if (engaged != null && engaged.isAlive()) {
                    this.targetEntity = engaged;
                    this.lookTarget = engaged.getEyePosition();
                    this.currentPriority = LookPriority.ATTACK_TARGET;
                } else if (currentPriority == LookPriority.ATTACK_TARGET) {
                    this.targetEntity = null;
                    this.lookTarget = null;
                    this.currentPriority = LookPriority.NONE;
                }

                // Noise glances yield to targeting
                if (currentPriority.level < LookPriority.ATTACK_TARGET.level) {
                    Vec3 noisePos = reactedToNoisePos();
                    if (noisePos != null) {
                        lookAt(noisePos, LookPriority.NOISE);
                    } else if (currentPriority == LookPriority.NOISE) {
                        clearTarget(LookPriority.NOISE);
                    }
                }

                // A mount is never a gaze worth holding. Combat aim is exempt.
                if (currentPriority.level < LookPriority.ATTACK_TARGET.level && onMount(lookTarget)) {
                    clearTarget(currentPriority);
                }

                // Compute the body-frame angles to the target.
                if (lookTarget != null) {
                    calculateRotationToTarget(lookTarget);
                    cockForBlindSpot();
                } else {
                    // Gaze dropped. Zero the target angles so the mirrored values don't keep the
                    // last target's offset and the head is centred before any new aim begins.
                    this.targetHeadYaw = 0.0F;
                    this.targetHeadPitch = 0.0F;
                }

                body.setNetworkHeadYaw(this.targetHeadYaw);
                body.setNetworkHeadPitch(this.targetHeadPitch);
                // Gate the rung on lookTarget too, mirroring NONE rather than a stale rung to the client.
                LookPriority rung = lookTarget != null ? currentPriority : LookPriority.NONE;
                body.setNetworkLookRung(rung);
                return rung;
            } else {
                this.targetEntity = null;
                this.lookTarget = null;
                this.currentPriority = LookPriority.NONE;
                this.targetHeadYaw = 0.0F;
                this.targetHeadPitch = 0.0F;
                body.setNetworkHeadYaw(0.0F);
                body.setNetworkHeadPitch(0.0F);
                body.setNetworkLookRung(LookPriority.NONE);
                return LookPriority.NONE;
            }
    }

    /**
     * The look cone: the neck's yaw range breathes with its length as {@link #getMaxHeadYaw}. Once
     * engaged ({@link #lookEngaged}) the head stays on a target until it holds outside for
     * {@link #LOOK_HOLD_TICKS}; disengaged it only re-acquires inside the {@link #REENGAGE_FRACTION}
     * share of the cone, or while the body is turning toward the target, otherwise the head parks
     * at rest.
     *
     * @return the yaw cap, fed to {@link #stabilise}
     */
    private float applyLookCone() {
        float maxYaw = getMaxHeadYaw();
        float absYaw = Math.abs(targetHeadYaw);
        if (lookEngaged) {
            // Target must hold outside the cone for LOOK_HOLD_TICKS before we unlock.
            if (absYaw > maxYaw) {
                // Pre-increment unlocks on the 6001st consecutive tick outside the cone. Any tick
                // back inside resets the count.
                if (++outOfRangeTicks > LOOK_HOLD_TICKS) {
                    lookEngaged = false;
                    outOfRangeTicks = 0;
                }
            } else {
                outOfRangeTicks = 0;
            }
        } else if (absYaw < maxYaw * REENGAGE_FRACTION || turnsToward(targetHeadYaw)) {
            // Re-engage inside the cone, or beyond it while the body turns the head round into reach.
            lookEngaged = true;
            outOfRangeTicks = 0;
        }

        if (lookEngaged) {
            targetHeadYaw = Mth.clamp(targetHeadYaw, -maxYaw, maxYaw);
            // Up is negative, so the up cap is negated.
            targetHeadPitch = Mth.clamp(targetHeadPitch, -getMaxHeadPitchUp(), getMaxHeadPitchDown());
        } else {
            // Disengaged: park at rest instead of wrapping the neck toward something behind it.
            targetHeadYaw = 0.0F;
            targetHeadPitch = 0.0F;
        }
        return maxYaw;
    }

    /** True when the standing body is already turning toward the side of {@code relativeYaw}
     *  by at least {@link #TURN_SEEN_DEG} this tick. */
    private boolean turnsToward(float relativeYaw) {
        // The product is positive only when both are nonzero and share a sign, meaning the body
        // turns toward the target's side.
        return lastBodyTurn * relativeYaw > 0f && Math.abs(lastBodyTurn) >= TURN_SEEN_DEG && standing();
    }

    /** True when the body is on the ground and barely moving horizontally. */
    private boolean standing() {
        double dx = body.getX() - body.xo;
        double dz = body.getZ() - body.zo;
        // Squared comparison: under 0.02 blocks of horizontal travel this tick.
        return body.onGround() && dx * dx + dz * dz < TURN_STANDING_SPEED * TURN_STANDING_SPEED;
    }

    /**
     * Swing a standing, grounded body toward a non-combat target far off its bearing. The swing
     * opens once the target passes {@link #TURN_START_SHARE} of the cone and holds until it is
     * within {@link #TURN_SETTLE_SHARE}, so it never oscillates on the boundary.
     */
    private void turnToLook(LookPriority rung) {
        boolean may = lookTarget != null && rung != LookPriority.NONE
                && rung.level < LookPriority.ATTACK_TARGET.level
                && body.getTransportMode() == TransportMode.GROUNDED && !body.isPassenger()
                && !body.isVehicle() && !body.asleep()
                && !body.getSyncedIsIncapacitated() && standing();
        if (!may) { turningToLook = false; return; }
        float maxYaw = getMaxHeadYaw();
        float abs = Math.abs(targetHeadYaw);
        // Hysteresis keeps the turn steady. With a 70° cap it starts above 52.5° and stops below
        // 17.5°.
        if (!turningToLook && abs > maxYaw * TURN_START_SHARE) turningToLook = true;
        else if (turningToLook && abs < maxYaw * TURN_SETTLE_SHARE) turningToLook = false;
        if (!turningToLook) return;
        // Close the offset between the target's bearing and the body's current yaw, a capped step per tick.
        float fromSteering = targetHeadYaw - Mth.wrapDegrees(body.getYRot() - bodyFrameYaw());
        // 20% of the offset, capped at 4° per tick.
        float step = Mth.clamp(fromSteering * TURN_GAIN, -TURN_STEP_DEG, TURN_STEP_DEG);
        body.setYRot(Mth.wrapDegrees(body.getYRot() + step));
    }

    /** Body-frame yaw of the previous tick, NaN until the first tick. */
    private float lastBodyFrameYaw = Float.NaN;

    /** Entity-free noise glance position, remembered across ticks. */
    private Vec3 glancePos;
    private int glanceUntil;
    private float glanceStrength;

    /** The side the head is currently cocked to (true = right). Sticky with hysteresis, so the
     *  cock does not flip with every small turn of the body. */
    private boolean cockRight;

    /**
     * Re-express a head angle held relative to the body as the same world direction after the body
     * itself turns by {@code bodyDelta}, clamped to the reachable cone.
     */
    static float stabilise(float smoothedRelativeYaw, float bodyDelta, float maxYaw) {
        // Subtracting the body's turn keeps the world direction fixed. The clamp keeps the result
        // inside the cone.
        return Mth.clamp(smoothedRelativeYaw - bodyDelta, -maxYaw, maxYaw);
    }

    /** Player look: the head follows the controlling player's view direction, or a locked-on focus. */
    private void handlePlayerCursorTracking(Player player) {
        this.currentPriority = LookPriority.PLAYER_CURSOR;

        float playerYaw = player.getYRot();
        float playerPitch = player.getXRot();

        // A locked-on focus replaces the free cursor direction: aim the head at its centre.
        Entity focus = LockComponent.focusOf(body);
        if (focus != null) {
            Vec3 to = focus.getBoundingBox().getCenter().subtract(body.getEyePosition());
            // The factor converts radians to degrees. Subtracting 90 maps atan2's +X zero onto
            // entity yaw, where 0 faces +Z.
            playerYaw = (float) (Mth.atan2(to.z, to.x) * 57.2957763671875) - 90.0F;
            // Negated because negative pitch means looking up.
            playerPitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * 57.2957763671875);
        }

        float bodyYaw = body.getYRot();
        this.targetHeadYaw = Mth.wrapDegrees(playerYaw - bodyYaw);
        this.targetHeadPitch = playerPitch;

        // On a climb the body is reoriented, so convert the player's aim into the climbing body's frame.
        ClimbEngine climb = body.isClimbing() ? body.componentRegistry.get(ClimbEngine.class) : null;
        if (climb != null) {
            float[] look = climb.lookFromBody(playerYaw, playerPitch);
            this.targetHeadYaw = look[0];
            this.targetHeadPitch = look[1];
        }

        // Airborne roll overshoot only while free-looking, not while locked on.
        FaunaFlightRotationComponent rotComp = body.componentRegistry.get(FaunaFlightRotationComponent.class);
        if (rotComp != null && rotComp.isRolling() && focus == null) {
            Targeting3DFlightOvershoot(rotComp);
        }

        // Clamped after the climb conversion and the roll overshoot, so neither can exceed the
        // neck's reach.
        this.targetHeadYaw = Mth.clamp(this.targetHeadYaw, -getMaxHeadYaw(), getMaxHeadYaw());
        this.targetHeadPitch = Mth.clamp(this.targetHeadPitch, -getMaxHeadPitchUp(), getMaxHeadPitchDown());

        // PLAYER_CURSOR is an aiming rung, so the cursor is chased with track rather than ease.
        follow(LookPriority.PLAYER_CURSOR);
    }

    /**
     * Advance the ground-gaze share toward how fast a player-ridden, non-flying body moves: along
     * the climbed surface (foot frame) on a climb, along the ground in world space otherwise.
     */
    private void updateGroundGaze() {
        float want = 0f;
        if (this.body.isVehicle() && this.body.getControllingPassenger() instanceof Player
                && !this.body.isFlying()) {
            Footing foot = this.body.footing();
            double speed = this.body.isClimbing()
                    ? Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z)
                    : Math.hypot(this.body.getX() - this.body.xo, this.body.getZ() - this.body.zo);
            // Speed saturates at 0.1 blocks per tick. For example, 0.05 gives a share of 0.5.
            want = (float) Math.min(1.0, speed / 0.1);
        }
        float rate = 0.15F;
        // Moves at most 0.15 per tick, so going from 0 to 1 takes 7 ticks.
        this.groundGaze += Mth.clamp(want - this.groundGaze, -rate, rate);
    }

    private void Targeting3DFlightOvershoot(FaunaFlightRotationComponent rotComp) {
        float roll = Mth.wrapDegrees(rotComp.getRoll());
        // Roll 60 gives 24° of extra yaw. Past 90 the factor below fades it, to 0.5 at 135 and 0
        // at 180.
        float simulatedYaw = roll * 0.4F;

        // Fade the overshoot out as the body rolls past 90 degrees toward upside down
        float absRoll = Math.abs(roll);
        if (absRoll > 90.0F) {
            float upsideDownFactor = 1.0F - ((absRoll - 90.0F) / 90.0F);
            simulatedYaw *= upsideDownFactor;
        }

        // Ignore overshoot while rolling over
        RollComponent rolls = body.componentRegistry.get(RollComponent.class);
        if (rolls != null && rolls.rollingOver()) {
            simulatedYaw = 0.0F;
        }

        this.targetHeadYaw += simulatedYaw;
        // Wrapping keeps the yaw within ±180 before the clamp.
        this.targetHeadYaw = Mth.wrapDegrees(this.targetHeadYaw);
    }

    /** Glance the head toward a noise position for a few ticks; a weaker glance can't replace a held one. */
    public void glanceAt(Vec3 position, int ticks, float strength) {
        boolean holding = glancePos != null && body.tickCount < glanceUntil;
        // A glance that has expired or was never set can be replaced by any strength. A held
        // glance can be replaced only by one of equal or greater strength.
        if (holding && strength < glanceStrength) return;
        glancePos = position;
        // Negative ticks count as 0, so the glance expires at once and reactedToNoisePos returns
        // null.
        glanceUntil = body.tickCount + Math.max(0, ticks);
        glanceStrength = strength;
    }

    /** The live glance position, cleared once expired. */
    private Vec3 reactedToNoisePos() {
        // The expired position is cleared here, so a later weaker glance is not blocked by it.
        if (glancePos == null || body.tickCount >= glanceUntil) glancePos = null;
        return glancePos;
    }

    /** True when {@code targetPos} lies within the head's yaw reach from the body frame. */
    public boolean canAimAt(Vec3 targetPos) {
        float[] yp = HeadLookSolver.solve(body.getEyePosition(), bodyFrameYaw(), targetPos);
        return Math.abs(yp[0]) <= getMaxHeadYaw();
    }

    /**
     * Blind-spot cocking: a species with a frontal blind spot turns its head to one side of the
     * target so a lateral eye sees it. The side is kept sticky with hysteresis by {@link #cockRight}.
     */
    private void cockForBlindSpot() {
        if (!cocksAt(currentPriority)) return;
        SpeciesProfile.Senses senses = body.species().senses();
        float blind = SightSense.blindOf(senses);
        if (blind <= 0f) return; // no blind spot: nothing to cock for
        float cock = cockOffset(blind, senses.perfectVisionDeg());
        cockRight = cockRight(targetHeadYaw, smoothedHeadYaw, cock, cockRight);
        // This is applied after the solve and before the cone clamp, so the cock can be clipped at
        // the edge of the cone.
        targetHeadYaw += cockRight ? cock : -cock;
    }

    /** Whether a rung cocks the head for the blind spot: only rungs below the attack target. */
    public static boolean cocksAt(LookPriority priority) {
        return priority.level < LookPriority.ATTACK_TARGET.level;
    }

    /** The cock yaw offset: the mean of the blind angle and the perfect-vision angle. */
    public static float cockOffset(float blind, float perfectDeg) {
        // For example, blind 20 and perfect vision 40 give a 30° cock.
        return (blind + perfectDeg) * 0.5f;
    }

    /** The side to cock toward, with hysteresis: switch only when the other side is closer to
     *  the current head yaw by more than the margin, so the side doesn't flip every tick. */
    public static boolean cockRight(float targetYaw, float smoothedYaw, float cock, boolean currentlyRight) {
        float toRight = Math.abs(targetYaw + cock - smoothedYaw);
        float toLeft = Math.abs(targetYaw - cock - smoothedYaw);
        // The current side is kept unless the other side is closer by more than 25°. Ties keep the
        // current side.
        return currentlyRight ? toRight <= toLeft + COCK_SWITCH_MARGIN_DEG : toRight + COCK_SWITCH_MARGIN_DEG < toLeft;
    }

    /** Hysteresis margin for switching the cocked side. */
    private static final float COCK_SWITCH_MARGIN_DEG = 25.0f;

    private void calculateRotationToTarget(Vec3 target) {
        // The solver yields the body-frame relative yaw and pitch toward the target.
        float[] yp = HeadLookSolver.solve(body.getEyePosition(), bodyFrameYaw(), target);
        this.targetHeadYaw = yp[0];
        this.targetHeadPitch = yp[1];
    }

    /**
     * The body-frame yaw the head angles are measured against: the travel facing, steered by the
     * rider when the body is rider-steered. Yaw stabilisation tracks this rather than the raw
     * {@code yRot}.
     */
    float bodyFrameYaw() {
        return WalkEngine.travelFacing(body, body.steeredByRider());
    }

    /** The head's world yaw, body frame plus the relative head yaw (degrees). */
    public float headWorldYaw() {
        return Mth.wrapDegrees(bodyFrameYaw() + this.smoothedHeadYaw);
    }

    /** Head world pitch (degrees, negative = up). */
    public float headWorldPitch() {
        // No body pitch is added back here.
        return this.smoothedHeadPitch;
    }

    /**
     * The head's world-space unit look vector, {@link #headWorldPitch}/{@link #headWorldYaw} through
     * {@code Vec3.directionFromRotation}.
     */
    public Vec3 headLookDirection() {
        return Vec3.directionFromRotation(headWorldPitch(), headWorldYaw());
    }

    /**
     * Single-line diagnostic of the realised gaze: where the head points in world space versus the
     * direction to the weapon target's eyes, plus the angular error between them (ERR, degrees).
     */
    public String debugAimLine() {
        LivingEntity engaged = body.weaponTarget();
        float frameYaw = bodyFrameYaw();
        Vec3 aim = headLookDirection();
        String want = "none";
        String errDeg = "n/a";
        if (engaged != null) {
            Vec3 ideal = engaged.getEyePosition().subtract(body.getEyePosition());
            // Coincident eyes would normalise a zero vector, so the error stays n/a.
            if (ideal.lengthSqr() > 1.0e-6) {
                ideal = ideal.normalize();
                // The clamp keeps rounding error out of acos's [-1, 1] domain.
                double dot = Mth.clamp(aim.dot(ideal), -1.0, 1.0);
                want = String.format("(%.2f,%.2f,%.2f)", ideal.x, ideal.y, ideal.z);
                errDeg = String.format("%.1f", Math.toDegrees(Math.acos(dot)));
            }
        }
        return String.format("[AIM %s] id=%d mode=%s yRot=%.1f bodyFrame=%.1f headOff(y=%.1f p=%.1f) worldAim(y=%.1f p=%.1f) prio=%s engaged=%s aim=(%.2f,%.2f,%.2f) want=%s ERR=%s deg",
                body.level().isClientSide ? "C" : "S", body.getId(), body.getTransportMode(),
                body.getYRot(), frameYaw, smoothedHeadYaw, smoothedHeadPitch,
                headWorldYaw(), headWorldPitch(),
                currentPriority, engaged == null ? "null" : engaged.getName().getString(),
                aim.x, aim.y, aim.z, want, errDeg);
    }


    /*
     * ------ RENDERER ------
     */


    /**
     * Distribute the gaze over the neck chain (root = base) plus the head, with no body pitch and
     * the current tick's smoothed angles.
     */
    public void applyToBones(Bone[] neckBones, Bone headBone, int segmentCount,
            AxialSpec.Look spec, Skeleton skeleton) {
        applyToBones(neckBones, headBone, segmentCount, spec, 0f, 1f, null, skeleton);
    }

    /**
     * Interpolate the smoothed head angles between the last two ticks and hand them to
     * {@link #applyAngles}.
     *
     * @param bodyPitchDeg the body's pitch, the reference the ground gaze flattens the head toward
     */
    public void applyToBones(Bone[] neckBones, Bone headBone, int segmentCount,
            AxialSpec.Look spec, float bodyPitchDeg, float partialTick, @Nullable String bodyBone,
            Skeleton skeleton) {
        if (headBone == null) return;
        applyAngles(neckBones, headBone, segmentCount, spec, bodyPitchDeg,
                Mth.lerp(partialTick, this.smoothedHeadYawO, this.smoothedHeadYaw),
                Mth.lerp(partialTick, this.smoothedHeadPitchO, this.smoothedHeadPitch),
                bodyBone, skeleton);
    }

    /**
     * The skeleton-level gaze pose: turn each neck segment and the head by its share of the
     * body-to-head angle, in local bone rotations.
     *
     * @param bodyBone the bone holding the body frame's orientation; null uses the parent of the
     *                 first present neck bone (or of the head).
     */
    public void applyAngles(Bone[] neckBones, Bone headBone, int segmentCount,
            AxialSpec.Look spec, float bodyPitchDeg, float yaw, float pitch,
            @Nullable String bodyBone, Skeleton skeleton) {
        if (headBone == null) return;
        // This is called from the renderer and feeds effectiveNeckSegments, so the cone and caps
        // follow it whenever the body plan declares no neck chain.
        setNeckSegmentCount(segmentCount);
        // Bone yaw is negated relative to the look yaw.
        float yawRad = -yaw * ((float) Math.PI / 180f);

        // While a ridden body moves on the ground, flatten the pitch toward the body pitch by the
        // eased ground-gaze share.
        float keep = 1f - 0.8f * this.groundGaze;
        // The pitch is pulled toward the body pitch and expressed relative to it. With groundGaze
        // 1, keep is 0.2, so pitch 30 over body 10 draws 14, a 4° bone pitch.
        float drawn = bodyPitchDeg + (pitch - bodyPitchDeg) * keep;
        float pitchRad = -(drawn - bodyPitchDeg) * ((float) Math.PI / 180f);

        // Normalise the spec weights of the present neck bones plus the head's slot.
        int slots = spec.neckSlots();
        float totalWeight = 0f;
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) totalWeight += spec.weight(i);
        }
        // The head's weight sits in the slot right after the last counted neck slot,
        // min(segmentCount, slots).
        totalWeight += spec.weight(Math.min(segmentCount, slots));
        // This guards the divisions below when every weight is zero.
        if (totalWeight == 0f) totalWeight = 1f;

        Bone first = headBone;
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) {
                first = neckBones[i];
                break;
            }
        }
        // An explicit body bone wins. Otherwise the parent of the first present neck bone, or of
        // the head, is used. A root bone yields null, meaning the chain root.
        String reference = bodyBone != null ? bodyBone
                : first.getParent() == null ? null : first.getParent().getName();

        float done = 0f;
        for (int i = 0; i < segmentCount && i < slots; i++) {
            if (neckBones[i] != null) {
                float weight = spec.weight(i) / totalWeight;
                // Each present neck bone takes the next slice of the cumulative share range, so
                // the slices run end to end and together cover [0, done].
                turn(neckBones[i], reference, skeleton, LookFrame.share(yawRad, pitchRad, done, done + weight));
                done += weight;
            }
        }
        // The head takes the remainder scaled by headReach. For example, with done 0.6 and reach 1
        // the head covers 0.6 to 1.0, so the chain as a whole reaches the full angle.
        turn(headBone, reference, skeleton,
                LookFrame.share(yawRad, pitchRad, done, done + (1.0 - done) * spec.headReach()));
    }

    /** Turn one bone by a body-frame delta through the frame of its ancestors below the reference. */
    private static void turn(Bone bone, String reference, Skeleton skeleton, double[] delta) {
        float[] e = LookFrame.turn(between(bone, reference, skeleton),
                bone.getRotX(), bone.getRotY(), bone.getRotZ(), delta);
        bone.setRotX(e[0]);
        bone.setRotY(e[1]);
        bone.setRotZ(e[2]);
    }

    /**
     * The product of the rotations of {@code bone}'s ancestors below the {@code reference} bone,
     * excluding {@code bone} itself; from the chain root when no reference is given or found.
     */
    static double[] between(Bone bone, String reference, Skeleton skeleton) {
        List<Bone> chain = BoneFk.ancestorsTopDown(bone, skeleton);
        int start = 0;
        if (reference != null) {
            // The search starts at size - 2 because the last entry is the bone itself. Searching
            // from the nearest ancestor outward means the closest bone with the reference name
            // sets the start.
            for (int i = chain.size() - 2; i >= 0; i--) {
                if (chain.get(i).getName().equals(reference)) {
                    start = i + 1;
                    break;
                }
            }
        }
        double[] product = LookFrame.IDENTITY;
        // The loop stops before the last entry, so the bone's own rotation is left out of the
        // frame.
        for (int i = start; i < chain.size() - 1; i++) {
            Bone p = chain.get(i);
            product = LookFrame.mul(product, LookFrame.of(p.getRotX(), p.getRotY(), p.getRotZ()));
        }
        return product;
    }

    public float getSmoothedHeadYaw() {
        return smoothedHeadYaw;
    }

    public float getSmoothedHeadPitch() {
        return smoothedHeadPitch;
    }
}
