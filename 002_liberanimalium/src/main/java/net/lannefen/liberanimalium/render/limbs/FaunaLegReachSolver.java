package net.lannefen.liberanimalium.render.limbs;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.Ease;
import net.lannefen.liberanimalium.anim.rig.FootPlant;
import net.lannefen.liberanimalium.anim.rig.FootStep;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.GaitSpec;
import net.lannefen.liberanimalium.anim.rig.GatherCache;
import net.lannefen.liberanimalium.anim.rig.HingeLeg;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.anim.rig.Penetration;
import net.lannefen.liberanimalium.anim.rig.Smoothing;
import net.lannefen.liberanimalium.anim.rig.StepsSpec;
import net.lannefen.liberanimalium.anim.rig.ZLeg;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.debug.client.FaunaLayers;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/// Per-frame limb solve: ground probes, foot placement and stepping, and two-bone IK written onto the limb's `AzBone`s.
///
/// @see LimbRig
public final class FaunaLegReachSolver {
    private FaunaLegReachSolver() { }

    private static boolean drawing() { return FaunaLayers.drawing(FaunaLayers.RIG); }

    /// Last tick a log line was written, so each logging tick logs once.
    private static int lastLogTick = -1;
    private static final PerfClock.Section CLOCK_PROBE = PerfClock.client("rig.limbs.probe");

    /// Trace for solves nobody watches: every write lands here and is never read.
    static final LimbTrace UNARMED = new LimbTrace();

    /**
     * Scratch quaternion reused by every hinge solve; read only right after it is filled.
     */
    private static final Quaternionf HINGE_Q = new Quaternionf();

    /// Bumped by [#invalidate]; a rig whose epoch differs re-resolves on its next solve.
    private static volatile int configEpoch;

    /// Makes every rig re-resolve against its model and spec on its next solve.
    public static void invalidate() { configEpoch++; }

    /// Height of the first obstruction above the body's top within the longest [LimbDef#reachUp()] plus one, or `+∞`;
    /// probed at most once per tick.
    private static double bodyCeiling(FaunaBase body, LimbRig rig, StepsSpec spec) {
        var foot = body.footing();
        // Probed once per tick and cached on the rig; later frames and bodies solved again within
        // the tick reuse it.
        if (rig.ceilingTick != body.tickCount) {
            float reach = 0f;
            for (var l : spec.limbs) reach = Math.max(reach, l.reachUp());
            // The origin sits 0.01 under the body's top. With a longest reachUp of 1.5 the probe
            // scans 2.5 above it.
            double top = foot.y() + foot.height() - 0.01;
            double hit = foot.oracle().overhead(body, foot.x(), foot.z(), top, reach + 1.0);

            rig.ceilingTick = body.tickCount;
            // No hit becomes +∞, so later min() caps against the ceiling leave the ray origin
            // unbounded.
            rig.ceiling = Double.isNaN(hit) ? Double.POSITIVE_INFINITY : hit;
        }
        return rig.ceiling;
    }

    /// Re-walks the limb's joint chain hip-to-foot without solving.
    static void walk(LimbRig rig, Limb L, AttitudePass.Applied attitude, Map<String, float[]> bodyWrites) {
        forwardKinematics(rig, L, attitude, bodyWrites);
    }

    /// Re-resolves the rig when its model, spec or config epoch changed.
    public static void resolve(LimbRig rig, AzBakedModel model, StepsSpec spec) {
        // Read once, so the rig records the epoch it actually resolved against; an invalidate
        // during resolve leaves the epochs different and forces another resolve.
        int epoch = configEpoch;
        if (rig.model != model || rig.spec != spec || rig.epoch != epoch) {
            rig.resolve(model, spec);
            rig.epoch = epoch;
        }
    }

