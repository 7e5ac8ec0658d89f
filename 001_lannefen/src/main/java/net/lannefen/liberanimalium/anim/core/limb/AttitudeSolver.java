package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.rig.Ease;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.lannefen.liberanimalium.anim.core.math.LookFrame;
import net.lannefen.liberanimalium.anim.core.math.Trig;
import net.lannefen.liberanimalium.anim.core.molang.AnimQueries;
import net.lannefen.liberanimalium.anim.api.SignalView;
import net.lannefen.liberanimalium.anim.molang.SpringChannelSpec;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Drives a bone's ground attitude: ticks the eased pitch, roll, lean and
 * height from ground probes or the fall path, poses the bone from them, and
 * steps and applies the body springs.
 */
public final class AttitudeSolver {

    private AttitudeSolver() {
    }

    /* ---------------- Override ---------------- */

    // Override angles in degrees, read on every tick; NaN means no override.
    private static volatile double forcePitch = Double.NaN;
    private static volatile double forceRoll = Double.NaN;
    private static volatile double forceLean = Double.NaN;
    /**
     * Jitter keeps the larger of the decayed value and this tick's pitch change, losing 10% a
     * tick.
     */
    private static final double JITTER_DECAY = 0.9;
    /**
     * Per-axis limit on a move that still carries the height.
     */
    private static final double CARRY_MAX_STEP = 2.0;
    /**
     * At 0.125 a tick, a full fall share fades out in 8 ticks.
     */
    private static final double FALL_SHARE_OUT = 0.125;
    /**
     * The fall ray starts this far above the floor and gains the same length.
     */
    private static final double FALL_RAY_HEADROOM = 0.5;

    /**
     * The override is static and applies to every body; only the pitch decides whether it counts
     * as forced, so a NaN pitch acts as a release.
     */
    public static void force(double pitchDeg, double rollDeg, double leanDeg) {
        forcePitch = pitchDeg;
        forceRoll = rollDeg;
        forceLean = leanDeg;
    }

    public static void release() {
        forcePitch = Double.NaN;
        forceRoll = Double.NaN;
        forceLean = Double.NaN;
    }

    public static boolean forced() {
        return !Double.isNaN(forcePitch);
    }

    /* ---------------- Pose ---------------- */

    /**
     * Blends the eased angles at the tick fraction, folds in the pivot hold and
     * the height shift, and writes the pose over the bone's rest pose. Returns
     * whether anything was written; an idle pose restores the rest pose once.
     *
     * @param st the state holding the eased angles and the rest pose
     * @param cfg the bone's {@code attitude} configuration
     * @param write the rig write the pose and the restore both target
     * @param boneName the bone being driven
     * @param bone the bone's node, read for its pivot
     * @param pt the tick fraction the eased values are blended at
     * @param yO the previous-tick y
     * @param y the current y
     * @param yaw the standing yaw
     * @param modelToStand the model-to-stand transform the pivot is read in
     * @param boxHeight the box height, NaN to skip the fall hold
     */
    public static boolean pose(AttitudeState st, JsonObject cfg, RigWrite write, String boneName,
                               Bone bone, float pt, double yO, double y, float yaw, Matrix4f modelToStand, double boxHeight) {
        double pitch = lerp(pt, st.pitchO, st.pitch);
        double roll = lerp(pt, st.rollO, st.roll);
        double lean = lerp(pt, st.leanO, st.lean);
        // The hold and the shift apply only with the debug shift toggle on and
        // translation configured.
        boolean translate = LimbDebug.shift && flag(cfg, "translation", false);
        double shift = 0;
        st.shifting = translate && !Double.isNaN(st.height);
        if (st.shifting) shift = Attitude.shift(st.heightO, st.height, yO, y, pt);
        // The threshold applies to radians and to the shift alike.
        boolean idle = Math.abs(pitch) < 1.0e-3 && Math.abs(roll) < 1.0e-3 && Math.abs(lean) < 1.0e-3 && Math.abs(shift) < 1.0e-3;
        Attitude.Applied applied = st.applied;
        if (idle) {
            // Nothing to pose: hand the bone back to its rest pose once.
            if (st.wrote) {
                write.set(boneName, BoneAxis.ROT_X, applied.restRotX());
                write.set(boneName, BoneAxis.ROT_Y, applied.restRotY());
                write.set(boneName, BoneAxis.ROT_Z, applied.restRotZ());
                write.set(boneName, BoneAxis.POS_X, applied.restPosX());
                write.set(boneName, BoneAxis.POS_Y, applied.restPosY());
                write.set(boneName, BoneAxis.POS_Z, applied.restPosZ());
                st.wrote = false;
                st.write = Attitude.Write.NONE;
            }
            return false;
        }
        // Translating holds the bone's pivot in place; while falling the hold
        // blends toward the box centre by the fall share.
        double holdX = 0, holdY = 0, holdZ = 0;
        double fallShare = lerp(pt, st.fallShareO, st.fallShare);
        if (translate || fallShare > 0) {
            Vector3f pivotWorld = modelToStand.transformPosition(new Vector3f(
                    bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f));
            if (translate) {
                holdX = -pivotWorld.x;
                holdY = -pivotWorld.y;
                holdZ = -pivotWorld.z;
            }
            if (fallShare > 0 && !Double.isNaN(boxHeight)) {
                // For example with no translation, a box height of 1.0, a pivot at y 0.3 and a
                // share of 0.5, holdY is (0.5 - 0.3) * 0.5 = 0.1.
                holdX += (-pivotWorld.x - holdX) * fallShare;
                holdY += (boxHeight * 0.5 - pivotWorld.y - holdY) * fallShare;
                holdZ += (-pivotWorld.z - holdZ) * fallShare;
            }
        }
        Attitude.Write offset = Attitude.write(modelToStand, yaw, pitch, roll, lean, holdX, holdY, holdZ, shift);
        // Rest pose plus the attitude offset.
        write.set(boneName, BoneAxis.ROT_X, (float) (applied.restRotX() + offset.rotX()));
        write.set(boneName, BoneAxis.ROT_Y, (float) (applied.restRotY() + offset.rotY()));
        write.set(boneName, BoneAxis.ROT_Z, (float) (applied.restRotZ() + offset.rotZ()));
        write.set(boneName, BoneAxis.POS_X, (float) (applied.restPosX() + offset.posX()));
        write.set(boneName, BoneAxis.POS_Y, (float) (applied.restPosY() + offset.posY()));
        write.set(boneName, BoneAxis.POS_Z, (float) (applied.restPosZ() + offset.posZ()));
        st.wrote = true;
        st.write = offset;
        return true;
    }

