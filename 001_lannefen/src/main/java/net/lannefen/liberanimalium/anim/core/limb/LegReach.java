/*
 * Poses the legs of a rig each frame by turning a world-space foot target into bone rotations.
 * apply() resolves the rig and clears the per-tick gait sums, then runs solveLimb for each limb in
 * the plan's order. Afterwards it averages those sums into a LegGait. solveLimb walks the bone
 * chain with forwardKinematics. On a limb's first frame of a tick it calls placeFoot, which picks
 * a world target in one of three ways: a pinned or paced step, following the clip foot, or
 * reaching to the ground. Between ticks that target is interpolated by partialTick, and aim bends
 * the knee, swings the hip and restores foot and anchor orientations. Shared scratch matrices,
 * sums and tick markers live in LimbRig, per-limb memory lives in LimbState, and static fields
 * hold a config epoch and the last logged tick.
 */
package net.lannefen.liberanimalium.anim.core.limb;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.rig.ZLeg;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.math.Trig;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Has only static members; the private constructor keeps it from being instantiated.
 */
public final class LegReach {
    private LegReach() {}

    /**
     * Shared by every body, so the every-20-ticks log prints at most once for a given tick even
     * though apply runs on many frames and bodies.
     */
    private static int lastLogTick = -1;

    /**
     * Scratch trace for limbs that are not being traced, so solveLimb and placeFoot can write
     * trace fields without checks; every unarmed limb overwrites it, so its contents describe no
     * one limb.
     */
    public static final LimbTrace UNARMED = new LimbTrace();

    /**
     * Scratch quaternion that aim uses only to read the mid bone's local rotation when no hinge
     * axis has been observed yet.
     */
    private static final Quaternionf HINGE_Q = new Quaternionf();

    /**
     * Bumped by invalidate; resolve compares it with rig.epoch, so each rig rebuilds on its next
     * resolve after a bump.
     */
    private static volatile int configEpoch;

    /**
     * Makes every rig's stored epoch stale, so the next resolve call rebuilds it even if skeleton,
     * defs and gait are unchanged.
     */
    public static void invalidate() { configEpoch++; }

    /**
     * Finds the ceiling at most once per tick per rig, cached via ceilingTick. The search starts
     * 0.01 below the top of the body and covers the largest reachUp of any def plus 1.0. For
     * example, reachUp values 0.4 and 0.7 give a 1.7 search. No hit (NaN) becomes +infinity, so
     * the later min clamps against it have no effect.
     */
    private static double bodyCeiling(LegBody body, LimbRig rig) {
        Stand foot = body.stand();
        if (rig.ceilingTick != body.tick()) {
            float reach = 0;
            for (LimbDef l : rig.defs) reach = Math.max(reach, l.reachUp());
            double top = foot.y() + foot.height() - 0.01;
            double hit = foot.ground().overhead(foot.x(), foot.z(), top, reach + 1.0);
            rig.ceilingTick = body.tick();
            rig.ceiling = Double.isNaN(hit) ? Double.POSITIVE_INFINITY : hit;
        }
        return rig.ceiling;
    }

    /**
     * Only refreshes the limb's joint positions and parent matrices from the current bone
     * rotations; no target is solved and no bone is written.
     */
    public static void walk(LimbRig rig, Limb L,
                            Attitude.Applied attitude, Map<String, float[]> bodyWrites) {
        forwardKinematics(rig, L, attitude, bodyWrites);
    }

    /**
     * Rebuilds the rig only when the skeleton, defs list or gait differ by reference, or the epoch
     * moved; a new but equal defs list still triggers a rebuild. The epoch is read once before
     * rebuilding, so a bump during the rebuild leaves rig.epoch stale and forces another rebuild
     * next call.
     */
    public static void resolve(LimbRig rig, Skeleton skeleton,
                               List<LimbDef> defs, GaitSpec gait) {
        int epoch = configEpoch;
        if (rig.skeleton != skeleton || rig.defs != defs || rig.gaitSpec != gait || rig.epoch != epoch) {
            rig.resolve(skeleton, defs, gait);
            rig.epoch = epoch;
        }
    }

    /**
     * Runs once per frame per body and returns the rig's touched list. Placement work happens only
     * on the first frame of each tick; later frames of that tick only interpolate and re-aim.
     */
    public static List<String> apply(LegBody body, LimbRig rig,
                              Skeleton skeleton,
                              List<LimbDef> defs, GaitSpec gait,
                              Vec3 drawn, Matrix4f modelToWorld, float partialTick) {
        resolve(rig, skeleton, defs, gait);

        LegProbe probe = body.probe();
        // Copies modelToWorld into the rig's own matrix before inverting, so the caller's matrix
        // is left unchanged.
        Matrix4f toModel = rig.toModel.set(modelToWorld).invert();

        // Logs every 20th tick. The lastLogTick check stops the several frames of that tick from
        // repeating the log.
        boolean log = LimbDebug.log && body.tick() % 20 == 0 && body.tick() != lastLogTick;
        if (log) {
            lastLogTick = body.tick();
            LimbDebug.say("[LegReach] id=%d limbs=%d transport=%s forceDelta=%.2f%n",
                body.id(), defs.size(), body.transport(), LimbDebug.forceDelta);
        }
        boolean steps = body.stepsAllowed();
        // Striding needs steps allowed and the body moving; steps allowed while not moving takes
        // the standing-turn rules in placeFoot.
        boolean striding = steps && body.stepsMoving();
        rig.limbsOff = body.limbsOff();
        double bodyCeiling = bodyCeiling(body, rig);

        Attitude.Applied attitude = body.attitude();
        Map<String, float[]> bodyWrites = body.bodyWrites();

        // Recomputes each limb's iAttitude only when the attitude bone name changes. The index is
        // that bone's position in the limb's ancestor chain, or -1 if absent. forwardKinematics
        // uses it to put that bone at rest in the clip walk.
        if (attitude != null && !attitude.bone().equals(rig.attitudeBone)) {
            rig.attitudeBone = attitude.bone();
            for (Limb limb : rig.limbs) {
                limb.iAttitude = -1;
                if (limb.ancestors != null) {
                    for (int a = 0; a < limb.ancestors.size(); a++) {
                        if (limb.ancestors.get(a).getName().equals(rig.attitudeBone)) {
                            limb.iAttitude = a;
                            break;
                        }
                    }
                }
            }
        }

        // gaitTick is written only after the loop, so every limb in this call sees the same
        // tickFrame. In armed, && binds before ||: tracing runs when a trace is requested on a
        // tick frame, or whenever the probe is watching.
        boolean tickFrame = rig.gaitTick != body.tick();
        boolean armed = rig.traceSink != null && tickFrame || probe.watching();

        // placeFoot adds to these sums only on a limb's first frame of a tick, so they are cleared
        // here to hold just this tick's contributions.
        if (tickFrame) {
            rig.liftSum = 0; rig.swaySum = 0; rig.strideSum = 0;
            rig.frontLiftSum = 0; rig.frontSwaySum = 0; rig.frontStrideSum = 0;
            rig.rearLiftSum = 0; rig.rearSwaySum = 0; rig.rearStrideSum = 0;
            rig.frontCount = 0; rig.rearCount = 0;
            rig.homeRightSum = 0; rig.homeForwardSum = 0;
            rig.standRightSum = 0; rig.standForwardSum = 0;
            rig.homeCount = 0; rig.standCount = 0;
        }

        // Limbs are solved in the plan's order, not by array index.
        for (int i : rig.plan.order) {
            solveLimb(body, rig, rig.limbs[i], attitude, bodyWrites, steps, striding,
                bodyCeiling, drawn, modelToWorld, toModel, partialTick, log, armed);
        }

        // The means divide by the total limb count, but only pinned limbs with positive arc and
        // half add to the sums, so others pull the mean toward zero. For example, 4 limbs and
        // liftSum 1.2 give meanLift 0.3. Front and rear values fall back to the overall mean when
        // their group had no contributor. Support offsets are mean stance minus mean home
        // position, and zero unless both counts are positive.
        if (tickFrame) {
            rig.gaitTick = body.tick();
            int n = rig.limbs.length;
            double meanLift = n == 0 ? 0 : rig.liftSum / n;
            double meanSway = n == 0 ? 0 : rig.swaySum / n;
            double meanStride = n == 0 ? 0 : rig.strideSum / n;
            double fLift = rig.frontCount == 0 ? meanLift : rig.frontLiftSum / rig.frontCount;
            double fSway = rig.frontCount == 0 ? meanSway : rig.frontSwaySum / rig.frontCount;
            double fStride = rig.frontCount == 0 ? meanStride : rig.frontStrideSum / rig.frontCount;
            double rLift = rig.rearCount == 0 ? meanLift : rig.rearLiftSum / rig.rearCount;
            double rSway = rig.rearCount == 0 ? meanSway : rig.rearSwaySum / rig.rearCount;
            double rStride = rig.rearCount == 0 ? meanStride : rig.rearStrideSum / rig.rearCount;
            boolean stands = rig.homeCount > 0 && rig.standCount > 0;
            double supportRight = stands ? rig.standRightSum / rig.standCount - rig.homeRightSum / rig.homeCount : 0;
            double supportForward = stands ? rig.standForwardSum / rig.standCount - rig.homeForwardSum / rig.homeCount : 0;
            rig.gait = n == 0 ? LegGait.NONE : new LegGait(
                meanLift, meanSway, meanStride,
                fLift, fSway, fStride, rLift, rSway, rStride, supportRight, supportForward);
        }

        // Sampled after the gait is rebuilt, so the probe sees this tick's finished values.
        if (tickFrame && probe.watching()) {
            probe.sample(rig);
        }
        // One-shot: the sink is cleared before it is called, so a sink that requests another trace
        // from inside accept keeps that new request for a later tick.
        if (rig.traceSink != null && tickFrame) {
            Consumer<String> sink = rig.traceSink;
            rig.traceSink = null;
            sink.accept(probe.snapshot(rig));
        }

        return rig.touched;
    }