    /// Runs the per-frame procedural limb solve on a body.
    public static List<String> apply(FaunaBase body, LimbRig rig, AzBakedModel model, StepsSpec spec,
                                     Vec3 drawn, Matrix4f modelToWorld, float partialTick) {
        resolve(rig, model, spec);
        var toModel = rig.toModel.set(modelToWorld).invert();
        // lastLogTick is shared by every body, so only the first body solved on a logging tick
        // (every 20th) writes its lines.
        boolean log = StepsDebug.log && body.tickCount % 20 == 0 && body.tickCount != lastLogTick;
        if (log) {
            lastLogTick = body.tickCount;
            StepsDebug.say("[LegReach] id=%d limbs=%d transport=%s forceDelta=%.2f%n",
                    body.getId(), spec.limbs.size(), body.getStateContext().getTransportMode(), StepsDebug.forceDelta);
        }
        boolean steps = body.getStateContext().getBindingResolver().stepsAllowed();
        boolean striding = steps && body.getStateContext().getBindingResolver().stepsMoving();
        rig.limbsOff = body.getStateContext().getBindingResolver().limbsOff();

        // Body-wide: there is one ceiling per body, not per limb.
        double bodyCeiling = bodyCeiling(body, rig, spec);

        var attitude = AttitudePass.applied(body);
        var bodyWrites = AttitudePass.bodyWrites(body);
        // Only when the attitude bone's name changes is each limb's index recomputed; -1 means the
        // bone is not in that limb's chain.
        if (attitude != null && !attitude.bone().equals(rig.attitudeBone)) {
            rig.attitudeBone = attitude.bone();
            for (var limb : rig.limbs) {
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
        // First frame of a new tick: gait sums are reset and recollected.
        boolean tickFrame = rig.gaitTick != body.tickCount;
        // Armed when a consumer will read the trace: a pending trace sink or a limb watch.
        boolean armed = (rig.traceSink != null && tickFrame) || LimbWatch.watching(body.getId());
        if (tickFrame) {
            rig.liftSum = rig.swaySum = rig.strideSum = 0;
            rig.frontLiftSum = rig.frontSwaySum = rig.frontStrideSum = 0;
            rig.rearLiftSum = rig.rearSwaySum = rig.rearStrideSum = 0;
            rig.frontCount = rig.rearCount = 0;
            rig.homeRightSum = rig.homeForwardSum = rig.standRightSum = rig.standForwardSum = 0;
            rig.homeCount = rig.standCount = 0;
        }
        // Limbs are solved in the plan's order, not array order.
        for (int i : rig.plan.order) {
            solveLimb(body, rig, rig.limbs[i], attitude, bodyWrites, steps, striding,
                    bodyCeiling, drawn, modelToWorld, toModel, partialTick, log, armed);
        }
        if (tickFrame) {
            rig.gaitTick = body.tickCount;
            int n = rig.limbs.length;
            // n == 0 would divide by zero; front and rear fall back to the overall mean when a
            // side has no samples. Two front limbs with lifts 0.4 and 0.6 give fLift 0.5.
            double meanLift = n == 0 ? 0 : rig.liftSum / n;
            double meanSway = n == 0 ? 0 : rig.swaySum / n;
            double meanStride = n == 0 ? 0 : rig.strideSum / n;
            double fLift = rig.frontCount == 0 ? meanLift : rig.frontLiftSum / rig.frontCount;
            double fSway = rig.frontCount == 0 ? meanSway : rig.frontSwaySum / rig.frontCount;
            double fStride = rig.frontCount == 0 ? meanStride : rig.frontStrideSum / rig.frontCount;
            double rLift = rig.rearCount == 0 ? meanLift : rig.rearLiftSum / rig.rearCount;
            double rSway = rig.rearCount == 0 ? meanSway : rig.rearSwaySum / rig.rearCount;
            double rStride = rig.rearCount == 0 ? meanStride : rig.rearStrideSum / rig.rearCount;
            // Support offset: mean standing-pin position minus mean home position, in body
            // right/forward. Zero unless both sets have samples; home counts every pinned limb,
            // stand only grounded ones.
            boolean stands = rig.homeCount > 0 && rig.standCount > 0;
            double supportRight = stands ? rig.standRightSum / rig.standCount - rig.homeRightSum / rig.homeCount : 0;
            double supportForward = stands
                    ? rig.standForwardSum / rig.standCount - rig.homeForwardSum / rig.homeCount : 0;
            rig.gait = n == 0 ? LimbReachComponent.Gait.NONE
                    : new LimbReachComponent.Gait(meanLift, meanSway, meanStride,
                            fLift, fSway, fStride, rLift, rSway, rStride, supportRight, supportForward);
        }
        if (tickFrame && LimbWatch.watching(body.getId())) LimbWatch.sample(body, rig);
        if (rig.traceSink != null && tickFrame) {
            Consumer<String> sink = rig.traceSink;
            // Cleared before the call, so a sink that queues a new one from inside accept is kept
            // for the next tick.
            rig.traceSink = null; // one shot
            sink.accept(LimbReadout.snapshot(rig));
        }
        return rig.touched;
    }

    // ================================================================ foot placement (the rules)

    /// Everything one limb's foot decides before its bones are touched: ground probe, planting, stepping,
    /// the eased ground and the resulting foot target, plus gait accumulation for diagnostics.
    ///
    /// Reads and writes the limb's [LimbState]; `tr` is this limb's trace (the [#UNARMED] discard unless armed).
    private static void placeFoot(FaunaBase body, LimbRig rig, Limb L, LimbTrace tr, Vec3 clipWorld,
                                  Vec3 bodyWorld, Vec3 drawn, Vec3 hip, Vec3 lag,
                                  double straight, boolean steps, boolean striding,
                                  double bodyCeiling, boolean armed) {
        var foot = body.footing();
        double hipY = hip.y;
        var L_ = L.def;
        var st = L.st;
        var gait = rig.spec.gait;
        int tick = body.tickCount;
        // More than two ticks since the last placement: the remembered state no longer applies.
        boolean stale = st.tick != Integer.MIN_VALUE && tick - st.tick > 2;
        st.tick = tick;
        st.footTargetO = st.footTarget;

        var groundRide = foot.ride();
        if (groundRide != null) st.ride(groundRide);
        var was = foot.groundOld();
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

        // Height of the animated foot above the drawn body origin.
        double clipAbove = clipWorld.y - drawn.y;

        if (StepsDebug.forceDelta != 0) {
            // Debug override: a flat offset relative to the rendered body.
            st.footTarget = bodyWorld.add(0, StepsDebug.forceDelta, 0);
            st.footTargetO = st.footTarget;
            st.correction = new Vec3(0, StepsDebug.forceDelta, 0);
            st.groundY = drawn.y + StepsDebug.forceDelta;
            st.plant.clear();
            st.planted = false;
        } else {
            double vx = foot.x() - was.x;
            double vz = foot.z() - was.z;
            double speed = Math.hypot(vx, vz);
            // Still means horizontal and vertical motion together under 0.01 per tick.
            boolean still = Math.hypot(speed, foot.y() - was.y) < 0.01;

            boolean standing = still || striding;
            Vec3 home = bodyWorld;

            // Per-limb kill switch by limb name.
            boolean off = rig.limbsOff.contains(L_.name());
            boolean reach = L_.reach()
                    && !off
                    && foot.reaches();

            var plant = st.plant;
            boolean plantable = reach && !standing && StepsDebug.plant != StepsDebug.Plant.OFF;
            // Zero on the first tick after a reset, since there is no previous home yet.
            Vec3 homeVel = st.homePrev == null ? Vec3.ZERO
                    : new Vec3(home.x - st.homePrev.x, 0, home.z - st.homePrev.z);
            st.homePrev = home;
            boolean held = plant.begin(clipWorld, home, foot.x(), foot.z(), was.x, was.z, foot.yaw(),
                    plantable, 0.5 * straight, homeVel, lag.x, lag.z);
            // A held foot probes where it planted, otherwise at home.
            Vec3 at = held ? plant.pin : home;

            // Ray origin follows the terrain tilt under the probe point, capped below the ceiling.
            double tiltPitch = AttitudePass.terrainPitchRadians(body);
            double tiltRoll = AttitudePass.terrainRollRadians(body);
            double yawRad = Math.toRadians(foot.yaw());
            double dxHome = at.x - foot.x();
            double dzHome = at.z - foot.z();
            // Probe point in body-relative forward/right coordinates.
            double forward = dxHome * -Math.sin(yawRad) + dzHome * Math.cos(yawRad);
            double right = dxHome * -Math.cos(yawRad) + dzHome * -Math.sin(yawRad);
            // Height of the tilted terrain plane at the probe offset: 1 forward at pitch -0.1 rad
            // adds about 0.1.
            double tilt = forward * Math.tan(-tiltPitch) + right * Math.tan(tiltRoll);
            double fromY = Math.min(drawn.y + foot.height() * 0.5 + tilt, bodyCeiling - 0.01);
            if (reach && !Double.isNaN(st.groundY)) {
                // Start the ray above the remembered ground, within reachUp and below the ceiling.
                double over = st.groundY + 1.1 + (held ? 0 : Math.hypot(homeVel.x, homeVel.z));
                fromY = Math.max(fromY, Math.min(over, drawn.y + L_.reachUp()));
                fromY = Math.min(fromY, bodyCeiling - 0.01);
            }
            double upMax = drawn.y + L_.reachUp() - fromY;
            // The ray ends at the lower of the drawn origin and the hip plus reachDown. Origin
            // 65.5, drawn 64, hip 64.8, reachDown -1 gives down 2.5.
            double down = fromY - (Math.min(drawn.y, hipY) + L_.reachDown());
            tr.tilt = tilt;
            tr.tiltPitch = tiltPitch;
            tr.tiltRoll = tiltRoll;
            tr.rayFrom = fromY;
            tr.rayDown = down;
            tr.upMax = upMax;
            tr.ceiling = bodyCeiling;
            // Diagnostic only: whether the ray origin starts inside terrain.
            tr.buried = armed && reach
                    && foot.oracle().inside(body, at.x, fromY - 0.01, at.z);

            double groundHome = Double.NaN;
            if (reach) {
                long clock = CLOCK_PROBE.start();
                groundHome = held ? foot.oracle().probe(body, at.x, at.z, fromY, upMax, down)
                        : foot.oracle().probe(body, home.x, home.z, fromY, upMax, down);
                CLOCK_PROBE.end(clock);
            }
            // No ground found: fall back to home lowered by the animated foot's height above the
            // body.
            double reachTarget = Double.isNaN(groundHome) ? home.y - clipAbove : groundHome;
            // The gait's phase clocks, and a moving body carrying its grounded feet.
            var step = st.step;
            step.tickClocks();
            var bodyVel = new Vec3(foot.x() - was.x, foot.y() - was.y, foot.z() - was.z);
            // Wrapped so crossing ±180 yields the short turn: 179 to -179 is 2°, not -358°.
            double yawDeltaRad = Math.toRadians(Mth.wrapDegrees(foot.yaw() - foot.yawO()));
            step.carry(bodyVel, yawDeltaRad, foot.position());

            tr.groundHome = groundHome;
            tr.clipAbove = clipAbove;
            tr.steps = steps;
            tr.why = FootStep.Trigger.NONE;
            tr.pairFree = true;
            tr.supported = true;
            tr.triggerRadius = Double.NaN;
            tr.release = Double.NaN;

            // The animated foot rose clearly above where it was pinned.
            boolean lifted = step.pin != null && clipAbove - st.pinAbove > 0.15;
            if (lifted) st.liftedAbove = st.pinAbove;
            boolean aloft = !Double.isNaN(st.liftedAbove)
                    && clipAbove - st.liftedAbove > 0.075;
            // Cleared whenever the foot is no longer aloft, or the body is not standing or
            // stepping, so a later lift is measured afresh.
            if (!aloft || !steps || !standing) st.liftedAbove = Double.NaN;

            boolean pinned = steps && standing && !lifted && !aloft && !off;
            if (!pinned && step.pin != null) {
                // A still foot blends out of its pin from the last target; a moving one lets go at once.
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
                if (step.pin == null) {
                    double g = Double.isNaN(st.groundY) ? reachTarget : st.groundY;
                    // A foot still releasing keeps its last horizontal position when it pins again.
                    double px = plant.x(home);
                    double pz = plant.z(home);
                    // A foot still blending out of a release re-pins where it was, not at home.
                    if (!plant.planted() && st.releasePivot != null && st.footTarget != null) {
                        px = st.footTarget.x;
                        pz = st.footTarget.z;
                    }
                    step.place(new Vec3(px, g, pz));
                    plant.clear();
                    st.pinAbove = clipAbove;
                    st.releasePivot = null;
                }

                double zone = L_.zone();
                double drop = hipY - bodyWorld.y;
                // Never less than the zone; the lead side is measured with half the hip drop and
                // is never shorter than reachRadius.
                double reachRadius = Math.max(zone, HingeLeg.reach(straight, drop));
                double leadReach = Math.max(reachRadius, HingeLeg.reach(straight, drop * 0.5));
                double travel = Math.hypot(homeVel.x, homeVel.z);
                // Unit direction of home's motion, zero when not moving.
                double ux = travel < 1e-6 ? 0 : homeVel.x / travel;
                double uz = travel < 1e-6 ? 0 : homeVel.z / travel;
                double floor = gait.strideFloor() * reachRadius;
                // Room behind and ahead of home along the motion, within reach of the hip.
                double trailMax = Math.min(reachRadius, Math.max(floor,
                        FootStep.along(home.x - hip.x, home.z - hip.z, -ux, -uz, reachRadius)));
                double leadMax = Math.min(leadReach, Math.max(floor,
                        FootStep.along(home.x - hip.x, home.z - hip.z, ux, uz, leadReach)));
                double trailCap = gait.strideShare() * trailMax;

                // Striding bounds the trigger radius by the trailing room; otherwise it widens
                // with speed. Zone 0.3, speed 0.1, triggerTicks 4 gives 0.7.
                double radius = striding
                        ? Math.min(zone, trailCap / gait.leashShare())
                        : zone + speed * gait.triggerTicks();
                // How far the striding radius fell short of the usual stride share; added to half
                // so the stride makes up the difference.
                double shortfall = striding
                        ? Math.max(0, Math.min(zone, gait.strideShare() * reachRadius) - radius)
                        : 0;
                double half = Math.min(FootStep.half(gait, reachRadius, leadReach, speed) + shortfall,
                        gait.strideShare() * leadMax);
                double leash = striding ? FootStep.strideLeash(gait, zone, radius, half, trailCap)
                        : FootStep.leash(gait, zone);
                tr.reach = reachRadius;
                tr.half = half;
                tr.striding = striding;
                tr.aheadOf = striding ? half : Double.NaN;
                tr.trailMax = trailMax;
                tr.leadMax = leadMax;
                tr.straight = straight;
                // Where a new step aims: half a stride ahead when striding, otherwise led by the gait.
                Vec3 aim = striding
                        ? FootStep.ahead(home, homeVel, half)
                        : FootStep.led(gait, home, homeVel, FootStep.leadMax(gait, zone));

                double arc = gait.liftShare() * straight;
                if (step.mode == FootStep.Mode.PINNED) {
                    // A pinned foot counts as supported while ground remains right under its pin.
                    boolean supported = true;
                    if (reach) {
                        // Scans 0.2 down from 0.1 above the pin, so ground within 0.1 of the pin
                        // height counts as support.
                        double g = foot.oracle().column(body, step.pin.x, step.pin.z, step.pin.y + 0.1, 0.2);
                        supported = !Double.isNaN(g) && Math.abs(g - step.pin.y) <= 0.1;
                    }
                    boolean adjacentDown = rig.plan.down(L.index, rig.steps);
                    boolean adjacentRested = rig.plan.rested(L.index, rig.steps);
                    FootStep.Trigger why = striding
                            ? step.stray(home, homeVel, radius, leash, supported, adjacentDown,
                                    adjacentRested && rig.plan.pairHalfway(L.index, rig.steps))
                            : step.trigger(home, radius, leash, supported,
                                    adjacentDown, adjacentRested);
                    Vec3 landing = why == FootStep.Trigger.NONE ? null
                            : landing(body, reach, aim, clipAbove, fromY, upMax, down);
                    // No ground at the landing point means no step: the foot holds its pin.
                    if (landing != null) step.begin(landing, why);
                    else step.hold();
                    tr.why = why;
                    tr.pairFree = adjacentDown && adjacentRested;
                    tr.supported = supported;
                    tr.triggerRadius = radius;
                } else {
                    // A step in flight re-aims at the current landing and advances.
                    Vec3 landing = landing(body, reach, aim, clipAbove, fromY, upMax, down);
                    // Rate 1.0 snaps to the new landing when smoothing is off.
                    if (landing != null) step.retarget(landing, Smoothing.on ? gait.landingRate() : 1.0);
                    boolean landed = step.advance(gait, arc, homeVel.length());
                    if (landed) st.pinAbove = clipAbove;
                }
                // Lift rides on the pin height plus the animated foot's height recorded when
                // pinned.
                pivotTarget = new Vec3(step.sole.x, step.sole.y + st.pinAbove + step.lift, step.sole.z);
                st.groundY = step.sole.y;
                tr.pin = step.pin;
                tr.homeDist = FootStep.horizontal(step.pin, home);
                tr.mode = step.mode;
                tr.stepTarget = step.mode == FootStep.Mode.PACED ? step.target : null;
                tr.stepProgress = step.progress;
                rig.homeRightSum += right;
                rig.homeForwardSum += forward;
                rig.homeCount++;
                if (step.grounded() && step.pin != null) {
                    double px = step.pin.x - foot.x();
                    double pz = step.pin.z - foot.z();
                    rig.standRightSum += px * -Math.cos(yawRad) + pz * -Math.sin(yawRad);
                    rig.standForwardSum += px * -Math.sin(yawRad) + pz * Math.cos(yawRad);
                    rig.standCount++;
                }
                // Normalized lift, side-signed sway and stride for the gait summary.
                if (arc > 0 && half > 0) {
                    double normLift = step.lift / arc;
                    double signedSway = Math.signum(right) * normLift;
                    double lead = (pivotTarget.x - home.x) * -Math.sin(yawRad)
                            + (pivotTarget.z - home.z) * Math.cos(yawRad);
                    // Lead as a fraction of half a stride, clamped to ±1 and signed by side. Lead
                    // 0.2 with half 0.4 on a positive-right limb gives -0.5; a centred limb adds
                    // 0.
                    double signedStride = -Math.signum(right) * Math.max(-1.0, Math.min(1.0, lead / half));
                    rig.liftSum += normLift;
                    rig.swaySum += signedSway;
                    rig.strideSum += signedStride;
                    if (rig.plan.isFront(L.index)) {
                        rig.frontLiftSum += normLift;
                        rig.frontSwaySum += signedSway;
                        rig.frontStrideSum += signedStride;
                        rig.frontCount++;
                    } else {
                        rig.rearLiftSum += normLift;
                        rig.rearSwaySum += signedSway;
                        rig.rearStrideSum += signedStride;
                        rig.rearCount++;
                    }
                }
            } else if (!reach) {
                // No reaching: the foot follows the animation, blending out of any release.
                st.groundY = Double.NaN;
                pivotTarget = bleed(st, bodyWorld, still, tick, gait, tr);
            } else {
                double lift = Double.isNaN(reachTarget) ? 0 : reachTarget - drawn.y;
                if (!still) {
                    // Hysteresis band for entering and leaving the reaching state.
                    double band = 0.1;
                    // Enter reaching above 0.1 and leave below 0.05. Only a moving body updates
                    // this; a still body keeps its last state.
                    st.reaching = Math.abs(lift) > (st.reaching ? band * 0.5 : band);
                }
                // Moving and not reaching: the ground stays level with the drawn body.
                double asked = !still && !st.reaching ? drawn.y : reachTarget;
                boolean swinging = !still && !plant.planted() && !Double.isNaN(plant.share) && plant.share < 0;
                // While swinging, ease the ground toward the higher of here and a look-ahead probe.
                if (swinging && reach) {
                    // Looks three ticks of home motion ahead and eases toward the higher ground,
                    // with different rates rising and falling.
                    double look = 3.0;
                    double ahead = foot.oracle().probe(body, home.x + homeVel.x * look, home.z + homeVel.z * look,
                            fromY, upMax, down);
                    double goal = Double.isNaN(ahead) ? asked : Math.max(asked, ahead);
                    double from = Double.isNaN(st.swingGround)
                            ? (Double.isNaN(st.groundY) ? asked : st.groundY) : st.swingGround;
                    double rate = goal > from ? 0.5 : 0.6;
                    st.swingGround = Ease.step(from, goal, rate, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
                    asked = st.swingGround;
                } else {
                    st.swingGround = Double.NaN;
                }

                tr.lift = lift;
                tr.reaching = st.reaching;
                tr.asked = asked;
                st.groundY = asked;

                double px = plant.x(home);
                double pz = plant.z(home);
                double hipDrawnY = hip.y - lag.y;
                // Whether the planted foot would still be within the straightened leg's reach of the hip.
                boolean within = Math.sqrt((px - hip.x) * (px - hip.x) + (pz - hip.z) * (pz - hip.z)
                        + (reachTarget + clipAbove - hipDrawnY) * (reachTarget + clipAbove - hipDrawnY))
                        <= 0.985 * straight;
                plant.settle(home, plantable, st.reaching || StepsDebug.plant == StepsDebug.Plant.ALWAYS,
                        groundHome, within);
                if (plant.planted()) st.groundY = groundHome;

                double ground = Double.isNaN(st.groundY) ? drawn.y : st.groundY;
                // Hop is bounded by the lift arc and a quarter of the plant's residual, then
                // scaled by plant.hop().
                double hop = Math.min(gait.liftShare() * straight, 0.25 * plant.residual()) * plant.hop();
                pivotTarget = bleed(st, new Vec3(plant.x(home), ground + clipAbove + hop, plant.z(home)),
                        still, tick, gait, tr);
                tr.pin = plant.pin;
                tr.homeDist = plant.planted() ? FootStep.horizontal(plant.pin, home) : Double.NaN;
                tr.mode = null;
                tr.stepTarget = null;
                tr.stepProgress = 0;
            }
            tr.home = home;
            tr.groundEased = st.groundY;

            tr.still = still;
            tr.pinned = pinned;
            st.footTarget = pivotTarget;
            // First placement after a reset: no earlier target, so interpolation starts at the
            // current one.
            if (st.footTargetO == null) st.footTargetO = st.footTarget;
            st.correction = st.footTarget.subtract(home);

            // Clip regime: the target is kept as an offset from the animated foot rather than a world point.
            boolean clipRegime = !pinned && st.releasePivot == null;
            boolean planted = clipRegime && plant.planted();
            // On the first planted tick the previous target snaps to the current one, so the foot
            // does not slide in from its unplanted position.
            if (planted && !st.planted) st.footTargetO = st.footTarget;
            Vec3 offsetNow = clipRegime
                    ? new Vec3(st.footTarget.x - bodyWorld.x, st.footTarget.y - clipWorld.y, st.footTarget.z - bodyWorld.z)
                    : Vec3.ZERO;
            // The previous offset is carried forward only when the last tick was also in the clip
            // or planted state; otherwise interpolation starts at the current offset rather than
            // at an unrelated old one.
            st.offsetO = clipRegime && (st.clipRegime || st.planted) ? st.offset : offsetNow;
            // Leaving a plant keeps the old height offset but jumps horizontally to the new X/Z
            // offset.
            if (clipRegime && st.planted && !planted) st.offsetO = new Vec3(offsetNow.x, st.offset.y, offsetNow.z);
            st.offset = offsetNow;
            st.clipRegime = clipRegime && !planted;
            st.planted = planted;
            tr.planted = planted;
            tr.plantShare = plant.share;
            tr.plantReleased = plant.released;

            // Counts consecutive ticks the foot only follows the animation; at two or more
            // solveLimb writes nothing.
            st.clipTicks = !reach && !pinned && st.releasePivot == null ? st.clipTicks + 1 : 0;
            tr.offset = st.offset;
            tr.clipRegime = clipRegime;
        }

        // Debug only: whether the rendered foot overlaps terrain, and the ground below it.
        if (tr.rendered != null && drawing()) {
            double hw = 0.25;
            var around = new AABB(tr.rendered.x - hw, tr.rendered.y - 0.1, tr.rendered.z - hw,
                    tr.rendered.x + hw, tr.rendered.y + 0.1, tr.rendered.z + hw);
            tr.renderedInside = Penetration.overlaps(
                    new Vec3(tr.rendered.x, tr.rendered.y, tr.rendered.z), hw - 1e-6, 0.05,
                    st.gathers.boxes(0, tick, around, region -> GatherCache.blocks(body, region)));
            tr.groundUnderRendered = LevelGroundOracle.INSTANCE.column(body, tr.rendered.x, tr.rendered.z,
                    tr.rendered.y + 0.05, 8.0);
        }
    }

    /// Eases a released foot from its release pivot toward `placement` while the body stands still;
    /// a moving body or finished blend drops the pivot and returns `placement`.
    private static Vec3 bleed(LimbState st, Vec3 placement, boolean still, int tick, GaitSpec gait, LimbTrace tr) {
        if (st.releasePivot == null) return placement;
        if (still && Smoothing.on) {
            // Smoothstep blend: releaseTicks 4 and two ticks since release give k 0.5 and weight
            // 0.5; k 0.25 gives 0.15625.
            double k = (double) (tick - st.releaseTick) / gait.releaseTicks();
            if (k >= 1) { st.releasePivot = null; return placement; }
            tr.release = k;
            return st.releasePivot.lerp(placement, k * k * (3 - 2 * k));
        }
        st.releasePivot = null;
        return placement;
    }

    private static void solveLimb(FaunaBase body, LimbRig rig, Limb L, AttitudePass.Applied attitude,
                                  Map<String, float[]> bodyWrites, boolean steps, boolean striding,
                                  double bodyCeiling, Vec3 drawn, Matrix4f toWorld,
                                  Matrix4f toModel, float partialTick, boolean log, boolean armed) {
        var foot = body.footing();
        var limb = L.def;
        var rootBone = L.root;
        var midBone = L.mid;
        var effBone = L.eff;
        // Any missing bone leaves the limb untouched this frame.
        if (rootBone == null || midBone == null || effBone == null) {
            if (log) StepsDebug.say("[LegReach]   %s BONES-NULL root=%b mid=%b eff=%b%n",
                    limb.foot(), rootBone != null, midBone != null, effBone != null);
            return;
        }
        var st = L.st;
        // Unwatched solves write into the shared discard trace.
        var tr = armed ? st.trace : UNARMED;
        tr.tick = body.tickCount;
        tr.partial = partialTick;
        tr.drawn = drawn;
        tr.entity = foot.position();
        tr.yaw = foot.yaw();
        tr.skipped = null;
        if (armed) {
            tr.originWorld = toWorld(toWorld, drawn, new Vector3f(0, 0, 0));
            tr.upWorld = toWorld(toWorld, Vec3.ZERO, new Vector3f(0, 1, 0))
                    .subtract(toWorld(toWorld, Vec3.ZERO, new Vector3f(0, 0, 0)));
            tr.rootBefore = new float[]{rootBone.getRotX(), rootBone.getRotY(), rootBone.getRotZ()};
            tr.midBefore = new float[]{midBone.getRotX(), midBone.getRotY(), midBone.getRotZ()};
        }
        // Computed whenever drawing, armed or not, since placeFoot's overlap check reads it.
        tr.rendered = drawing() ? BonePalettes.worldPosition(body.getId(), effBone.getName(), drawn) : null;
        var chain = L.ancestors;
        var rHip = L.rHip;
        var mKnee = L.mKnee;
        var eFoot = L.eFoot;
        var rootParentAccum = L.rootParent;
        var midParentAccum = L.midParent;
        var effParentAccum = L.effParent;

        // With attitude or body writes active, the foot is measured on a chain with those writes undone.
        boolean procedural = attitude != null || !bodyWrites.isEmpty();
        var effParentClip = procedural ? L.effParentClip : effParentAccum;
        var footClip = procedural ? L.footClip : eFoot;
        var joint = rig.v;
        forwardKinematics(rig, L, attitude, bodyWrites);
        if (L.iRoot < 0 || L.iMid < 0 || L.iEff < 0) {
            if (log) {
                var names = new StringBuilder();
                for (var b : chain) names.append(b.getName()).append('>');
                StepsDebug.say("[LegReach]   %s JOINTS-NULL chainLen=%d rHip=%b mKnee=%b eFoot=%b chain=%s%n",
                        limb.foot(), chain.size(), L.iRoot >= 0, L.iMid >= 0, L.iEff >= 0, names);
            }
            return;
        }

        float l1 = rHip.distance(mKnee);
        float l2 = mKnee.distance(eFoot);

        toWorld.transformPosition(joint.set(L.hipHome));
        double hipX = joint.x() + drawn.x;
        double hipY = joint.y() + drawn.y;
        double hipZ = joint.z() + drawn.z;
        if (armed) {
            tr.hip = toWorld(toWorld, drawn, rHip);
            tr.kneeAnim = toWorld(toWorld, drawn, mKnee);
            tr.foot0 = toWorld(toWorld, drawn, eFoot);
            tr.l1 = l1;
            tr.l2 = l2;
        }
        // Near-zero segments leave the fold undefined, so the limb is left as animated.
        if (l1 < 1e-4f || l2 < 1e-4f) {
            if (log)
                StepsDebug.say("[LegReach]   %s LEN-TINY l1=%.5f l2=%.5f%n", limb.foot(), l1, l2);
            return;
        }

        int tick = body.tickCount;
        // The foot is placed once per tick; later frames only interpolate.
        boolean firstFrameOfTick = st.tick != tick;
        Vec3 clipWorld = null;
        Vec3 bodyWorld = null;
        // placeFoot needs both positions; logging and drawing read bodyWorld further down, so they
        // are computed then as well.
        if (firstFrameOfTick || armed || log || (drawing())) {
            clipWorld = toWorld(toWorld, drawn, footClip);
            bodyWorld = footClip == eFoot ? clipWorld : toWorld(toWorld, drawn, L.footHome);
            tr.clipFoot = clipWorld;
            tr.bodyFoot = bodyWorld;
        }
        if (firstFrameOfTick) {
            double straight = L.iKnee >= 0 ? (double) ZLeg.longest(rHip, L.kneeJoint, mKnee, eFoot, L.hinge) : l1 + l2;
            // Shift from the interpolated draw position to the entity's tick position.
            double tx = foot.x() - drawn.x;
            double ty = foot.y() - drawn.y;
            double tz = foot.z() - drawn.z;
            placeFoot(body, rig, L, tr,
                    clipWorld.add(tx, ty, tz), bodyWorld.add(tx, ty, tz),
                    foot.position(), new Vec3(hipX + tx, hipY + ty, hipZ + tz),
                    new Vec3(tx, ty, tz), straight, steps, striding, bodyCeiling, armed);
        }

        Vector3f target;
        // Never null here: the first placement of a limb fills footTargetO when it was unset.
        var targetFrame = st.footTargetO.lerp(st.footTarget, partialTick);
        // When the ground carries the body, interpolate along the ride instead of linearly.
        var between = foot.rideBetween(partialTick);
        var tickRide = between == null ? null : foot.ride();
        // With a ride, the old target is carried along the ride's partial motion and the remaining
        // change is added linearly, so a foot on moving ground stays with it.
        if (tickRide != null) {
            var carried = tickRide.apply(st.footTargetO);
            targetFrame = between.apply(st.footTargetO)
                    .add(st.footTarget.subtract(carried).scale(partialTick));
        }
        if (st.planted) {
            // Planted: world X/Z, height relative to the animated foot.
            var offset = st.offsetO.lerp(st.offset, partialTick);
            toWorld.transformPosition(joint.set(footClip));
            targetFrame = new Vec3(targetFrame.x, joint.y() + drawn.y + offset.y, targetFrame.z);
            target = toModelPoint(toModel, drawn, targetFrame, L.target);
        } else if (st.clipRegime) {
            // Clip regime: the offset applied to the foot's home X/Z and the animated foot's height.
            var offset = st.offsetO.lerp(st.offset, partialTick);
            // No separate clip chain and no offset: the target is the animated foot itself, which
            // the check below then skips.
            if (footClip == eFoot && offset.lengthSqr() == 0) {
                target = L.target.set(eFoot);
            } else {
                toWorld.transformPosition(joint.set(footClip));
                float clipY = joint.y();
                toWorld.transformPosition(joint.set(L.footHome));
                L.target.set(
                        (float) (joint.x() + offset.x),
                        (float) (clipY + offset.y),
                        (float) (joint.z() + offset.z));
                target = toModel.transformPosition(L.target);
            }
            // Only diagnostics read the world-space target here.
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
            StepsDebug.say("[LegReach]   %s bodyFoot=(%.2f,%.2f,%.2f) above=%.3f corr=(%.3f,%.3f,%.3f) ground=%.2f eased=%.2f%n",
                    limb.foot(), bodyWorld.x, bodyWorld.y, bodyWorld.z,
                    tr.clipAbove, st.correction.x, st.correction.y, st.correction.z,
                    tr.groundHome, st.groundY);
        }
        if (drawing()) LimbReadout.drawFoot(body.getId(), bodyWorld, st);

        // World-space vertical part of the correction: positive reaches up, negative down.
        toWorld.transformDirection(joint.set(target).sub(eFoot));
        double reachNow = joint.y();
        boolean up = reachNow > 0;
        float share;
        if (!Float.isNaN(StepsDebug.poseShare)) {
            // Debug override of the reach pose direction and share.
            up = StepsDebug.poseShare > 0;
            share = Math.abs(StepsDebug.poseShare);
        } else {
            float reach = up ? limb.reachUp() : -limb.reachDown();
            // Reach share: reachUp 0.5 and reachNow 0.25 give 0.5. A non-positive limit becomes
            // 1e-3, so any correction gives a full share.
            share = Mth.clamp((float) Math.abs(reachNow) / Math.max(reach, 1e-3f), 0f, 1f);
        }
        // The pose changed bone rotations, so the chain is walked again and the segment lengths
        // re-measured before solving.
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

        // Squared 1e-8 is a distance of 1e-4.
        if (target.distanceSquared(eFoot) < 1e-8f) {
            tr.skipped = "target is the animated foot: nothing written";
            noteAfter(tr, armed, rootBone, midBone);
            return;
        }
        if (StepsDebug.noWrite) {
            tr.skipped = "/rig freeze: nothing written";
            noteAfter(tr, armed, rootBone, midBone);
            return;
        }

        // The foot's animated world orientation, kept through the solve.
        var effAnimWorld = BoneFk.orthonormalRotation(effParentClip, L.effAnimWorld)
                .mul(BoneFk.localQuat(effBone, rig.q));
        // Rotation from the measured chain to the clip chain, applied to anchor orientations.
        boolean untilted = effParentClip != effParentAccum;
        Quaternionf untilt = null;
        if (untilted) {
            untilt = BoneFk.orthonormalRotation(effParentClip, L.untilt)
                    .mul(BoneFk.orthonormalRotation(effParentAccum, rig.q).conjugate());
        }
        // Anchors keep their world orientation only when reaching up.
        for (int k = 0; k < L.anchors.length; k++) {
            L.anchorLocked[k] = false;
            if (up) {
                var pa = anchorParent(rig, L, k, rootParentAccum, midParentAccum, effParentAccum);
                if (pa != null) {
                    var world = BoneFk.orthonormalRotation(pa, L.anchorWorld[k])
                            .mul(BoneFk.localQuat(L.anchors[k], rig.q));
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

        if (drawing()) LimbReadout.collectDebugLines(body.getId(), body.position(), rootBone, midBone, effBone);
    }

    /// Folds the knee and aims the root so the foot reaches `target`, then restores the foot's and locked anchors'
    /// world orientations.
    ///
    /// @param effWorld the foot's world orientation to keep.
    static void aim(LimbRig rig, Limb L, Vector3f target, Quaternionfc effWorld, LimbTrace tr) {
        var rootBone = L.root;
        var midBone = L.mid;
        var effBone = L.eff;
        var chain = L.ancestors;
        var rHip = L.rHip;
        var mKnee = L.mKnee;
        var eFoot = L.eFoot;
        var rootParentAccum = L.rootParent;
        var midParentAccum = L.midParent;
        float l1 = rHip.distance(mKnee);
        float l2 = mKnee.distance(eFoot);

        boolean zleg = L.iKnee >= 0;
        var solMid = L.solMid;
        var solEnd = L.solEnd;
        var footFolded = L.footFolded;
        if (zleg) {
            // Z-leg: the fold is split between the knee bone and the mid bone.
            L.zSide = ZLeg.side(rHip, L.kneeJoint, mKnee, eFoot, L.hinge, L.zSide);
            // Z-leg: the fold depends on the hip-to-target distance; the knee and mid bones turn
            // by opposite angles.
            float phi = ZLeg.fold(rHip, L.kneeJoint, mKnee, eFoot, L.hinge, rHip.distance(target), L.zSide);
            L.knee.setRotX(L.knee.getRotX() + phi);
            midBone.setRotX(midBone.getRotX() - phi);

            tr.foldDeg = Math.toDegrees(phi);
        } else {
            // Hinge leg: find the hinge axis (the mid bone's local X when unknown) and fold about it.
            var qMidParent = BoneFk.orthonormalRotation(midParentAccum, rig.q);
            L.hingeKnown = HingeLeg.observe(rHip, mKnee, eFoot, qMidParent, L.hingeLocal, L.hingeKnown);
            // Falls back to the mid bone's local X axis until HingeLeg.observe reports a known
            // hinge.
            if (!L.hingeKnown) BoneFk.localQuat(midBone, HINGE_Q).transform(L.hingeLocal.set(1, 0, 0));
            qMidParent.transform(L.hinge.set(L.hingeLocal));
            float phi = HingeLeg.fold(rHip, mKnee, eFoot, L.hinge, l1, l2, rHip.distance(target));
            HingeLeg.footAt(mKnee, eFoot, L.hinge, phi, footFolded);

            BoneFk.aimBone(midBone, midParentAccum,
                    mKnee.x, mKnee.y, mKnee.z, eFoot.x, eFoot.y, eFoot.z,
                    footFolded.x, footFolded.y, footFolded.z);

            tr.foldDeg = Math.toDegrees(phi);
            tr.hingeKnown = L.hingeKnown;
        }

        // The folded foot position after the knee write.
        var footAccum = rig.walk.set(rootParentAccum);
        int a = L.iRoot;
        for (int n = chain.size(); a < n; a++) {
            var b = chain.get(a);
            if (a == L.iEff) {
                footAccum.transformPosition(BoneFk.offsetPoint(b, footFolded));
                break;
            }
            BoneFk.mulLocal(footAccum, b);
        }
        BoneFk.aimBone(rootBone, rootParentAccum,
                rHip.x, rHip.y, rHip.z, footFolded.x, footFolded.y, footFolded.z,
                target.x, target.y, target.z);

        // Re-walk the solved chain for the new knee, foot and mid-parent matrix.
        var newKnee = L.newKnee;
        var newFoot = L.newFoot;
        var newMidParent = L.newMidParent;
        var newAccum = rig.walk.set(rootParentAccum);
        int newIndex = L.iRoot;
        int newCount = chain.size();
        for (; newIndex < newCount; newIndex++) {
            var b = chain.get(newIndex);
            if (newIndex == L.iMid) {
                newAccum.transformPosition(BoneFk.offsetPoint(b, newKnee));
                newMidParent.set(newAccum);
            } else if (newIndex == L.iEff) {
                newAccum.transformPosition(BoneFk.offsetPoint(b, newFoot));
                break;
            }
            BoneFk.mulLocal(newAccum, b);
        }
        solMid.set(newKnee);
        solEnd.set(newFoot);
        var effParentNew = L.effParentNew.set(newMidParent);
        for (int m = L.iMid; m < L.iEff; m++) BoneFk.mulLocal(effParentNew, chain.get(m));

        // Uses the re-walked parent so the foot keeps effWorld under the new knee and root
        // rotations; the anchors below use the new parents for the same reason.
        BoneFk.lockWorldOrientation(effBone, effParentNew, effWorld);

        for (int k = 0; k < L.anchors.length; k++) {
            if (!L.anchorLocked[k]) continue;
            var pa = anchorParent(rig, L, k, rootParentAccum, newMidParent, effParentNew);
            if (pa != null) BoneFk.lockWorldOrientation(L.anchors[k], pa, L.anchorWorld[k]);
        }

    }

    /// Adds the limb's high or low reach pose, scaled by `share`, onto its pose bones.
    ///
    /// @return `true` if any bone was written.
    private static boolean plantPose(Limb L, boolean up, float share) {
        var poseBones = up ? L.highBones : L.lowBones;
        var poseDeg = up ? L.highDeg : L.lowDeg;
        // Tiny shares are skipped so FK is not walked again for no visible change.
        if (poseBones.length == 0 || share <= 0.001f) return false;
        for (int i = 0; i < poseBones.length; i++) {
            var b = poseBones[i];
            float[] o = poseDeg[i];
            b.setRotX(b.getRotX() + o[0] * Mth.DEG_TO_RAD * share);
            b.setRotY(b.getRotY() + o[1] * Mth.DEG_TO_RAD * share);
            b.setRotZ(b.getRotZ() + o[2] * Mth.DEG_TO_RAD * share);
        }
        return true;
    }

    private static void forwardKinematics(LimbRig rig, Limb L, AttitudePass.Applied attitude,
                                          Map<String, float[]> bodyWrites) {
        var chain = L.ancestors;
        var accum = rig.accum.identity();
        // Clip chain: the same walk with attitude at its rest pose and body writes undone.
        Matrix4f accumClip = attitude == null && bodyWrites.isEmpty() ? null : rig.accumClip.identity();
        // Home chain: forked at the first bone with a non-zero body write, with the writes undone from there on.
        Matrix4f accumHome = null;
        var joint = rig.v;
        for (int a = 0, n = chain.size(); a < n; a++) {
            var b = chain.get(a);
            float[] add = bodyWrites.isEmpty() ? null : bodyWrites.get(b.getName());
            // A write of all zeros counts as no write and does not fork the home chain.
            boolean sprung = add != null
                    && (add[0] != 0 || add[1] != 0 || add[2] != 0
                    || add[3] != 0 || add[4] != 0 || add[5] != 0);
            // Read before this bone can start the fork, so the bone that forks still takes its hip
            // or foot home from accum, whose matrix is the same as the fork's at that point.
            boolean forked = accumHome != null;
            if (forked) {
                if (a == L.iRoot) accumHome.transformPosition(BoneFk.offsetPoint(b, L.hipHome));
                else if (a == L.iEff) accumHome.transformPosition(BoneFk.offsetPoint(b, L.footHome));
            }
            if (accumHome == null && sprung) accumHome = rig.accumHome.set(accum);
            if (accumHome != null) {
                if (sprung) {
                    BoneFk.mulLocal(accumHome, b,
                            b.getRotX() - add[0], b.getRotY() - add[1], b.getRotZ() - add[2],
                            b.getPosX() - add[3], b.getPosY() - add[4], b.getPosZ() - add[5], accumHome);
                } else BoneFk.mulLocal(accumHome, b);
            }
            if (a == L.iRoot) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                L.rHip.set(joint);
                L.rootParent.set(accum);
                if (!forked) L.hipHome.set(joint);
            } else if (a == L.iKnee) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                L.kneeJoint.set(joint);
            } else if (a == L.iMid) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                L.mKnee.set(joint);
                L.midParent.set(accum);
            } else if (a == L.iEff) {
                accum.transformPosition(BoneFk.offsetPoint(b, joint));
                L.eFoot.set(joint);
                L.effParent.set(accum);
                if (!forked) L.footHome.set(joint);
                if (accumClip != null) {
                    L.effParentClip.set(accumClip);
                    accumClip.transformPosition(BoneFk.offsetPoint(b, L.footClip));
                }
            }
            BoneFk.mulLocal(accum, b);
            // The knee bone's X axis is the Z-leg hinge.
            if (a == L.iKnee) accum.getColumn(0, L.hinge).normalize();
            if (accumClip != null) {
                float[] d = bodyWrites.get(b.getName());
                // The attitude bone enters the clip chain at its rest pose rather than the applied
                // attitude.
                if (attitude != null && a == L.iAttitude) {
                    BoneFk.mulLocal(accumClip, b,
                            attitude.restRotX(), attitude.restRotY(), attitude.restRotZ(),
                            attitude.restPosX(), attitude.restPosY(), attitude.restPosZ(),
                            accumClip);
                } else if (d != null) {
                    BoneFk.mulLocal(accumClip, b,
                            b.getRotX() - d[0], b.getRotY() - d[1], b.getRotZ() - d[2],
                            b.getPosX() - d[3], b.getPosY() - d[4], b.getPosZ() - d[5], accumClip);
                } else {
                    BoneFk.mulLocal(accumClip, b);
                }
            }
        }
    }

    private static void noteAfter(LimbTrace tr, boolean armed, AzBone rootBone, AzBone midBone) {
        if (!armed) return;
        tr.rootAfter = new float[]{rootBone.getRotX(), rootBone.getRotY(), rootBone.getRotZ()};
        tr.midAfter = new float[]{midBone.getRotX(), midBone.getRotY(), midBone.getRotZ()};
    }

    /// Builds anchor `k`'s parent matrix, starting from the root, mid or foot parent it hangs on, or from identity.
    ///
    /// @return the parent's matrix, or `null` when the anchor has no ancestor chain.
    private static Matrix4f anchorParent(LimbRig rig, Limb L, int k, Matrix4f rootP, Matrix4f midP, Matrix4f effP) {
        var chain = L.anchorAncestors[k];
        if (chain == null) return null;
        int from = L.anchorFrom[k];
        var accum = rig.walk;
        int start;
        if (from < 0) {
            accum.identity();
            start = 0;
        } else {
            accum.set(switch (L.anchorHangs[k]) {
                case 0 -> rootP;
                case 1 -> midP;
                default -> effP;
            });
            start = from;
        }
        // Stops one short of the chain's end, so the anchor bone itself is left out and the matrix
        // is its parent's. The result is rig.walk itself, valid only until the next walk on this
        // rig.
        for (int a = start, n = chain.size() - 1; a < n; a++) BoneFk.mulLocal(accum, chain.get(a));
        return accum;
    }

    // ================================================================ shared debug

    /// Transforms a model-space point to world space, offset by the drawn origin.
    static Vec3 toWorld(Matrix4f toWorld, Vec3 drawn, Vector3f model) {
        // Copies the input so the caller's model point is not overwritten.
        var v = toWorld.transformPosition(new Vector3f(model));
        return new Vec3(v.x() + drawn.x, v.y() + drawn.y, v.z() + drawn.z);
    }

    /// The inverse of [#toWorld]: writes the model-space position of a world point into `dest` and returns it.
    static Vector3f toModelPoint(Matrix4f toModel, Vec3 drawn, Vec3 world, Vector3f dest) {
        return toModel.transformPosition(dest.set(
                (float) (world.x - drawn.x), (float) (world.y - drawn.y), (float) (world.z - drawn.z)));
    }

    // ================================================================ ground rays

    /// Landing point for a step aimed at `at`: the probed ground, or `null` when the probe finds none;
    /// without reach, `at` lowered by `clipAbove`.
    private static Vec3 landing(FaunaBase body, boolean reach, Vec3 at, double clipAbove, double fromY, double upMax, double down) {
        var foot = body.footing();
        // Without reach no probe is made, and the landing is at lowered by the animated foot's
        // height.
        if (!reach) return new Vec3(at.x, at.y - clipAbove, at.z);
        double ground = foot.oracle().probe(body, at.x, at.z, fromY, upMax, down);
        return Double.isNaN(ground) ? null : new Vec3(at.x, ground, at.z);
    }
}