    /* ---------------- Body simulation ---------------- */

    /**
     * Advances the attitude one tick: resets when off its feet, follows the
     * fall path while falling, and otherwise probes the ground around the body
     * and eases toward the measured pitch, roll, lean and height.
     *
     * @param body the live view of the body
     * @param cfg the configured {@code attitude} object
     * @param st the state carried across ticks
     */
    public static void tick(AttitudeBody body, JsonObject cfg, AttitudeState st) {
        // Previous values are saved first so pose blends from them; the reset below overwrites
        // them to snap instead.
        st.pitchO = st.pitch;
        st.rollO = st.roll;
        st.leanO = st.lean;
        st.heightO = st.height;
        st.fallShareO = st.fallShare;
        boolean gate = body.onFeet();
        st.gate = gate;
        st.springs = gate;
        Stand foot = body.stand();
        Object footing = body.footingKey();
        // Footing keys are compared by identity.
        if (st.footing != footing) {
            // New footing: the height and the probe results belonged to the old one.
            st.footing = footing;
            st.heightO = Double.NaN;
            st.height = Double.NaN;
            st.castX = Double.NaN;
            st.measured = false;
            Arrays.fill(st.grounds, Double.NaN);
        }
        // An override keeps the body posed even off its feet.
        if (!gate && !forced()) {
            // Leaving a fall elsewhere keeps the nose at the fall's pitch.
            if (st.falling && st.fallShare > 0 && body.flownElsewhere()) {
                body.holdNose((float) Math.toDegrees(st.pitch));
            }
            st.fallen = 0;
            st.fallShareO = 0;
            st.fallShare = 0;
            // The previous angles are zeroed too, so the pose snaps to level instead of blending
            // down.
            st.pitchO = 0;
            st.pitch = 0;
            st.rollO = 0;
            st.roll = 0;
            st.leanO = 0;
            st.lean = 0;
            st.heightO = Double.NaN;
            st.height = Double.NaN;
            st.leanRaw = 0;
            st.measured = false;
            st.falling = false;
            st.dropping = false;
            st.castX = Double.NaN;
            st.cross = Attitude.Cross.NONE;
            // Nothing was probed this tick.
            java.util.Arrays.fill(st.probes, null);
            java.util.Arrays.fill(st.grounds, Double.NaN);
            java.util.Arrays.fill(st.voids, false);
            // Carried on a shoulder the springs keep running on the vertical load.
            if (body.onShoulder()) {
                // A shouldered body reports no horizontal move.
                gaitVars(body, foot, st, 0, 0);
                shoulderLoad(st);
                st.springs = true;
            }
            return;
        }
        double pitch = 0;
        double roll = 0;
        double lean = 0;
        double height = foot.y();
        double centreX = foot.x();
        double centreZ = foot.z();
        double floorY = foot.y();
        // Carry the eased height along the measured slope for small moves; a
        // larger jump takes the new column as it is.
        double dx = centreX - st.centreX;
        double dz = centreZ - st.centreZ;
        // Each axis must move under CARRY_MAX_STEP; for example a slope gradient of 0.5 along X
        // and a move of 0.2 carry the height by 0.1.
        boolean carry = st.measured && !Double.isNaN(st.height) && Math.abs(dx) < CARRY_MAX_STEP && Math.abs(dz) < CARRY_MAX_STEP;
        double carried = carry ? st.cross.gradX() * dx + st.cross.gradZ() * dz : 0;
        st.centreX = centreX;
        st.centreY = floorY;
        st.centreZ = centreZ;
        st.measured = false;
        st.cross = Attitude.Cross.NONE;

        JsonObject probeCfg = cfg.has("probes") && cfg.get("probes").isJsonObject()
                ? cfg.getAsJsonObject("probes") : null;
        // Arms default to half the box width; the forward arm reaches further
        // ahead with ground speed.
        double box = body.boxWidth() * 0.5;
        st.forwardArm = num(probeCfg, "forward", box)
                + Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z) * 4.0;
        st.backArm = num(probeCfg, "back", box);
        st.sideArm = num(probeCfg, "side", box);
        st.maxSlope = Math.toRadians(num(cfg, "max_slope", 45.0));
        st.reach = Attitude.boxReach(box, foot.yaw());