    /**
     * Predicts where the led point will have been carried by the time a standing step lands. Swing
     * time depends on the distance to the aim, which in turn depends on the swing time, so two
     * passes refine it. A foot already in a paced swing measures from its start and scales by the
     * progress left; for example, progress 0.25 gives left 0.75. Otherwise it measures from the
     * pin over a full swing.
     */
    private static Vec3 standingAim(FootStep step, GaitSpec gait, Vec3 led, double travel,
                                    Vec3 pivot, double yawRate, Vec3 vel) {
        boolean flying = step.mode == FootStep.Mode.PACED;
        Vec3 from = flying ? step.start : step.pin;
        double left = flying ? 1.0 - step.progress : 1.0;

        Vec3 aim = led;
        for (int i = 0; i < 2; i++) {
            double ticks = left * FootStep.swingTicks(
                gait, FootStep.horizontal(from, aim), travel, 2);
            aim = carried(led, pivot, yawRate, vel, ticks);
        }
        return aim;
    }

    // Moves p by the body's turn about pivot and its travel over the given number of ticks.
    private static Vec3 carried(Vec3 p, Vec3 pivot, double yawRate, Vec3 vel, double ticks) {
        // Rotates by yawRate*ticks in the xz plane, then adds the travel; y is kept. For example,
        // yawRate 0.1 rad per tick over 5 ticks turns p by 0.5 rad about the pivot.
        double a = yawRate * ticks;
        double c = Math.cos(a), s = Math.sin(a);
        double x = p.x - pivot.x, z = p.z - pivot.z;
        return new Vec3(
            pivot.x + x * c - z * s + vel.x * ticks,
            p.y,
            pivot.z + x * s + z * c + vel.z * ticks);
    }


