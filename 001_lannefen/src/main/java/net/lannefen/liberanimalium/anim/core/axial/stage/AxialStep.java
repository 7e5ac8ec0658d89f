/*
 * Runs one branch of an axial chain per frame in two phases: a simulation step, done at most once
 * per tick when due and not frozen, then a pose pass that writes the result back onto the
 * skeleton. The step converts the animated bones to world space and applies any accumulated ground
 * ride. It then sizes the block-gathering region, optionally lifts a head-led chain over
 * obstacles, and builds support, radii, collision, flow and twist inputs before calling
 * chain.step. The pose pass blends between the last two step times, eases offsets while asleep,
 * aims each bone at its corrected child and captures it into the write. All state carried between
 * frames lives in the AxialBranch, so the same branch must be passed every frame for the timing,
 * ride and easing bookkeeping to hold.
 */
package net.lannefen.liberanimalium.anim.core.axial.stage;

import java.util.List;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.math.Box;
import net.lannefen.liberanimalium.anim.core.math.GameMath;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.RigWrite;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.core.world.Penetration;
import net.lannefen.liberanimalium.anim.core.world.TargetLift;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class AxialStep {
    private AxialStep() {}

    /**
     * Per-frame entry for one branch. due gates whether a new step may run, stale caps how many
     * ticks one step may cover, and scale multiplies the authored params and part widths. toWorld
     * and toModel convert between model and world space, and drawn is passed to every
     * model-to-world conversion.
     */
    static void solve(
        AxialHost host,
        Skeleton skeleton,
        RigWrite write,
        AxialSpec axial,
        float partialTick,
        Matrix4f toWorld,
        Vec3 drawn,
        String root,
        AxialBranch b,
        ChainForce force,
        boolean due,
        int stale,
        double scale,
        Matrix4f toModel
    ) {
        // Only creatures can be asleep; for any other host the sleep easing below stays driven
        // toward zero.
        boolean asleep = host.creature() && host.asleep();
        int tick = host.tick();
        Bone[] bones = b.bones;
        Vec3[] animated = b.animated;
        Matrix4f[] parents = b.parents;
        // Fills animated with the current animated bone positions and parents with each bone's
        // parent matrix; both are reused below and refreshed again during aiming.
        AxialGeometry.fk(skeleton, bones, animated, parents);
        // With a rest tip, the tip is placed in bone 0's current frame; the step later replaces
        // the targets with just the root and this tip.
        Vec3 loneTip = b.tipRest == null ? null : loneTip(b, parents[0], bones[0]);
        AxialChain chain = b.chain;
        // Scaled params are cached and rebuilt only when the scale differs from the one they were
        // built for.
        if (b.scaledFor != scale) { b.scaled = b.params.scaled(scale); b.scaledFor = scale; }
        AxialChain.Params params = b.scaled;
        // A head-led chain needs at least two bones because the head is locked separately while
        // the bones up to the one before it are aimed.
        boolean headLed = params.headLed() && bones.length >= 2;
        Bone headBone = bones[bones.length - 1];
        // The head's animated orientation, taken before any bone is rewritten, is the target the
        // head solver and head lock work toward.
        Quaternionf headTarget = headLed
            ? new Quaternionf(BoneFk.orthonormalRotation(parents[bones.length - 1])).mul(BoneFk.localQuat(headBone))
            : null;
        // Compose the ground ride of every tick since the last step, applied once at the next step.
        if (host.creature() && b.rodeTick != tick
            && b.steppedTick != Integer.MIN_VALUE && tick - b.steppedTick <= stale) {
            b.rodeTick = tick;
            UnaryOperator<Vec3> ground = host.groundRide();
            if (ground != null) {
                UnaryOperator<Vec3> before = b.ride;
                // Composes so that the older rides apply first and the newest ground motion is
                // applied last.
                b.ride = before == null ? ground : p -> ground.apply(before.apply(p));
            }
        }
        // Steps only on a new tick, only when the caller says it is due, and never under FREEZE;
        // otherwise only the pose pass below runs.
        if (b.steppedTick != tick && due && force != ChainForce.FREEZE) {
            long stepClock = host.clockStart();
            // The pending ride moves both the chain and the stored world targets, so carried
            // targets stay on the moving ground. It is cleared so it is never applied twice.
            if (b.ride != null) {
                UnaryOperator<Vec3> ride = b.ride;
                chain.ride(ride);
                if (b.worldAtStep != null) {
                    for (int i = 0; i < b.worldAtStep.length; i++) {
                        b.worldAtStep[i] = ride.apply(b.worldAtStep[i]);
                    }
                }
                b.ride = null;
            }
            Vec3[] world = new Vec3[bones.length];
            for (int i = 0; i < bones.length; i++) {
                world[i] = AxialGeometry.toWorld(toWorld, drawn, animated[i]);
            }
            // The first step counts as one tick. For example, a last step at tick 10 with tick 17
            // and stale 4 gives spans(4, true), so one step never covers more than stale ticks.
            int sinceStep = b.steppedTick == Integer.MIN_VALUE ? 1 : tick - b.steppedTick;
            chain.spans(Math.min(sinceStep, stale), sinceStep > stale);
            b.steppedTick = tick;
            // These two times bound the interval that the pose pass interpolates across.
            b.prevStepTime = b.stepTime;
            b.stepTime = tick + partialTick;
            boolean slack = asleep || force == ChainForce.SLACK;
            double want = slack ? params.asleepFactor() : 1.0;
            // Muscle eases 10% per step toward its goal. For example, with muscle 1 and
            // asleepFactor 0.2, one slack step gives 1 + (0.2 − 1)·0.1 = 0.92.
            b.muscle += (want - b.muscle) * 0.1;
            b.asleep += ((asleep ? 1.0 : 0.0) - b.asleep) * 0.1;
            // ROPE and STIFF override muscle only for this step; the eased b.muscle keeps updating
            // underneath them.
            double muscle = force == ChainForce.ROPE ? 0.0 : force == ChainForce.STIFF ? 1e6 : b.muscle;
            double[] radii = new double[chain.total()];
            for (int i = 0; i < chain.total(); i++) {
                radii[i] = params.radiusAt(i);
                // A host part width replaces the param radius only for particles that map to a
                // bone and only when the radius is not authored; the particles past the bones keep
                // radiusAt.
                if (!b.radiusAuthored && i < bones.length) {
                    Double width = host.partWidth(b.names.get(i));
                    if (width != null) {
                        radii[i] = width * 0.5 * scale;
                    }
                }
            }
            // The gather region grows by the longest segment, twice the widest radius and 1.75 in
            // total. For example, window 0.5 and widest 0.2 inflate it by 2.65.
            double window = 0;
            for (int i = 1; i < bones.length; i++) {
                window = Math.max(window, world[i].distanceTo(world[i - 1]));
            }
            if (loneTip != null) {
                window = Math.max(window, world[0].distanceTo(AxialGeometry.toWorld(toWorld, drawn, loneTip)));
            }
            double widest = 0;
            for (double r : radii) {
                widest = Math.max(widest, r);
            }
            Box span = new Box(world[0], world[0]);
            for (Vec3 at : world) {
                span = span.minmax(new Box(at, at));
            }
            // Once primed, the region also covers where the chain's particles currently are, not
            // only the animated pose.
            if (chain.primed()) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 at = chain.worldPoint(i);
                    span = span.minmax(new Box(at, at));
                }
            }
            b.blocks.begin(span.inflate(window + 2 * widest + 0.75 + 1.0));
            // Contextual gather entries depend on the host's height and descending flag, so they
            // are dropped whenever either one changes.
            if (host.y() != b.contextY || host.descending() != b.contextDescending) {
                b.gathers.invalidateContextual();
                b.liftGathers.invalidateContextual();
                b.contextY = host.y();
                b.contextDescending = host.descending();
            }
            // The previous lift is kept so the pose pass can interpolate the arc between steps.
            b.liftPrev = b.lift;
            if (headLed && host.creature()) {
                AxialSpec.Lift lift = b.liftSpec;
                double needed = 0;
                double speed = Math.hypot(host.x() - host.xo(), host.z() - host.zo());
                // The lift ramps in with horizontal motion and reaches full at a move of 0.1 per
                // tick; for example, 0.05 gives 0.5. Flying never lifts.
                double moving = host.flying() ? 0 : Math.min(1, speed / 0.1);
                Vec3 axis = TargetLift.axis(world);
                if (moving > 0 && axis != null) {
                    double reach = 0;
                    for (int i = 1; i < bones.length; i++) {
                        reach += world[i].distanceTo(world[i - 1]);
                    }
                    // The lead is the horizontal motion projected leadTicks ahead and dropped by
                    // the terrain pitch. For example, a horizontal lead of 1 at a pitch of 45°
                    // drops by 1.
                    Vec3 flatLead = new Vec3(host.x() - host.xo(), 0, host.z() - host.zo()).scale(lift.leadTicks());
                    Vec3 lead = flatLead
                        .add(0, -flatLead.horizontalDistance() * Math.tan(host.terrainPitchRadians()), 0);
                    // The region covers the whole chain reach plus the root radius and clearance,
                    // stretched toward where the head is heading.
                    Box region = new Box(world[0], world[0])
                        .inflate(reach + radii[0] + lift.clear())
                        .expandTowards(lead);
                    List<Box> boxes = b.liftBoxes;
                    boxes.clear();
                    // The cache may return boxes outside the region, so only those that intersect
                    // it are passed to the lift solver.
                    for (Box box : b.liftGathers.boxes(0, region, b.blocks)) {
                        if (box.intersects(region)) {
                            boxes.add(box);
                        }
                    }
                    needed = moving * lift.share() * TargetLift.lift(
                        world, radii, boxes, lead, Math.toRadians(lift.maxDeg()), lift.clear(), lift.ease());
                }
                // The lift rises and falls at separate rates; when the host stops, needed stays 0
                // and the lift decays at the fall rate.
                b.lift += (needed - b.lift) * (needed > b.lift ? lift.rise() : lift.fall());
                if (b.lift > 1e-6 && axis != null) {
                    // The arced positions replace the world targets for the rest of this step.
                    world = TargetLift.arced(world, axis, b.lift, lift.ease());
                }
            }
            double[] support = new double[chain.total()];
            for (int i = 0; i < chain.total(); i++) {
                // Support is sampled where each particle is if the chain is primed, else at its
                // bone, with overflow particles clamped to the last bone. Trunk branches get NaN.
                Vec3 at = chain.primed() ? chain.worldPoint(i) : world[Math.min(i, bones.length - 1)];
                support[i] = b.trunk ? Double.NaN : host.chainSupport(at.x, at.z, at.y, 1.0);
            }
            Vec3[] carried = null;
            // Carried targets describe where the targets were at the last step. Head-led chains
            // use the stored world positions, which the ride has moved. Others re-project the
            // stored animated pose through the current toWorld. A length mismatch drops them.
            if (headLed) {
                if (b.worldAtStep != null && b.worldAtStep.length == bones.length) {
                    carried = b.worldAtStep;
                }
            } else if (b.animatedAtStep != null && b.animatedAtStep.length == bones.length) {
                carried = new Vec3[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    carried[i] = AxialGeometry.toWorld(toWorld, drawn, b.animatedAtStep[i]);
                }
            }
            // Snapshots are taken after carried is read, so the next step compares against this
            // step.
            b.animatedAtStep = animated.clone();
            b.worldAtStep = world.clone();
            boolean grounded = host.grounded();
            // Grounded hosts report zero flow; otherwise the flow is the full 3D displacement per
            // tick.
            double bodySpeed = grounded ? 0 : Math.sqrt(
                (host.x() - host.xo()) * (host.x() - host.xo())
                    + (host.y() - host.yo()) * (host.y() - host.yo())
                    + (host.z() - host.zo()) * (host.z() - host.zo()));
            double fullSpeed = params.flowSpeed() > 0 ? params.flowSpeed() : host.flowSpeed();
            // Only creature chains that are not head-led collide with the host body, using its box
            // shrunk by 0.1.
            Box bodyBox = !headLed && host.creature() ? host.box().deflate(0.1) : null;
            boolean[] bodyOwn = new boolean[chain.total()];
            if (bodyBox != null) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 at = world[Math.min(i, bones.length - 1)];
                    // Particles that already overlap the body at the animated pose are marked as
                    // body-owned, and AxialWorld skips the body push for them.
                    bodyOwn[i] = Penetration.sideways(at, radii[i], bodyBox).lengthSqr() > 0;
                }
            }
            AxialChain.World blocks = b.trunk ? AxialChain.World.NONE : AxialWorld.of(b, bodyBox, bodyOwn, radii);
            boolean aquatic = host.creature() && host.aquatic();
            // Flow is speed over top speed. For example, a speed of 0.3 against a top speed of 0.6
            // gives 0.5.
            double flow = bodySpeed / (aquatic ? host.waterTopSpeed() : fullSpeed);
            Vec3[] targets = world;
            Vec3[] carriedTargets = carried;
            if (loneTip != null) {
                // The carried pair is built only if both earlier carried positions and an earlier
                // tip exist.
                targets = new Vec3[] { world[0], AxialGeometry.toWorld(toWorld, drawn, loneTip) };
                carriedTargets = carried == null || b.tipAtStep == null ? null
                    : new Vec3[] { carried[0], AxialGeometry.toWorld(toWorld, drawn, b.tipAtStep) };
                b.tipAtStep = loneTip;
            }
            // Twist targets are computed only when the params set a twist limit.
            double[] turn = params.twistLimit() != null
                ? turns(skeleton, root, b, toWorld, targets, chain.total())
                : null;
            // Copies are passed so the chain cannot change world, which is also stored in
            // worldAtStep. Water and submersion apply only when aquatic, air only when airborne
            // and not aquatic, and breeze only when not aquatic.
            chain.step(
                targets.clone(),
                carriedTargets == null ? null : carriedTargets.clone(),
                support, blocks, params, muscle, flow, radii, aquatic ? b.water : null,
                aquatic ? ((centre, r1) -> host.submerged(centre, r1)) : null, turn,
                b.air != null && !grounded && !aquatic ? b.air : null,
                aquatic ? null : host.breeze()
            );
            if (headLed) {
                // The head is stepped after the chain so it sees this step's anchored state.
                AxialHead.step(host, axial, partialTick, b, headTarget, toWorld, chain.anchored());
            }
            // Diagnostics are gathered only while watched: the penetration depth of each particle
            // and the largest gap between the carried and current targets.
            if (host.watching()) {
                double[] inside = new double[chain.total()];
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 at = chain.worldPoint(i);
                    double r = chain.radius(i);
                    inside[i] = Penetration.sphereDepth(at, r,
                        AxialWorld.boxes(b.blocks, b.gathers, i, Penetration.sphereQuery(at, r)));
                }
                double clipMax = 0;
                if (carried != null) {
                    for (int i = 0; i < bones.length; i++) {
                        clipMax = Math.max(clipMax, carried[i].distanceTo(world[i]));
                    }
                }
                host.sample(b.key, chain, params, inside, clipMax);
            }
            host.clockEnd(AxialHost.Clock.STEP, stepClock);
        }
        // Interpolate between the last two simulation steps.
        float blend = 1;
        // Blend is the fraction of the last step interval that has passed since the latest step,
        // clamped to 0..1. For example, steps at 10.0 and 11.0 with now 11.5 give 0.5. Without two
        // steps it stays 1.
        if (!Double.isNaN(b.prevStepTime) && b.stepTime > b.prevStepTime) {
            double now = tick + partialTick;
            blend = (float) Math.max(0, Math.min(1, (now - b.stepTime) / (b.stepTime - b.prevStepTime)));
        }
        // The arc is reapplied every frame to the animated pose, with the lift interpolated by
        // blend.
        if (headLed && (b.lift > 1e-6 || b.liftPrev > 1e-6)) {
            AxialGeometry.arcPose(
                animated, GameMath.lerp(blend, b.liftPrev, b.lift), b.liftSpec.ease(), toWorld, toModel, drawn
            );
        }
        Vec3[] corrected = b.corrected;
        Vector3f off = new Vector3f();
        double drawnNow = tick + partialTick;
        // While asleep, drawn offsets ease toward the solved ones instead of snapping.
        double easeTicks = 8 * (b.asleep < 0.001 ? 0 : b.asleep);
        float ease = easeTicks <= 0 || Double.isNaN(b.drawnTime) || b.drawn == null
            ? 1 : (float) (1 - Math.exp(-Math.max(0, drawnNow - b.drawnTime) / easeTicks));
        // One slot per bone plus one for the tip.
        if (b.drawn == null) {
            b.drawn = new Vector3f[bones.length + 1];
            for (int i = 0; i < b.drawn.length; i++) {
                b.drawn[i] = new Vector3f();
            }
        }
        b.drawnTime = drawnNow;
        for (int i = 0; i < bones.length; i++) {
            // JOML lerp writes into b.drawn[i], so the stored offset advances toward the solved
            // one each frame.
            chain.offset(i, blend, off);
            if (ease >= 1) {
                b.drawn[i].set(off);
            } else {
                off.set(b.drawn[i].lerp(off, ease));
            }
            // Offsets are directions, so only the rotation and scale of toModel apply, not its
            // translation.
            toModel.transformDirection(off);
            Vec3 a = animated[i];
            corrected[i] = new Vec3(a.x + off.x, a.y + off.y, a.z + off.z);
        }
        Vec3 last = animated[bones.length - 1];
        Vec3 tipAnimated;
        double tipModel;
        // The tip is the lone tip or the last segment extended by the tip length. params.tip() is
        // already scaled, so dividing by scale gives model units. For example, tip 0.3 at scale 2
        // gives 0.15; with no tip param it equals the last segment's length.
        if (loneTip != null) {
            tipAnimated = loneTip;
            tipModel = loneTip.distanceTo(last);
        } else {
            Vec3 dir = last.subtract(animated[bones.length - 2]);
            double len = dir.length();
            tipModel = (params.tip() > 0 ? params.tip() : len * scale) / Math.max(scale, 1e-6);
            tipAnimated = len < 1e-9
                ? last
                : last.add(dir.scale(tipModel / len));
        }
        // The tip slot uses the same blend and sleep easing as the bones.
        chain.offset(bones.length, blend, off);
        if (ease >= 1) {
            b.drawn[bones.length].set(off);
        } else {
            off.set(b.drawn[bones.length].lerp(off, ease));
        }
        toModel.transformDirection(off);
        corrected[bones.length] =
            new Vec3(tipAnimated.x + off.x, tipAnimated.y + off.y, tipAnimated.z + off.z);
        Vec3[] posed = b.posed;
        System.arraycopy(animated, 0, posed, 0, bones.length);
        posed[bones.length] = tipAnimated;
        // The animated pose plus tip is handed over together with the corrected positions.
        chain.holdDrawn(posed.clone(), corrected, params);
        Vec3[] current = b.current;
        boolean headLocked = headLed && chain.anchored();
        // When the head is locked, the aim loop stops one bone short and the head's orientation is
        // set after it.
        int lastAimed = headLocked ? bones.length - 2 : bones.length - 1;
        Quaternionf headDrawn = headLocked
            ? AxialHead.pose(host, axial, partialTick, b, headTarget, toWorld, blend)
            : null;
        long aimClock = host.clockStart();
        // A mirroring toWorld, with a negative determinant, flips the sign of the twist. Without a
        // twist limit the sign is 0, so no twist is applied.
        float twistSign = params.twistLimit() == null ? 0 : Math.signum(toWorld.get3x3(new Matrix3f()).determinant());
        for (int i = 0; i <= lastAimed; i++) {
            // Aiming bone i−1 moved bones i and i+1, so their positions and parent matrices are
            // refreshed before bone i is aimed.
            AxialGeometry.fkFrom(
                b.ancestors, b.anc, bones, Math.max(0, i - 1), Math.min(i + 1, bones.length - 1), current, parents
            );
            Vec3 childNow;
            if (i + 1 < bones.length) {
                childNow = current[i + 1];
            } else if (loneTip != null) {
                childNow = loneTip(b, parents[0], bones[0]);
            } else {
                // Past the last bone, the child continues the previous segment by tipModel; a
                // zero-length segment falls back to +z.
                Vec3 lastNow = current[i].subtract(current[i - 1]);
                double lenNow = lastNow.length();
                childNow = lenNow < 1e-9
                    ? current[i].add(0, 0, tipModel)
                    : current[i].add(lastNow.scale(tipModel / lenNow));
            }
            double twist = chain.twist(i + 1, blend) * twistSign;
            // Rotates the bone so its child moves from childNow toward corrected[i + 1], with the
            // given twist about the segment.
            AxialGeometry.aim(bones[i], parents[i], current[i], childNow, corrected[i + 1], twist);
            AxialStage.capture(write, bones[i].getName());
        }
        if (headLocked) {
            AxialGeometry.fkFrom(
                b.ancestors, b.anc, bones, Math.max(0, bones.length - 2), bones.length - 1, current, parents
            );
            // The head's parents are refreshed first so the lock is relative to the bones just
            // aimed.
            BoneFk.lockWorldOrientation(headBone, parents[bones.length - 1], headDrawn);
            AxialStage.capture(write, headBone.getName());
        }
        host.clockEnd(AxialHost.Clock.AIM, aimClock);
    }

    /**
     * Returns the twist of each particle: the body's rotation (toWorld, then the root bone's
     * chain) since the last call, projected onto each target segment by swing-twist, 2·atan2(axial
     * part, w). For example, a 90° turn about a segment gives along = w ≈ 0.707 and π/2. The first
     * call only stores the orientation and returns zeros, and index 0 is always 0.
     */
    private static double[] turns(
        Skeleton skeleton,
        String rootBone,
        AxialBranch b,
        Matrix4f toWorld,
        Vec3[] targets,
        int total
    ) {
        Quaternionf now = BoneFk.orthonormalRotation(toWorld);
        Matrix4f root = rootMatrix(skeleton, rootBone);
        if (root != null) {
            now.mul(BoneFk.orthonormalRotation(root));
        }
        Quaternionf before = b.bodyBefore;
        b.bodyBefore = now;
        double[] out = new double[total];
        if (before == null) {
            return out;
        }
        Quaternionf d = new Quaternionf(now).mul(new Quaternionf(before).conjugate());
        // Forcing w ≥ 0 picks the shorter rotation, so each angle stays within −π..π.
        if (d.w < 0) {
            d.set(-d.x, -d.y, -d.z, -d.w);
        }
        // Project the body's rotation since the last step onto each segment axis.
        for (int j = 1; j < total; j++) {
            // Particles past the last target reuse the final target segment.
            int i = Math.min(j - 1, targets.length - 1);
            int k = Math.min(j, targets.length - 1);
            if (j >= targets.length && targets.length >= 2) {
                i = targets.length - 2;
                k = targets.length - 1;
            }
            Vec3 axis = targets[k].subtract(targets[i]);
            double len = axis.length();
            if (len < 1e-9) {
                continue;
            }
            double along = (d.x * axis.x + d.y * axis.y + d.z * axis.z) / len;
            out[j] = 2 * Math.atan2(along, d.w);
        }
        return out;
    }

    /**
     * Accumulates the local transforms of the bones from ancestorsTopDown, returning null when the
     * name is null or not in the skeleton.
     */
    private static Matrix4f rootMatrix(Skeleton skeleton, String root) {
        Bone bone = root == null ? null : skeleton.getBoneOrNull(root);
        if (bone == null) {
            return null;
        }
        Matrix4f accum = new Matrix4f();
        for (Bone a : BoneFk.ancestorsTopDown(bone, skeleton)) {
            BoneFk.mulLocal(accum, a);
        }
        return accum;
    }

    /**
     * Places tipRest in bone 0's frame: its parent matrix times its local transform.
     */
    private static Vec3 loneTip(AxialBranch b, Matrix4f parent, Bone bone) {
        Vector3f tip = BoneFk.mulLocal(parent, bone, new Matrix4f()).transformPosition(b.tipRest, new Vector3f());
        return new Vec3(tip.x(), tip.y(), tip.z());
    }
}