        double dy = foot.y() - foot.yo();
        boolean wasAloft = st.falling;
        double groundSpeed = Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
        // The hold reach grows with ground speed: 1.1 at rest, 1.4 at 0.1 per tick.
        boolean held = foot.onGround() || wasAloft || foot.held(1.1 + groundSpeed * 3.0);
        st.falling = Attitude.aloft(wasAloft, foot.onGround(), dy, held, body.hopping());
        // Dropping is decided when the fall starts and kept for its duration.
        st.dropping = st.falling && (wasAloft ? st.dropping : (!held && dy <= 0 && !body.hopping()));
        if (st.falling && !forced()) {
            // No ground under the body: drop the probe results and tilt along the motion.
            st.castX = Double.NaN;
            java.util.Arrays.fill(st.grounds, Double.NaN);
            java.util.Arrays.fill(st.voids, false);
            st.speed = Math.hypot(dx, dz);
            pitch = Attitude.fallPitch(dy, st.speed, st.maxSlope);
            pitch *= share(cfg, "pitch", true);
            st.leanRaw = 0;
            double turn = Math.toRadians(4.0);
            if (!wasAloft) {
                st.fallen = 0;
                // The fall pitch starts from the current pitch so the fall begins without a jump.
                st.fallBase = st.pitch;
            }
            st.fallBase = Ease.step(st.fallBase, pitch, 0.35, turn);
            // Only downward motion adds to the fallen distance.
            if (dy < 0) st.fallen -= dy;
            // A long fall, or one with no ground within the remaining distance,
            // blends the pitch toward the path pitch.
            double end = 6.0 - st.fallen;
            // For example after falling 2.5 the ray starts 0.5 above the floor and runs 4.0 down;
            // finding nothing there counts as a caught fall.
            boolean caught = body.catchesFalls()
                    && (end <= 0 || Double.isNaN(foot.ground().column(
                    centreX, centreZ, floorY + FALL_RAY_HEADROOM, end + FALL_RAY_HEADROOM)));
            // The share rises with the fall but drops by at most FALL_SHARE_OUT a tick, so a full
            // share fades out over 8 ticks.
            st.fallShare = Math.max(caught
                            ? Attitude.fallShare(st.fallen, 6.0) : 0.0,
                    st.fallShare - FALL_SHARE_OUT);
            st.pitch = st.fallBase + (Attitude.pathPitch(dy, st.speed) - st.fallBase) * st.fallShare;
            st.roll = Ease.step(st.roll, 0.0, 0.35, turn);
            st.lean = Ease.step(st.lean, 0.0, 0.35, turn);
            // A NaN height stays NaN while falling.
            if (!Double.isNaN(st.height)) st.height = Ease.step(st.height + dy, floorY, 1.0, 0.2, 1.0);
            st.jitterPitch = Math.max(st.jitterPitch * JITTER_DECAY, Math.abs(st.pitch - st.pitchO));
            return;
        }
        st.fallen = 0;
        // The fall share also fades on the ground at the same rate.
        st.fallShare = Math.max(0, st.fallShare - FALL_SHARE_OUT);
        if (forced()) {
            pitch = Math.toRadians(forcePitch);
            roll = Math.toRadians(forceRoll);
            lean = Math.toRadians(Double.isNaN(forceLean) ? 0.0 : forceLean);
        } else if (gate) {
            float yaw = foot.yaw();
            double longestArm = Math.max(Math.max(st.forwardArm, st.backArm), st.sideArm);
            // Arc length the longest arm swept since the last cast; for example an arm of 1.0 and
            // a 6 degree turn sweep about 0.105.
            double swept = longestArm * Math.abs(Math.toRadians(
                    Trig.wrapDegrees(yaw - st.castYaw)));
            // Reuse the last probe results while the body has not moved, turned
            // or ridden, for up to ten ticks.
            boolean still = !Double.isNaN(st.castX)
                    && Math.abs(centreX - st.castX) < 0.01 && Math.abs(centreZ - st.castZ) < 0.01
                    && Math.abs(floorY - st.castY) < 0.01 && swept < 0.01
                    && foot.ride() == null && body.tick() - st.castTick < 10;
            if (still) st.reused++;
            else {
                st.reused = 0;
                st.castX = centreX;
                st.castZ = centreZ;
                st.castY = floorY;
                st.castYaw = yaw;
                st.castTick = body.tick();
                long clock = body.clockStart();
                // Probes: front, back, left, right and centre.
                double[] forward = {st.forwardArm, -st.backArm, 0, 0, 0};
                double[] side = {0, 0, -st.sideArm, st.sideArm, 0};
                double[] arm = {st.forwardArm, st.backArm, st.sideArm, st.sideArm, 0};
                double[] down = {st.forwardArm, st.backArm, st.sideArm, st.sideArm, st.reach};
                for (int i = 0; i < 5; i++) {
                    Attitude.Probe probe = Attitude.at(centreX, centreZ, yaw, forward[i], side[i]);
                    double band = num(cfg, "band", num(probeCfg, "band",
                            Attitude.band(down[i], st.maxSlope)));
                    st.probes[i] = probe;
                    st.bands[i] = band;
                    double start = foot.height() * 0.5;
                    double top = Attitude.band(arm[i], st.maxSlope);
                    double lift = clamp(Attitude.startLift(forward[i], side[i], st.pitch, st.roll),
                            -start - band + 0.1, top - start);
                    st.starts[i] = start + lift;
                    // Start above the last ground found here, allowing for the
                    // movement and turn since.
                    if (!Double.isNaN(st.grounds[i]) && arm[i] > 0) {
                        // For example a ground of 65.0 on a floor of 64.0 after a 0.1 move with no
                        // turn gives 2.2, capped at the top.
                        double over = st.grounds[i] - floorY + 1.1 + Math.hypot(dx, dz) + swept;
                        st.starts[i] = Math.max(st.starts[i], Math.min(over, top));
                    }
                    st.ups[i] = top - st.starts[i];
                    st.grounds[i] = foot.ground().probe(probe.x(), probe.z(), floorY + st.starts[i],
                            st.ups[i], st.starts[i] + band);
                    // A miss is a void unless it missed because the ground is too high.
                    st.voids[i] = Double.isNaN(st.grounds[i])
                            && !foot.ground().missedHigh(probe.x(), probe.z(), floorY + st.starts[i]);
                }
                body.clockEnd(clock);
            }
            Attitude.Edges edges = (along, from, surface) -> {
                Attitude.Probe at = along
                        ? Attitude.at(centreX, centreZ, yaw, from, 0)
                        : Attitude.at(centreX, centreZ, yaw, 0, from);
                double share = foot.ground().edge(at.x(), at.z(), centreX, centreZ, surface);
                return Double.isNaN(share) ? Double.NaN : from * (1.0 - share);
            };
            // A void probe ranks below any ground.
            double[] found = new double[5];
            for (int i = 0; i < 5; i++) {
                // Negative infinity keeps a void distinct from a NaN probe, which means no result.
                found[i] = st.voids[i] ? Double.NEGATIVE_INFINITY : st.grounds[i];
            }
            Attitude.Cross cross = Attitude.cross(found[0], found[1], found[2],
                    found[3], found[4], foot.onGround() ? floorY : Double.NaN,
                    st.forwardArm, st.backArm, st.sideArm, yaw, st.maxSlope, st.reach, edges);
            st.cross = cross;
            st.measured = true;
            pitch = cross.pitch();
            roll = cross.roll();
            double pitchShare = share(cfg, "pitch", true);
            double rollShare = share(cfg, "roll", false);
            // A zero share yields exactly 0; multiplying instead would turn an infinite or NaN
            // angle into NaN.
            pitch = pitchShare == 0.0 ? 0.0 : pitch * pitchShare;
            roll = rollShare == 0.0 ? 0.0 : roll * rollShare;
            if (!Double.isNaN(cross.height())) height = cross.height();
            st.speed = Math.hypot(foot.x() - foot.groundOld().x, foot.z() - foot.groundOld().z);
            st.yawRate = Math.toRadians(Trig.wrapDegrees(foot.yaw() - foot.yawO()));
            lean = Attitude.lean(st.speed, st.yawRate, 0.08) * num(cfg, "lean", 1.0);
        }
        gaitVars(body, foot, st, dx, dz);
        st.leanRaw = lean;
        st.writes = (share(cfg, "pitch", true) > 0 ? "pitchx" + share(cfg, "pitch", true) + " " : "")
                + (share(cfg, "roll", false) > 0 ? "rollx" + share(cfg, "roll", false) + " " : "")
                + (num(cfg, "lean", 1.0) != 0 ? "leanx" + num(cfg, "lean", 1.0) + " " : "")
                + (flag(cfg, "translation", false) ? "hold+shift" : "");
        if (st.writes.isBlank()) st.writes = "nothing";