    /**
     * Runs on a limb's first frame of a tick. It writes the world foot target, the previous
     * target, the correction, the clip offsets and the regime flags that solveLimb interpolates on
     * every frame. The three branches are: pinned stepping; no reach, where the foot follows the
     * body foot and eases off a release; and reach, where the foot plants or follows the clip with
     * a ground probe.
     */
    private static void placeFoot(LegBody body, LimbRig rig, Limb L,
                                  LimbTrace tr, Vec3 clipWorld, Vec3 bodyWorld, Vec3 drawn,
                                  Vec3 hip, Vec3 lag, double straight,
                                  boolean steps, boolean striding, double bodyCeiling,
                                  boolean armed) {
        Stand foot = body.stand();
        double hipY = hip.y;
        LimbDef limb = L.def;
        LimbState st = L.st;
        GaitSpec gait = rig.gaitSpec;
        int tick = body.tick();
        // More than 2 ticks since the last placement counts as stale, so the ground, step, plant
        // and release memory are cleared rather than reused from an old position. MIN_VALUE marks
        // a limb never placed and skips the subtraction.
        boolean stale = st.tick != Integer.MIN_VALUE && tick - st.tick > 2;
        st.tick = tick;

        // Keeps last tick's target as the start of this tick's interpolation; it is overridden
        // below on reset, first placement or a new plant.
        st.footTargetO = st.footTarget;

        UnaryOperator<Vec3> groundRide = foot.ride();
        // Applies the stand's ride mapping to stored limb state before a new target is chosen.
        if (groundRide != null) st.ride(groundRide);

        Vec3 was = foot.groundOld();
        if (stale) {
            st.groundY = Double.NaN;
            st.footTargetO = null;
            st.step.release();
            st.releasePivot = null;
            st.liftedAbove = Double.NaN;
            st.homePrev = null;
            st.plant.clear();
            st.swingGround = Double.NaN;
        }

        // Height of the animated clip foot above the drawn position; pins and targets add it back
        // so the foot keeps the animation's height above the ground.
        double clipAbove = clipWorld.y - drawn.y;

        // Debug override: puts the target straight above or below the body foot by forceDelta and
        // drops any planting.
        if (LimbDebug.forceDelta != 0) {
            st.footTarget = bodyWorld.add(0, LimbDebug.forceDelta, 0);
            st.footTargetO = st.footTarget;
            st.correction = new Vec3(0, LimbDebug.forceDelta, 0);
            st.groundY = drawn.y + LimbDebug.forceDelta;
            st.plant.clear();
            st.planted = false;
        } else {
            double vx = foot.x() - was.x, vz = foot.z() - was.z;
            double speed = Math.hypot(vx, vz);
            // still combines horizontal speed and vertical change; for example, 0.006 horizontal
            // with 0.008 vertical gives exactly 0.01, which is not still.
            boolean still = Math.hypot(speed, foot.y() - was.y) < 0.01;
            // Stepping uses standing rules when still, when striding, or when steps are allowed
            // while clip stepping is off.
            boolean standing = still || striding || (steps && !body.clipSteps());
            Vec3 home = bodyWorld;

            boolean off = rig.limbsOff.contains(limb.name());
            // Ground reaching needs the def to ask for it, the limb not switched off, and the
            // stand reporting that feet reach.
            boolean reach = limb.reach() && !off && foot.reaches();

            FootPlant plant = st.plant;
            boolean clipSteps = reach && body.clipSteps() && LimbDebug.plant != LimbDebug.Plant.OFF;
            plant.clip(clipAbove, clipSteps);
            plant.twist(hip.x, hip.z, Math.toRadians(40.0));

            // When moving with a step pin but no plant, the plant takes over the step's pin, so
            // going from stepping to clip planting keeps the foot where it stood.
            if (clipSteps && !standing && st.step.pin != null && !plant.planted()) {
                plant.adopt(st.step.pin);
            }

            boolean plantable = (reach && !standing && LimbDebug.plant != LimbDebug.Plant.OFF)
                || (clipSteps && plant.planted() && still);

            // Per-tick horizontal movement of the home point; zero on the first tick and after a
            // stale reset, because homePrev is null then.
            Vec3 homeVel = (st.homePrev == null) ? Vec3.ZERO
                : new Vec3(home.x - st.homePrev.x, 0, home.z - st.homePrev.z);
            st.homePrev = home;
            boolean held = plant.begin(clipWorld, home, foot.x(), foot.z(),
                was.x, was.z, foot.yaw(), plantable, 0.5 * straight, homeVel, lag.x, lag.z);
            // The probe point is the held plant pin, otherwise home; tilt and ground height are
            // measured there.
            Vec3 at = held ? plant.pin : home;

            double tiltPitch = body.terrainPitch();
            double tiltRoll = body.terrainRoll();
            double yawRad = Math.toRadians(foot.yaw());
            // Splits the offset from the body along yaw: forward is (-sin, cos) and right is
            // (-cos, -sin). At yaw 0, forward is dz and right is -dx. tilt is the terrain rise
            // over that offset from pitch and roll.
            double dxHome = at.x - foot.x(), dzHome = at.z - foot.z();
            double forward = dxHome * -Math.sin(yawRad) + dzHome * Math.cos(yawRad);
            double right = dxHome * -Math.cos(yawRad) + dzHome * -Math.sin(yawRad);
            double tilt = forward * Math.tan(-tiltPitch) + right * Math.tan(tiltRoll);

            // The ray starts at half body height plus tilt, kept 0.01 under the ceiling. With
            // reach and a known ground it is raised to at least 1.1 above the last ground, plus
            // the horizontal speed when not held, but not past reachUp. For example, ground 64
            // with speed 0.2 gives 65.3.
            double fromY = Math.min(drawn.y + foot.height() * 0.5 + tilt, bodyCeiling - 0.01);
            if (reach && !Double.isNaN(st.groundY)) {
                double over = st.groundY + 1.1 + (held ? 0 : Math.hypot(homeVel.x, homeVel.z));
                fromY = Math.max(fromY, Math.min(over, drawn.y + limb.reachUp()));
                fromY = Math.min(fromY, bodyCeiling - 0.01);
            }
            // upMax is how far above fromY the probe may search before passing drawn.y plus
            // reachUp. down is the distance from fromY to reachDown added to the lower of drawn.y
            // and the hip.
            double upMax = drawn.y + limb.reachUp() - fromY;
            double down = fromY - (Math.min(drawn.y, hipY) + limb.reachDown());

            tr.tilt = tilt; tr.tiltPitch = tiltPitch; tr.tiltRoll = tiltRoll;
            double groundHome = Double.NaN;
            tr.rayFrom = fromY; tr.rayDown = down; tr.upMax = upMax;
            tr.ceiling = bodyCeiling;
            // The buried check costs a world query, so it runs only for traced reaching limbs.
            tr.buried = armed && reach && foot.ground().inside(at.x, fromY - 0.01, at.z);
            if (reach) {
                long tProbe = body.probe().clockStart();
                groundHome = held
                    ? foot.ground().probe(at.x, at.z, fromY, upMax, down)
                    : foot.ground().probe(home.x, home.z, fromY, upMax, down);
                body.probe().clockEnd(tProbe);
            }
            // With no ground hit, the target falls back to the ground height implied by the
            // animated clip foot, home.y minus clipAbove.
            double reachTarget = Double.isNaN(groundHome) ? home.y - clipAbove : groundHome;

            FootStep step = st.step;
            step.tickClocks();
            Vec3 bodyVel = new Vec3(foot.x() - was.x, foot.y() - was.y, foot.z() - was.z);

            // The yaw change is wrapped before use, and step.carry and standingAim use it as
            // radians of turn per tick.
            double yawDeltaRad = Math.toRadians(Trig.wrapDegrees(foot.yaw() - foot.yawO()));
            if (striding) {
                step.carry(bodyVel, yawDeltaRad, foot.position());
            }

            tr.groundHome = groundHome; tr.clipAbove = clipAbove;
            tr.steps = steps; tr.why = FootStep.Trigger.NONE;
            tr.pairFree = true; tr.supported = true;
            tr.triggerRadius = Double.NaN; tr.release = Double.NaN;

            // lifted means the clip foot rose more than 0.15 above its height when pinned. aloft
            // keeps the foot free while it is still 0.075 above, so it doesn't re-pin at once. For
            // example, pinAbove 0.1 and clipAbove 0.3 is lifted; dropping to 0.2 is no longer
            // lifted but still aloft.
            boolean lifted = step.pin != null && clipAbove - st.pinAbove > 0.15;
            if (lifted) st.liftedAbove = st.pinAbove;
            boolean aloft = !Double.isNaN(st.liftedAbove)
                && clipAbove - st.liftedAbove > 0.075;
            if (!aloft || !steps || !standing) st.liftedAbove = Double.NaN;

            boolean pinnedEligible = steps || (clipSteps && plant.planted() && standing);
            boolean pinned = pinnedEligible && standing && !lifted && !aloft && !off;
            // On leaving the pinned state, a still body keeps the current target as releasePivot
            // so bleed eases away from it. A moving body drops the pivot at once.
            if (!pinned && step.pin != null) {
                if (still) {
                    st.releasePivot = st.footTarget;
                    st.releaseTick = tick;
                } else {
                    st.releasePivot = null;
                }
                step.release();
            }

            Vec3 pivotTarget;
            if (pinned) {
                // A new pin takes its height from the eased ground, or reachTarget if none. Its x
                // and z come from the plant, or from last tick's target when easing off a release
                // without a plant, so the foot doesn't jump.
                if (step.pin == null) {
                    double g = Double.isNaN(st.groundY) ? reachTarget : st.groundY;
                    double px = plant.x(home), pz = plant.z(home);
                    if (!plant.planted() && st.releasePivot != null && st.footTarget != null) {
                        px = st.footTarget.x; pz = st.footTarget.z;
                    }
                    step.place(new Vec3(px, g, pz));
                    plant.clear();
                    st.pinAbove = clipAbove;
                    st.releasePivot = null;
                }

                // reachRadius is the larger of zone and the leg's horizontal reach at the hip's
                // drop above the body foot. leadReach repeats this at half the drop, and is never
                // below reachRadius.
                double zone = limb.zone();
                double drop = hipY - bodyWorld.y;
                double reachRadius = Math.max(zone, HingeLeg.reach(straight, drop));

                double leadReach = Math.max(reachRadius, HingeLeg.reach(straight, drop * 0.5));
                double travel = Math.hypot(homeVel.x, homeVel.z);
                double ux = travel < 1e-6 ? 0.0 : homeVel.x / travel;
                double uz = travel < 1e-6 ? 0.0 : homeVel.z / travel;
                // trailMax and leadMax are how far the foot may lie behind or ahead of the hip
                // along the travel direction. Each is floored at strideFloor times its reach and
                // capped by that reach.
                double floor = gait.strideFloor() * reachRadius;
                double trailMax = Math.min(reachRadius, Math.max(floor,
                    FootStep.along(home.x - hip.x, home.z - hip.z, -ux, -uz, reachRadius)));
                double leadMax = Math.min(leadReach, Math.max(floor,
                    FootStep.along(home.x - hip.x, home.z - hip.z, ux, uz, leadReach)));
                double trailCap = gait.strideShare() * trailMax;
                // Standing turns and slow moves shift the trigger centre ahead by half of
                // turnTicks of travel, capped by strideShare of leadMax. For example, travel 0.1
                // with turnTicks 6 leads by up to 0.3. Striding uses no lead.
                double turnLead = striding ? 0.0
                    : Math.min(travel * gait.turnTicks() / 2.0, gait.strideShare() * leadMax);
                double trailFloor = striding ? 0.0 : Math.max(0.0, travel * 2.0 - turnLead);
                // When striding, the trigger radius is zone limited by trailCap over leashShare.
                // Otherwise it grows with speed times triggerTicks minus the lead, but never below
                // two ticks of travel minus the lead.
                double radius = striding
                    ? Math.min(zone, trailCap / gait.leashShare())
                    : Math.max(trailFloor, zone + speed * gait.triggerTicks() - turnLead);
                // When the striding radius is cut below strideShare of reachRadius (capped at
                // zone), the missing part is added to the half stride, so steps stay as long.
                double shortfall = striding
                    ? Math.max(0.0, Math.min(zone, gait.strideShare() * reachRadius) - radius) : 0;
                double half = Math.min(FootStep.half(gait, reachRadius, leadReach, speed) + shortfall,
                    gait.strideShare() * leadMax);
                double leash = striding
                    ? FootStep.strideLeash(gait, zone, radius, half, trailCap)
                    : Math.max(radius, FootStep.leash(gait, zone) - turnLead);

                tr.reach = reachRadius; tr.half = half; tr.striding = striding;
                tr.aheadOf = striding ? half : turnLead;
                tr.trailMax = trailMax; tr.leadMax = leadMax; tr.straight = straight;

                // led is home moved ahead by turnLead along travel. Striding aims half a stride
                // ahead of home, while standing aims where led will be carried by the time the
                // foot lands.
                Vec3 led = new Vec3(home.x + ux * turnLead, home.y, home.z + uz * turnLead);
                Vec3 aim = striding ? FootStep.ahead(home, homeVel, half)
                    : standingAim(step, gait, led, travel, foot.position(), yawDeltaRad, bodyVel);
                // Peak swing lift is liftShare of the straight leg length; it also normalises the
                // lift in the gait sums.
                double arc = gait.liftShare() * straight;
                // In the pinned mode, a triggered step starts only when landing finds ground;
                // otherwise the pin holds. Support means ground within 0.1 of the pin, found by a
                // 0.2 column from 0.1 above it. Neighbour checks use the plan's stride rules or
                // its pair rules.
                if (step.mode == FootStep.Mode.PINNED) {
                    boolean supported = true;
                    if (reach) {
                        double g = foot.ground().column(
                            step.pin.x, step.pin.z, step.pin.y + 0.1, 0.2);
                        supported = !Double.isNaN(g) && Math.abs(g - step.pin.y) <= 0.1;
                    }
                    boolean adjacentDown = striding ? rig.plan.down(L.index, rig.steps)
                        : rig.plan.pairDown(L.index, rig.steps);
                    boolean adjacentRested = striding ? rig.plan.rested(L.index, rig.steps)
                        : rig.plan.pairRested(L.index, rig.steps);
                    FootStep.Trigger why = striding
                        ? step.stray(home, homeVel, radius, leash, supported, adjacentDown,
                            adjacentRested && rig.plan.pairHalfway(L.index, rig.steps))
                        : step.trigger(led, turnLead + radius, turnLead + leash,
                            supported, adjacentDown, adjacentRested);
                    Vec3 landing = why == FootStep.Trigger.NONE ? null
                        : landing(body, reach, aim, clipAbove, fromY, upMax, down);
                    if (landing != null) {
                        step.begin(landing, why);
                    } else {
                        step.hold();
                    }
                    tr.why = why; tr.pairFree = adjacentDown && adjacentRested;
                    tr.supported = supported; tr.triggerRadius = radius;
                } else {
                    // In a swing, the landing is retargeted every tick, eased by landingRate when
                    // smoothing is on. On landing, the clip height is sampled again as the new
                    // pinAbove.
                    Vec3 landing = landing(body, reach, aim, clipAbove, fromY, upMax, down);
                    if (landing != null) {
                        step.retarget(landing, Smoothing.on ? gait.landingRate() : 1.0);
                    }
                    boolean landed = striding
                        ? step.advance(gait, arc, homeVel.length())
                        : step.advance(gait, arc, homeVel.length(), 2);
                    if (landed) st.pinAbove = clipAbove;
                }
                // The pivot is the sole plus the clip height captured at pinning plus the current
                // swing lift.
                pivotTarget = new Vec3(step.sole.x, step.sole.y + st.pinAbove + step.lift, step.sole.z);
                st.groundY = step.sole.y;
                tr.pin = step.pin; tr.homeDist = FootStep.horizontal(step.pin, home);
                tr.mode = step.mode; tr.stepTarget = step.mode == FootStep.Mode.PACED ? step.target : null;
                tr.stepProgress = step.progress;

                // Every pinned limb counts toward the home offsets, but only grounded pins count
                // toward the stance offsets, using the same yaw projection as above.
                rig.homeRightSum += right; rig.homeForwardSum += forward; rig.homeCount++;
                if (step.grounded() && step.pin != null) {
                    double px = step.pin.x - foot.x();
                    double pz = step.pin.z - foot.z();
                    rig.standRightSum += px * -Math.cos(yawRad) + pz * -Math.sin(yawRad);
                    rig.standForwardSum += px * -Math.sin(yawRad) + pz * Math.cos(yawRad);
                    rig.standCount++;
                }
                // Lift is normalised by the arc. Sway carries the sign of the limb's side. Stride
                // is the lead over half, clamped to [-1,1] and negated by side; for example, lead
                // 0.15 with half 0.3 gives -0.5 on a side where right is positive.
                if (arc > 0 && half > 0) {
                    double normLift = step.lift / arc;
                    double signedSway = Math.signum(right) * normLift;
                    double lead = (pivotTarget.x - home.x) * -Math.sin(yawRad)
                        + (pivotTarget.z - home.z) * Math.cos(yawRad);
                    double signedStride = -Math.signum(right) * Math.max(-1, Math.min(1, lead / half));
                    rig.liftSum += normLift; rig.swaySum += signedSway; rig.strideSum += signedStride;
                    if (rig.plan.isFront(L.index)) {
                        rig.frontLiftSum += normLift; rig.frontSwaySum += signedSway;
                        rig.frontStrideSum += signedStride; rig.frontCount++;
                    } else {
                        rig.rearLiftSum += normLift; rig.rearSwaySum += signedSway;
                        rig.rearStrideSum += signedStride; rig.rearCount++;
                    }
                }
            } else if (!reach) {
                // Without reach the foot follows the body foot, easing off any release pivot.
                st.groundY = Double.NaN;
                pivotTarget = bleed(st, bodyWorld, still, tick, gait, tr);
            } else {
                double lift = Double.isNaN(reachTarget) ? 0.0 : reachTarget - drawn.y;
                // Hysteresis: reaching switches on past 0.1 and off under 0.05 of lift, and is
                // updated only while moving.
                if (!still) st.reaching = Math.abs(lift) > (st.reaching ? 0.05 : 0.1);

                double asked = still || st.reaching ? reachTarget : drawn.y;
                // While moving with the plant unplanted and its share negative, the ground target
                // looks 3 ticks ahead along homeVel. It eases from its previous value toward the
                // higher of asked and that ground, at rate 0.50 rising and 0.60 falling, with both
                // limits left infinite.
                boolean swinging = !still && !plant.planted()
                    && !Double.isNaN(plant.share) && plant.share < 0.0;
                if (swinging && reach) {
                    double look = 3.0;
                    double ahead = foot.ground().probe(
                        home.x + homeVel.x * look, home.z + homeVel.z * look,
                        fromY, upMax, down);
                    double goal = Double.isNaN(ahead) ? asked : Math.max(asked, ahead);
                    double from = !Double.isNaN(st.swingGround) ? st.swingGround
                        : Double.isNaN(st.groundY) ? asked : st.groundY;
                    double rate = goal > from ? 0.50 : 0.60;
                    st.swingGround = Ease.step(from, goal, rate,
                        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
                    asked = st.swingGround;
                } else {
                    st.swingGround = Double.NaN;
                }
                tr.lift = lift; tr.reaching = st.reaching; tr.asked = asked;
                st.groundY = asked;

                double px = plant.x(home), pz = plant.z(home);
                double hipDrawnY = hip.y - lag.y;
                // within is the 3D distance from the hip (lag removed from y) to the planned foot,
                // compared with 98.5% of the straight leg; for example, straight 1.0 allows 0.985.
                boolean within = Math.sqrt((px - hip.x) * (px - hip.x)
                    + (pz - hip.z) * (pz - hip.z)
                    + (reachTarget + clipAbove - hipDrawnY)
                    * (reachTarget + clipAbove - hipDrawnY))
                    <= 0.985 * straight;
                plant.settle(home, plantable, st.reaching
                    || clipSteps || LimbDebug.plant == LimbDebug.Plant.ALWAYS,
                    groundHome, within);
                if (plant.planted()) st.groundY = groundHome;

                // The hop is at most the swing arc and a quarter of the plant's residual, scaled
                // by the plant's hop factor.
                double ground = Double.isNaN(st.groundY) ? drawn.y : st.groundY;
                double hop = Math.min(gait.liftShare() * straight, 0.25 * plant.residual())
                    * plant.hop();
                pivotTarget = bleed(st, new Vec3(plant.x(home), ground + clipAbove + hop, plant.z(home)),
                    still, tick, gait, tr);

                tr.pin = plant.pin; tr.homeDist = plant.planted()
                    ? FootStep.horizontal(plant.pin, home) : Double.NaN;
                tr.mode = null; tr.stepTarget = null; tr.stepProgress = 0;
            }
            tr.home = home;
            tr.groundEased = st.groundY; tr.still = still; tr.pinned = pinned;
            // The first placement has no previous target, so the start is set equal to the target
            // and the first frame doesn't interpolate from nothing.
            st.footTarget = pivotTarget;

            if (st.footTargetO == null) st.footTargetO = st.footTarget;

            st.correction = st.footTarget.subtract(home);

            // Clip regime is neither pinned nor easing off a release. On first becoming planted
            // the start is snapped to the target, so the foot doesn't slide in from the old
            // position.
            boolean clipRegime = !pinned && st.releasePivot == null;
            boolean planted = clipRegime && plant.planted();
            if (planted && !st.planted) st.footTargetO = st.footTarget;

            // The offset is kept relative to the live body foot horizontally and to the clip foot
            // vertically, so solveLimb can rebuild the target every frame from the current
            // animation. The previous offset is reused only when last tick was also clip or
            // planted. On leaving a plant, it keeps the old height with fresh x and z.
            Vec3 offsetNow = clipRegime
                ? new Vec3(st.footTarget.x - bodyWorld.x, st.footTarget.y - clipWorld.y, st.footTarget.z - bodyWorld.z)
                : Vec3.ZERO;
            st.offsetO = clipRegime && (st.clipRegime || st.planted)
                ? st.offset : offsetNow;
            if (clipRegime && st.planted && !planted) {
                st.offsetO = new Vec3(offsetNow.x, st.offset.y, offsetNow.z);
            }
            st.offset = offsetNow;
            st.clipRegime = clipRegime && !planted;
            st.planted = planted;
            tr.planted = planted; tr.plantShare = plant.share; tr.plantReleased = plant.released;

            // Counts ticks the limb just follows the clip with reach off.
            st.clipTicks = (!reach && !pinned && st.releasePivot == null) ? st.clipTicks + 1 : 0;
            tr.offset = st.offset; tr.clipRegime = clipRegime;
        }

        // The under-foot overlay is drawn only when solveLimb set a rendered foot, which happens
        // only while the probe draws.
        if (tr.rendered != null && body.probe().drawing()) {
            body.probe().underFoot(st, tr);
        }
    }

    // Eases from the pivot held at release towards the placement with a smoothstep.
    private static Vec3 bleed(LimbState st, Vec3 placement, boolean still, int tick, GaitSpec gait, LimbTrace tr) {
        if (st.releasePivot == null) return placement;
        if (still && Smoothing.on) {
            // k is the fraction of releaseTicks since release, shaped by smoothstep k²(3-2k). For
            // example, k 0.25 gives 0.15625. At k ≥ 1, on any non-still tick or with smoothing
            // off, the pivot is dropped and the placement returned.
            double k = (double) (tick - st.releaseTick) / gait.releaseTicks();
            if (k >= 1) { st.releasePivot = null; return placement; }
            tr.release = k;
            return st.releasePivot.lerp(placement, k * k * (3 - 2 * k));
        }
        st.releasePivot = null;
        return placement;
    }

    /**
     * Runs on every frame for one limb. It returns early with nothing written when bones are
     * missing, joint indices are unresolved, or a segment is shorter than 0.0001. It also skips
     * writing when the foot just follows the clip, the target equals the animated foot, or writes
     * are frozen.
     */
    private static void solveLimb(LegBody body, LimbRig rig, Limb L,
                                  Attitude.Applied attitude, Map<String, float[]> bodyWrites,
                                  boolean steps, boolean striding, double bodyCeiling, Vec3 drawn, Matrix4f toWorld,
                                  Matrix4f toModel, float partialTick, boolean log, boolean armed) {
        Stand foot = body.stand();
        LegProbe probe = body.probe();
        boolean drawing = probe.drawing();
        LimbDef limb = L.def;
        Bone rootBone = L.root;
        Bone midBone = L.mid;
        Bone effBone = L.eff;
        if (rootBone == null || midBone == null || effBone == null) {
            if (log) LimbDebug.say("[LegReach]   %s BONES-NULL root=%b mid=%b eff=%b%n",
                limb.foot(), rootBone != null, midBone != null, effBone != null);
            return;
        }

        LimbState st = L.st;
        LimbTrace tr = armed ? st.trace : UNARMED;
        tr.tick = body.tick(); tr.partial = partialTick;
        tr.drawn = drawn; tr.entity = foot.position();
        tr.yaw = foot.yaw(); tr.skipped = null;
        if (armed) {
            // Model up in world terms: the transformed unit y minus the transformed origin.
            tr.originWorld = toWorld(toWorld, drawn, new Vector3f(0, 0, 0));
            tr.upWorld = toWorld(toWorld, Vec3.ZERO, new Vector3f(0, 1, 0))
                .subtract(toWorld(toWorld, Vec3.ZERO, new Vector3f(0, 0, 0)));
            tr.rootBefore = new float[]{rootBone.getRotX(), rootBone.getRotY(), rootBone.getRotZ()};
            tr.midBefore = new float[]{midBone.getRotX(), midBone.getRotY(), midBone.getRotZ()};
        }
        tr.rendered = drawing ? probe.drawnFoot(effBone.getName(), drawn) : null;
        List<Bone> chain = L.ancestors;
        Vector3f rHip = L.rHip, mKnee = L.mKnee, eFoot = L.eFoot;
        Matrix4f rootParentAccum = L.rootParent, midParentAccum = L.midParent, effParentAccum = L.effParent;

        // With an attitude or body writes present, the foot is measured with them removed;
        // otherwise these alias the plain matrices and foot.
        Matrix4f effParentClip = (attitude != null || !bodyWrites.isEmpty()) ? L.effParentClip : effParentAccum;
        Vector3f footClip = (attitude != null || !bodyWrites.isEmpty()) ? L.footClip : eFoot;
        Vector3f v = rig.v;

        forwardKinematics(rig, L, attitude, bodyWrites);
        if (L.iRoot < 0 || L.iMid < 0 || L.iEff < 0) {
            if (log) {
                StringBuilder names = new StringBuilder();
                for (Bone b : chain) names.append(b.getName()).append('>');
                LimbDebug.say("[LegReach]   %s JOINTS-NULL chainLen=%d rHip=%b mKnee=%b eFoot=%b chain=%s%n",
                    limb.foot(), chain.size(), L.iRoot >= 0, L.iMid >= 0, L.iEff >= 0, names);
            }
            return;
        }

        float l1 = rHip.distance(mKnee), l2 = mKnee.distance(eFoot);
        boolean zleg = L.iKnee >= 0;
        // The hip uses hipHome, its position without body writes, so placement is not pushed by
        // those writes.
        toWorld.transformPosition(v.set(L.hipHome));
        double hipX = v.x() + drawn.x, hipY = v.y() + drawn.y, hipZ = v.z() + drawn.z;
        if (armed) {
            tr.hip = toWorld(toWorld, drawn, rHip);
            tr.kneeAnim = toWorld(toWorld, drawn, mKnee);
            tr.foot0 = toWorld(toWorld, drawn, eFoot);
            tr.l1 = l1; tr.l2 = l2;
        }
        if (l1 < 0.0001f || l2 < 0.0001f) {
            if (log) LimbDebug.say("[LegReach]   %s LEN-TINY l1=%.5f l2=%.5f%n", limb.foot(), l1, l2);
            return;
        }

        int tick = body.tick();
        // placeFoot stamps st.tick, so only the first frame of each tick places the foot. The
        // world points are built on that frame, or when the log, trace or drawing reads them.
        boolean firstFrameOfTick = st.tick != tick;
        Vec3 clipWorld = null;
        Vec3 bodyWorld = null;
        if (firstFrameOfTick || armed || log || drawing) {
            clipWorld = toWorld(toWorld, drawn, footClip);
            bodyWorld = footClip == eFoot ? clipWorld : toWorld(toWorld, drawn, L.footHome);
            tr.clipFoot = clipWorld; tr.bodyFoot = bodyWorld;
        }
        if (firstFrameOfTick) {
            double straight = zleg ? (double) ZLeg.longest(rHip, L.kneeJoint, mKnee, eFoot, L.hinge) : l1 + l2;
            // Moves the drawn-frame points to the entity's tick position, so placement works in
            // tick coordinates; the same shift is passed as lag.
            double tx = foot.x() - drawn.x, ty = foot.y() - drawn.y, tz = foot.z() - drawn.z;
            placeFoot(body, rig, L, tr, clipWorld.add(tx, ty, tz), bodyWorld.add(tx, ty, tz),
                foot.position(), new Vec3(hipX + tx, hipY + ty, hipZ + tz), new Vec3(tx, ty, tz),
                straight, steps, striding, bodyCeiling, armed);
        }

        // The target is interpolated by partialTick. With ground motion between ticks, the old
        // target is instead carried by the partial ride, and that fraction of the tick's own move
        // is added; at partial 0.5, half of (target minus the fully carried old target).
        Vec3 targetFrame = st.footTargetO.lerp(st.footTarget, partialTick);
        UnaryOperator<Vec3> between = foot.rideBetween(partialTick);
        UnaryOperator<Vec3> tickRide = between == null ? null : foot.ride();
        if (tickRide != null) {
            Vec3 carried = tickRide.apply(st.footTargetO);
            targetFrame = between.apply(st.footTargetO)
                .add(st.footTarget.subtract(carried).scale(partialTick));
        }

        Vector3f target;
        // When planted, x and z come from the held target, but y follows the live clip foot plus
        // the interpolated offset, so animation height still shows.
        if (st.planted) {
            Vec3 offset = st.offsetO.lerp(st.offset, partialTick);
            toWorld.transformPosition(v.set(footClip));
            targetFrame = new Vec3(targetFrame.x, v.y() + drawn.y + offset.y, targetFrame.z);
            target = toModelPoint(toModel, drawn, targetFrame, L.target);
        } else if (st.clipRegime) {
            Vec3 offset = st.offsetO.lerp(st.offset, partialTick);
            if (footClip == eFoot && offset.lengthSqr() == 0.0) {
                target = L.target.set(eFoot);
            } else {
                toWorld.transformPosition(v.set(footClip));
                float clipY = v.y();
                toWorld.transformPosition(v.set(L.footHome));
                L.target.set((float) (v.x() + offset.x), (float) (clipY + offset.y), (float) (v.z() + offset.z));
                target = toModel.transformPosition(L.target);
            }
            if (armed || log) targetFrame = toWorld(toWorld, drawn, target);
        } else {
            target = toModelPoint(toModel, drawn, targetFrame, L.target);
        }
        tr.target0 = st.footTarget;
        tr.target = targetFrame;
        if (armed) tr.hipToTarget = tr.hip.distanceTo(targetFrame);
        tr.kneeSolved = null;
        tr.endSolved = null;

        if (log) {
            LimbDebug.say("[LegReach]   %s bodyFoot=(%.2f,%.2f,%.2f) above=%.3f corr=(%.3f,%.3f,%.3f) ground=%.2f eased=%.2f%n",
                limb.foot(), bodyWorld.x, bodyWorld.y, bodyWorld.z, tr.clipAbove, st.correction.x,
                st.correction.y, st.correction.z, tr.groundHome, st.groundY);
        }
        if (drawing) probe.drawFoot(bodyWorld, st);

        // The vertical world gap from the animated foot to the target chooses the high or low
        // pose. share is that gap over reachUp or reachDown, clamped to [0,1]; for example, 0.3
        // over 0.6 gives 0.5. A non-NaN debug poseShare overrides both.
        toWorld.transformDirection(v.set(target).sub(eFoot));
        double reachNow = v.y();
        boolean up = reachNow > 0.0;
        float share;
        if (!Float.isNaN(LimbDebug.poseShare)) {
            up = LimbDebug.poseShare > 0.0f;
            share = Math.abs(LimbDebug.poseShare);
        } else {
            float reach = up ? limb.reachUp() : -limb.reachDown();
            share = Math.max(0.0f, Math.min(1.0f, (float) Math.abs(reachNow) / Math.max(reach, 0.001f)));
        }
        // Pose offsets move bones, so joints and segment lengths are recomputed before solving.
        if (plantPose(L, up, share)) {
            forwardKinematics(rig, L, attitude, bodyWrites);
            l1 = rHip.distance(mKnee);
            l2 = mKnee.distance(eFoot);
        }

        if (st.clipTicks >= 2) {
            tr.skipped = "reach off: the animated foot, nothing written";
            noteAfter(tr, armed, rootBone, midBone);
            return;
        }
        if (target.distanceSquared(eFoot) < 1e-08f) {
            tr.skipped = "target is the animated foot: nothing written";
            noteAfter(tr, armed, rootBone, midBone);
            return;
        }
        if (LimbDebug.noWrite) {
            tr.skipped = "/rig freeze: nothing written";
            noteAfter(tr, armed, rootBone, midBone);
            return;
        }

        // Captures the foot's animated world orientation in the clip frame before aim rotates root
        // and mid, so it can be restored after. untilt maps the plain frame onto the clip frame
        // for anchors.
        Quaternionf effAnimWorld = BoneFk.orthonormalRotation(effParentClip, L.effAnimWorld).mul(BoneFk.localQuat(effBone, rig.q));
        boolean untilted = effParentClip != effParentAccum;
        Quaternionf untilt = null;
        if (untilted)
            untilt = BoneFk.orthonormalRotation(effParentClip, L.untilt)
                .mul(BoneFk.orthonormalRotation(effParentAccum, rig.q).conjugate());
        // Anchors keep their world orientation only when reaching up; each is unlocked first, so a
        // low pose leaves them to follow the leg.
        for (int k = 0; k < L.anchors.length; k++) {
            L.anchorLocked[k] = false;
            if (up) {
                Matrix4f pa = anchorParent(rig, L, k, rootParentAccum, midParentAccum, effParentAccum);
                if (pa != null) {
                    Quaternionf world = BoneFk.orthonormalRotation(pa, L.anchorWorld[k]).mul(BoneFk.localQuat(L.anchors[k], rig.q));
                    if (untilt != null) world.premul(untilt);
                    L.anchorLocked[k] = true;
                }
            }
        }
        aim(rig, L, target, effAnimWorld, tr);

        if (armed) {
            tr.endSolved = toWorld(toWorld, drawn, L.solEnd);
            tr.kneeSolved = toWorld(toWorld, drawn, L.solMid);
        }
        noteAfter(tr, armed, rootBone, midBone);
        if (drawing) probe.drawLimb(rootBone, midBone, effBone);
    }

    /**
     * Bends the knee until the hip-to-foot distance matches the target, then swings the root so
     * the bent foot points at the target. It then re-walks the chain to find the new knee and
     * foot, and restores the foot's and locked anchors' world orientations. It expects
     * forwardKinematics to have filled the limb's joints and parent matrices.
     */
    public static void aim(LimbRig rig, Limb L, Vector3f target, Quaternionfc effWorld, LimbTrace tr) {
        Bone rootBone = L.root;
        Bone midBone = L.mid;
        Bone effBone = L.eff;
        List<Bone> chain = L.ancestors;
        Vector3f rHip = L.rHip, mKnee = L.mKnee, eFoot = L.eFoot;
        Matrix4f rootParentAccum = L.rootParent, midParentAccum = L.midParent;
        float l1 = rHip.distance(mKnee), l2 = mKnee.distance(eFoot);
        boolean zleg = L.iKnee >= 0;

        Vector3f solMid = L.solMid, solEnd = L.solEnd, footFolded = L.footFolded;
        if (zleg) {
            // Leg with a separate knee joint: the side is chosen with the previous side passed
            // back in. The fold is added to the knee and taken from the mid bone, keeping the
            // lower segment's overall direction.
            L.zSide = ZLeg.side(rHip, L.kneeJoint, mKnee, eFoot, L.hinge, L.zSide);
            float phi = ZLeg.fold(rHip, L.kneeJoint, mKnee, eFoot, L.hinge, rHip.distance(target), L.zSide);
            L.knee.setRotX(L.knee.getRotX() + phi);
            midBone.setRotX(midBone.getRotX() - phi);
            tr.foldDeg = Math.toDegrees(phi);
        } else {
            Quaternionf qMidParent = BoneFk.orthonormalRotation(midParentAccum, rig.q);
            // The hinge axis is observed from the current bend. Until one is known, the mid bone's
            // local x axis is used, then turned into model space by the mid parent's rotation.
            L.hingeKnown = HingeLeg.observe(rHip, mKnee, eFoot, qMidParent, L.hingeLocal, L.hingeKnown);
            if (!L.hingeKnown) BoneFk.localQuat(midBone, HINGE_Q).transform(L.hingeLocal.set(1.0f, 0, 0));
            qMidParent.transform(L.hinge.set(L.hingeLocal));
            float phi = HingeLeg.fold(rHip, mKnee, eFoot, L.hinge, l1, l2, rHip.distance(target));
            HingeLeg.footAt(mKnee, eFoot, L.hinge, phi, footFolded);
            BoneFk.aimBone(midBone, midParentAccum, mKnee.x, mKnee.y, mKnee.z, eFoot.x, eFoot.y, eFoot.z, footFolded.x, footFolded.y, footFolded.z);
            tr.foldDeg = Math.toDegrees(phi);
            tr.hingeKnown = L.hingeKnown;
        }

        // After the knee change, walks from the root parent to find where the foot now sits; that
        // point is what the root is aimed from.
        Matrix4f a = rig.walk.set(rootParentAccum);
        for (int ai = L.iRoot, an = chain.size(); ai < an; ai++) {
            Bone b = chain.get(ai);
            if (ai == L.iEff) { a.transformPosition(BoneFk.offsetPoint(b, footFolded)); break; }
            BoneFk.mulLocal(a, b);
        }
        // Rotates the root so the hip-to-bent-foot direction becomes the hip-to-target direction.
        BoneFk.aimBone(rootBone, rootParentAccum, rHip.x, rHip.y, rHip.z, footFolded.x, footFolded.y, footFolded.z, target.x, target.y, target.z);

        Vector3f newKnee = L.newKnee, newFoot = L.newFoot;
        Matrix4f newMidParent = L.newMidParent;
        // Second walk, after the root rotation: records the solved knee and foot, and the mid
        // parent matrix needed to rebuild the foot's parent.
        Matrix4f a2 = rig.walk.set(rootParentAccum);
        for (int ai = L.iRoot, an = chain.size(); ai < an; ai++) {
            Bone b = chain.get(ai);
            if (ai == L.iMid) { a2.transformPosition(BoneFk.offsetPoint(b, newKnee)); newMidParent.set(a2); }
            else if (ai == L.iEff) { a2.transformPosition(BoneFk.offsetPoint(b, newFoot)); break; }
            BoneFk.mulLocal(a2, b);
        }
        solMid.set(newKnee);
        solEnd.set(newFoot);

        Matrix4f effParentNew = L.effParentNew.set(newMidParent);
        for (int ai = L.iMid; ai < L.iEff; ai++) BoneFk.mulLocal(effParentNew, chain.get(ai));
        // The foot gets back the world orientation captured before solving, so aiming the leg
        // doesn't tilt it.
        BoneFk.lockWorldOrientation(effBone, effParentNew, effWorld);
        for (int k = 0; k < L.anchors.length; k++) {
            if (L.anchorLocked[k]) {
                Matrix4f pa = anchorParent(rig, L, k, rootParentAccum, newMidParent, effParentNew);
                if (pa != null) BoneFk.lockWorldOrientation(L.anchors[k], pa, L.anchorWorld[k]);
            }
        }
    }

    // Adds the limb's high or low pose offsets (degrees) scaled by share; true if any were applied.
    private static boolean plantPose(Limb L, boolean up, float share) {
        Bone[] poseBones = up ? L.highBones : L.lowBones;
        float[][] poseDeg = up ? L.highDeg : L.lowDeg;
        if (poseBones.length == 0 || share <= 0.001f) return false;
        for (int i = 0; i < poseBones.length; i++) {
            Bone b = poseBones[i];
            float[] o = poseDeg[i];
            // 0.017453292 is π/180; for example, 20 degrees at share 0.5 adds about 0.1745 rad.
            b.setRotX(b.getRotX() + o[0] * 0.017453292f * share);
            b.setRotY(b.getRotY() + o[1] * 0.017453292f * share);
            b.setRotZ(b.getRotZ() + o[2] * 0.017453292f * share);
        }
        return true;
    }

    /**
     * Walks the whole ancestor chain from the top. Each joint is read from the matrix before its
     * own local transform, so it sits at its pivot in parent space. accum is the live pose.
     * accumClip drops body writes and puts the attitude bone at rest, for the clip foot. accumHome
     * forks at the first bone with a non-zero write, and from there gives hip and foot homes
     * without writes.
     */
    private static void forwardKinematics(LimbRig rig, Limb L,
                                          Attitude.Applied attitude, Map<String, float[]> bodyWrites) {
        List<Bone> chain = L.ancestors;
        Matrix4f accum = rig.accum.identity();
        Matrix4f accumClip = attitude == null && bodyWrites.isEmpty() ? null : rig.accumClip.identity();
        Matrix4f accumHome = null;
        Vector3f v = rig.v;

        for (int a = 0, n = chain.size(); a < n; a++) {
            Bone b = chain.get(a);
            float[] add = bodyWrites.isEmpty() ? null : bodyWrites.get(b.getName());
            // A write counts only if one of its six rotation or position channels is non-zero.
            boolean sprung = add != null && (add[0] != 0f || add[1] != 0f || add[2] != 0f || add[3] != 0f || add[4] != 0f || add[5] != 0f);
            boolean forked = accumHome != null;
            if (forked) {
                if (a == L.iRoot) accumHome.transformPosition(BoneFk.offsetPoint(b, L.hipHome));
                else if (a == L.iEff) accumHome.transformPosition(BoneFk.offsetPoint(b, L.footHome));
            }
            // Forks at the first written bone; hipHome and footHome are then taken from the fork
            // rather than from accum.
            if (accumHome == null && sprung) accumHome = rig.accumHome.set(accum);

            if (accumHome != null) {
                if (sprung) {
                    BoneFk.mulLocal(accumHome, b,
                        b.getRotX() - add[0], b.getRotY() - add[1], b.getRotZ() - add[2],
                        b.getPosX() - add[3], b.getPosY() - add[4], b.getPosZ() - add[5], accumHome);
                } else BoneFk.mulLocal(accumHome, b);
            }

            if (a == L.iRoot) { accum.transformPosition(BoneFk.offsetPoint(b, v)); L.rHip.set(v); L.rootParent.set(accum); if (!forked) L.hipHome.set(v); }
            else if (a == L.iKnee) { accum.transformPosition(BoneFk.offsetPoint(b, v)); L.kneeJoint.set(v); }
            else if (a == L.iMid) { accum.transformPosition(BoneFk.offsetPoint(b, v)); L.mKnee.set(v); L.midParent.set(accum); }
            else if (a == L.iEff) {
                accum.transformPosition(BoneFk.offsetPoint(b, v)); L.eFoot.set(v); L.effParent.set(accum);
                if (!forked) L.footHome.set(v);
                if (accumClip != null) { L.effParentClip.set(accumClip); accumClip.transformPosition(BoneFk.offsetPoint(b, L.footClip)); }
            }

            BoneFk.mulLocal(accum, b);
            // The hinge is the x axis after the knee bone's own rotation, normalised.
            if (a == L.iKnee) accum.getColumn(0, L.hinge).normalize();
            if (accumClip != null) {
                float[] d = bodyWrites.get(b.getName());
                if (attitude != null && a == L.iAttitude)
                    BoneFk.mulLocal(accumClip, b,
                        attitude.restRotX(), attitude.restRotY(), attitude.restRotZ(),
                        attitude.restPosX(), attitude.restPosY(), attitude.restPosZ(), accumClip);
                else if (d != null)
                    BoneFk.mulLocal(accumClip, b,
                        b.getRotX() - d[0], b.getRotY() - d[1], b.getRotZ() - d[2],
                        b.getPosX() - d[3], b.getPosY() - d[4], b.getPosZ() - d[5], accumClip);
                else
                    BoneFk.mulLocal(accumClip, b);
            }
        }
    }

    private static void noteAfter(LimbTrace tr, boolean armed, Bone rootBone, Bone midBone) {
        if (!armed) return;
        tr.rootAfter = new float[]{rootBone.getRotX(), rootBone.getRotY(), rootBone.getRotZ()};
        tr.midAfter = new float[]{midBone.getRotX(), midBone.getRotY(), midBone.getRotZ()};
    }

    /**
     * Builds an anchor's parent matrix in the shared rig.walk scratch, so the caller must use it
     * before the next walk. It starts from identity at index 0 when anchorFrom is negative.
     * Otherwise it starts from the root, mid or foot parent picked by anchorHangs (0, 1, anything
     * else) at anchorFrom. Either way it stops before the anchor itself.
     */
    private static Matrix4f anchorParent(LimbRig rig, Limb L, int k,
                                         Matrix4f rootP, Matrix4f midP, Matrix4f effP) {
        List<Bone> chain = L.anchorAncestors[k];
        if (chain == null) return null;
        int from = L.anchorFrom[k];
        Matrix4f accum = rig.walk;
        int start;
        if (from < 0) {
            accum.identity();
            start = 0;
        } else {
            Matrix4f m = switch (L.anchorHangs[k]) {
                case 0 -> rootP;
                case 1 -> midP;
                default -> effP;
            };
            accum.set(m);
            start = from;
        }
        for (int a = start, n = chain.size() - 1; a < n; a++) BoneFk.mulLocal(accum, chain.get(a));
        return accum;
    }

    /**
     * Works on a copy, so the model vector is left unchanged; the matrix is relative to the drawn
     * position, which is added back.
     */
    static Vec3 toWorld(Matrix4f toWorld, Vec3 drawn, Vector3f model) {
        Vector3f v = toWorld.transformPosition(new Vector3f(model));
        return new Vec3(v.x() + drawn.x, v.y() + drawn.y, v.z() + drawn.z);
    }

    /**
     * Inverse of toWorld: removes the drawn position, then writes the model point into dest.
     */
    static Vector3f toModelPoint(Matrix4f toModel, Vec3 drawn, Vec3 world, Vector3f dest) {
        return toModel.transformPosition(dest.set(
            (float) (world.x - drawn.x), (float) (world.y - drawn.y), (float) (world.z - drawn.z)));
    }


    /**
     * Without reach, the landing is the aim lowered by the clip height. With reach it is the
     * probed ground, or null when none is found, so callers hold the pin or keep the old target.
     */
    private static Vec3 landing(LegBody body, boolean reach, Vec3 at, double clipAbove,
                                double fromY, double upMax, double down) {
        Stand foot = body.stand();
        if (!reach) return new Vec3(at.x, at.y - clipAbove, at.z);
        double ground = foot.ground().probe(at.x, at.z, fromY, upMax, down);
        return Double.isNaN(ground) ? null : new Vec3(at.x, ground, at.z);
    }

}