        // The override is applied without easing, and a NaN height turns the shift off in pose.
        if (forced()) {
            st.pitch = pitch;
            st.roll = roll;
            st.lean = lean;
            st.height = Double.NaN;
            return;
        }
        // The carry is added before easing, so the ease only covers the remaining difference.
        st.height = Double.isNaN(st.height) ? floorY : st.height + carried;
        double turn = Math.toRadians(4.0);
        st.pitch = Ease.step(st.pitch, pitch, 0.35, turn);
        st.roll = Ease.step(st.roll, roll, 0.35, turn);
        st.lean = Ease.step(st.lean, lean, 0.35, turn);
        // Dropping height eases faster than rising.
        double heightRate = height < st.height ? 1.0 : 0.35;
        st.height = Ease.step(st.height, height, heightRate, 0.2, 1.0);
        st.jitterPitch = Math.max(st.jitterPitch * JITTER_DECAY, Math.abs(st.pitch - st.pitchO));
    }

    /**
     * Fills the gait variables the springs read: the gait's sway, lift and
     * stride, the body's speeds and yaw rate, and its accelerations.
     *
     * @param body the live body whose gait is read
     * @param foot the stand giving position and yaw, may be null
     * @param st the state carrying the variable buffer and the motion tracker
     * @param dx the horizontal move along X this tick
     * @param dz the horizontal move along Z this tick
     */
    private static void gaitVars(AttitudeBody body, Stand foot, AttitudeState st,
                                 double dx, double dz) {
        float bodyYaw = foot != null ? foot.yaw() : 0f;
        float bodyYawO = foot != null ? foot.yawO() : 0f;
        double yaw = Math.toRadians(bodyYaw);
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double rx = -Math.cos(yaw), rz = -Math.sin(yaw);
        LegGait gait = body.gait();
        // A skipped tick resets the motion tracker.
        int tick = body.tickOr(st.motionTick + 1);
        if (tick != st.motionTick + 1) st.motion.reset();
        st.motionTick = tick;
        if (foot != null) st.motion.step(foot.x(), foot.y(), foot.z(), 1.0, 1.5);
        double[] vars = st.gaitVars;
        vars[GaitQueries.Var.FRONT_SWAY.ordinal()] = gait.frontSway();
        vars[GaitQueries.Var.REAR_SWAY.ordinal()] = gait.rearSway();
        vars[GaitQueries.Var.FRONT_LIFT.ordinal()] = gait.frontLift();
        vars[GaitQueries.Var.REAR_LIFT.ordinal()] = gait.rearLift();
        vars[GaitQueries.Var.FRONT_STRIDE.ordinal()] = gait.frontStride();
        vars[GaitQueries.Var.REAR_STRIDE.ordinal()] = gait.rearStride();
        vars[GaitQueries.Var.SWAY.ordinal()] = gait.sway();
        vars[GaitQueries.Var.LIFT.ordinal()] = gait.lift();
        vars[GaitQueries.Var.STRIDE.ordinal()] = gait.stride();
        vars[GaitQueries.Var.SPEED.ordinal()] = Math.hypot(dx, dz);
        vars[GaitQueries.Var.FORWARD_SPEED.ordinal()] = dx * fx + dz * fz;
        vars[GaitQueries.Var.LATERAL_SPEED.ordinal()] = dx * rx + dz * rz;
        // Degrees this tick.
        vars[GaitQueries.Var.YAW_RATE.ordinal()] = Trig.wrapDegrees(bodyYaw - bodyYawO);
        // Accelerations along the body's forward and right axes, in units of 0.08.
        vars[GaitQueries.Var.ACCEL_FORWARD.ordinal()] = st.motion.accelAlong(fx, 0, fz) / 0.08;
        vars[GaitQueries.Var.ACCEL_RIGHT.ordinal()] = st.motion.accelAlong(rx, 0, rz) / 0.08;
        vars[GaitQueries.Var.SUPPORT_RIGHT.ordinal()] = gait.supportRight();
        vars[GaitQueries.Var.SUPPORT_FORWARD.ordinal()] = gait.supportForward();
    }

    /**
     * Fills the gait variables for a body carried on a shoulder: no sway or
     * stride, and the vertical acceleration as lift, half of it at the rear.
     *
     * @param st the state carrying the variable buffer and the motion tracker
     */
    private static void shoulderLoad(AttitudeState st) {
        double[] vars = st.gaitVars;
        // Vertical acceleration is negated, so a downward acceleration reads as positive lift.
        double push = -st.motion.accelAlong(0, 1, 0) / 0.08;
        vars[GaitQueries.Var.FRONT_SWAY.ordinal()] = vars[GaitQueries.Var.REAR_SWAY.ordinal()] = vars[GaitQueries.Var.SWAY.ordinal()] = 0;
        vars[GaitQueries.Var.FRONT_STRIDE.ordinal()] = vars[GaitQueries.Var.REAR_STRIDE.ordinal()] = vars[GaitQueries.Var.STRIDE.ordinal()] = 0;
        vars[GaitQueries.Var.FRONT_LIFT.ordinal()] = vars[GaitQueries.Var.LIFT.ordinal()] = push;
        vars[GaitQueries.Var.REAR_LIFT.ordinal()] = push * 0.5;
    }

    /* ---------------- The generic rig's tick ---------------- */

    /**
     * The tick for a body without ground probes: angles ease to level, or to
     * the forced override, and the height follows the body.
     *
     * @param body the live view of the body
     * @param st the state carrying the eased angles and height
     */
    public static void tickGeneric(AttitudeBody body, AttitudeState st) {
        st.pitchO = st.pitch;
        st.rollO = st.roll;
        st.leanO = st.lean;
        st.heightO = st.height;
        boolean gate = body.onFeet();
        st.gate = gate;
        st.springs = gate;
        // An override keeps this tick easing even off its feet.
        if (!gate && !forced()) {
            st.pitchO = 0;
            st.pitch = 0;
            st.rollO = 0;
            st.roll = 0;
            st.leanO = 0;
            st.lean = 0;
            st.heightO = Double.NaN;
            st.height = Double.NaN;
            st.leanRaw = 0;
            st.measured = false;
            st.falling = false;
            st.castX = Double.NaN;
            st.cross = Attitude.Cross.NONE;
            // Nothing probed this tick either.
            java.util.Arrays.fill(st.probes, null);
            java.util.Arrays.fill(st.grounds, Double.NaN);
            return;
        }
        double pitch = 0;
        double roll = 0;
        double lean = 0;
        double height = body.y();
        double centreX = body.x();
        double centreZ = body.z();
        double floorY = body.y();
        // The same carry as the probing tick.
        double dx = centreX - st.centreX;
        double dz = centreZ - st.centreZ;
        boolean carry = st.measured && !Double.isNaN(st.height) && Math.abs(dx) < CARRY_MAX_STEP && Math.abs(dz) < CARRY_MAX_STEP;
        double carried = carry ? st.cross.gradX() * dx + st.cross.gradZ() * dz : 0;
        st.centreX = centreX;
        st.centreY = floorY;
        st.centreZ = centreZ;
        st.measured = false;
        st.cross = Attitude.Cross.NONE;

        gaitVars(body, body.stand(), st, dx, dz);

        if (forced()) {
            pitch = Math.toRadians(forcePitch);
            roll = Math.toRadians(forceRoll);
            lean = Double.isNaN(forceLean) ? 0.0 : Math.toRadians(forceLean);
        }
        double turn = Math.toRadians(4.0);
        st.pitch = Ease.step(st.pitch, pitch, 0.35, turn);
        st.roll = Ease.step(st.roll, roll, 0.35, turn);
        st.lean = Ease.step(st.lean, lean, 0.35, turn);
        // A missing height is taken as it is; after that, falling heights ease faster than rising
        // ones.
        if (Double.isNaN(st.height)) st.height = height;
        else st.height = height < st.height
                ? Ease.step(st.height + carried, height, 1.0, 1.0)
                : Ease.step(st.height + carried, height, 0.35, 0.2);
    }

    /* ---------------- The body simulation's step ---------------- */

    /**
     * Samples the snapshot and steps the body springs with it and the gait
     * variables bound. Does nothing without a spec, and resets the springs
     * while they are off.
     *
     * @param spec the spring channels, empty to do nothing
     * @param st the state the springs step on and the snapshot is kept in
     * @param snapshot the signal read, sampled once per step
     * @param keys the keys installed for the queries
     * @param stepsAllowed whether the springs may advance this step
     */
    public static void stepBody(SpringChannelSpec spec, AttitudeState st,
                                Supplier<SignalView> snapshot, List<String> keys,
                                BooleanSupplier stepsAllowed) {
        if (spec.isEmpty()) return;
        // With springs off and no override, the spring state is reset and no snapshot is taken.
        if (!st.springs && !forced()) {
            st.body.reset();
            return;
        }
        st.snapshot = snapshot.get();
        // The springs still step when not live; live is passed as a flag rather than skipping the
        // step.
        boolean live = st.springs && stepsAllowed.getAsBoolean();
        SignalView previous = AnimQueries.bound();
        AnimQueries.install(keys);
        AnimQueries.bind(st.snapshot);
        GaitQueries.NS.bind(st.gaitVars);
        // The previous query binding is restored in the finally block, so an outer binding
        // survives a throwing step.
        try {
            st.body.step(spec, 0.05, live);
        } finally {
            GaitQueries.NS.unbind();
            AnimQueries.bind(previous);
        }
    }

    /* ---------------- The body drive ---------------- */

    /**
     * Evaluates the body springs at the partial tick, sums the drive per bone,
     * turns a yaw drive through the parent frames, and writes the delta over
     * the bone's base.
     *
     * @param st the state carrying the write buffers and the last written values
     * @param spec the spring channels
     * @param partialTick the tick fraction the springs are evaluated at
     * @param write the rig write the delta is applied through
     * @param skeleton the rig whose parent chains are read
     */
    public static void applyBody(AttitudeState st, SpringChannelSpec spec, float partialTick,
                                 RigWrite write, Skeleton skeleton) {
        // Uses the spring state of the last step, not the live environment.
        boolean live = !spec.isEmpty() && st.springs;
        // Clear the per-bone buffers before accumulating this frame's drive.
        for (float[] buf : st.bodyWrites.values()) Arrays.fill(buf, 0f);
        if (live) {
            SignalView previous = AnimQueries.bound();
            AnimQueries.bind(st.snapshot);
            GaitQueries.NS.bind(st.gaitVars);
            try {
                st.body.evaluate(spec, partialTick, (ch, val) -> {
                    BoneAxis axis = BoneAxis.byKey(ch.dof);
                    // Only the six rotation and position axes of bones the write knows are
                    // accumulated; other channels are dropped.
                    if (axis != null && axis.ordinal() < 6 && write.has(ch.bone)) {
                        // Rotations come in degrees and are stored in radians.
                        boolean rotation = axis.ordinal() < 3;
                        st.bodyWrites.computeIfAbsent(ch.bone, b -> new float[6])[axis.ordinal()]
                                += rotation ? (float) Math.toRadians(val) : (float) val;
                        return;
                    }
                });
            } finally {
                GaitQueries.NS.unbind();
                AnimQueries.bind(previous);
            }
        }
        // Root to leaf, so parents are written before their children.
        List<String> order = new ArrayList<>(st.bodyWrites.keySet());
        // Bones the skeleton does not know get depth 0 and sort first.
        order.sort(Comparator.comparingInt(b -> depth(skeleton, b)));
        for (String bone : order) {
            float[] delta = st.bodyWrites.get(bone);
            // Per axis, a read that still matches the last written value is
            // ours, so its base is the read minus the last delta; otherwise the
            // read itself is the base.
            float[] last = st.bodyLast.computeIfAbsent(bone,
                    b -> new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN});
            float[] cur = new float[6];
            float[] base = new float[6];
            float[] value = new float[6];
            for (int i = 0; i < 6; i++) {
                cur[i] = write.read(bone, BoneAxis.values()[i]);
                // A read that matches the last written value is taken as this solver's own write;
                // if anything else changed the channel in between, the read becomes the new base
                // and the old delta is dropped.
                boolean untouched = !Float.isNaN(last[i]) && Math.abs(cur[i] - last[i]) < 1.0e-6f;
                base[i] = untouched ? cur[i] - st.lastDelta(bone, i) : cur[i];
                value[i] = base[i] + delta[i];
            }
            if (delta[1] != 0) {
                vertical(skeleton, bone, base, value, delta[1]);
                // The yaw drive may move all three rotations, so the stored rotation deltas are
                // rebuilt from the solved values to keep the next frame's base subtraction exact.
                for (int i = 0; i < 3; i++) delta[i] = value[i] - base[i];
            }
            for (int i = 0; i < 6; i++) {
                float added = value[i] - base[i];
                // Writes when there is a delta, or when a delta was written last time; the second
                // case writes the base back once after a drive stops.
                if (added != 0 || !Float.isNaN(last[i])) {
                    BoneAxis axis = BoneAxis.values()[i];
                    // The write is relative to the current read, so adding value minus cur lands
                    // exactly on value.
                    if (Math.abs(value[i] - cur[i]) > 1.0e-7f) write.add(bone, axis, value[i] - cur[i]);
                    // A zero delta clears the mark, so the next frame treats the read as a fresh
                    // base instead of subtracting a stale delta.
                    last[i] = added == 0 ? Float.NaN : value[i];
                    st.setLastDelta(bone, i, added);
                }
            }
        }
    }

    /**
     * Applies a yaw drive about the vertical through the bone's parent frames
     * and rewrites the rotation, each angle wrapped to the turn nearest its base.
     *
     * @param skeleton the rig whose parent chain is read
     * @param bone the driven bone
     * @param base the rotation before the drive
     * @param value the driven rotation, rewritten in place
     * @param yaw the yaw drive in radians
     */
    private static void vertical(Skeleton skeleton, String bone, float[] base, float[] value, float yaw) {
        Bone node = skeleton.getBoneOrNull(bone);
        if (node == null) return;
        List<Bone> chain = BoneFk.ancestorsTopDown(node, skeleton);
        double[] parents = LookFrame.IDENTITY;
        // Every chain entry but the last is composed into the parent frame.
        for (int i = 0; i < chain.size() - 1; i++) {
            Bone parent = chain.get(i);
            parents = LookFrame.mul(parents, LookFrame.of(parent.getRotX(), parent.getRotY(), parent.getRotZ()));
        }
        // Turn the rotation with the base yaw by the yaw drive about the vertical.
        float[] solved = LookFrame.turn(parents, value[0], base[1], value[2], LookFrame.rotY(yaw));
        for (int i = 0; i < 3; i++) {
            // IEEEremainder maps the change into [-π, π], keeping each angle on the turn nearest
            // its base; for example a base of 0.1 and a solved 6.3 give a change of 6.2, which
            // wraps to about -0.083, so the value is about 0.017.
            value[i] = base[i] + (float) Math.IEEEremainder(solved[i] - base[i], 2 * Math.PI);
        }
    }

    private static int depth(Skeleton skeleton, String bone) {
        Bone node = skeleton.getBoneOrNull(bone);
        return node == null ? 0 : BoneFk.ancestorsTopDown(node, skeleton).size();
    }

    /* ---------------- Small reads ---------------- */

    private static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : Math.min(v, max);
    }

    /**
     * Non-primitive and JSON null values use the fallback; Gson throws on a primitive that does
     * not parse as a number.
     */
    private static double num(JsonObject cfg, String key, double fallback) {
        return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
                ? cfg.get(key).getAsDouble() : fallback;
    }

    private static double share(JsonObject cfg, String key, boolean fallback) {
        return Attitude.share(cfg == null ? null : cfg.get(key), fallback);
    }

    /**
     * Gson reads a non-boolean primitive as true only for the text "true".
     */
    private static boolean flag(JsonObject cfg, String key, boolean fallback) {
        return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
                ? cfg.get(key).getAsBoolean() : fallback;
    }
}
