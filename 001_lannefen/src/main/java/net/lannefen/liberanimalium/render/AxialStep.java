package net.lannefen.liberanimalium.render;

import java.util.List;
import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.anim.core.axial.AxialChain;
import net.lannefen.liberanimalium.anim.core.axial.stage.ChainForce;
import net.lannefen.liberanimalium.anim.core.axial.AxialSpec;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.LevelGroundOracle;
import net.lannefen.liberanimalium.anim.rig.Penetration;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.TargetLift;
import net.lannefen.liberanimalium.body.BodyPlan;
import net.lannefen.liberanimalium.body.PartSpec;
import net.lannefen.liberanimalium.body.state.TransportMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class AxialStep {
    private AxialStep() {}

    /**
     * Drive one axial chain for this frame: re-step the spring on its cadence, blend toward the
     * newest step, lay the chain's offsets over the animated pose, and aim every bone at the
     * corrected points.
     */
    static void solve(RigFrame frame, Entity self, FaunaBase body, BodyPlan plan,
            AxialBranch b, ChainForce force, int cadence, double scale, Matrix4f toModel) {
        boolean asleep = body != null && body.asleep();
        Skeleton skeleton = frame.skeleton;
        Bone[] bones = b.bones;
        Vec3[] animated = b.animated;
        Matrix4f[] parents = b.parents;
        // Fills animated and parents; everything below reads them.
        AxialGeometry.fk(skeleton, bones, animated, parents);
        Vec3 loneTip = b.tipRest == null ? null : loneTip(b, parents[0], bones[0]);
        Matrix4f toWorld = frame.modelToWorld;

        AxialChain chain = b.chain;
        if (b.scaledFor != scale) {
            b.scaled = b.params.scaled(scale);
            b.scaledFor = scale;
        }
        AxialChain.Params params = b.scaled;

        // Head-led chains: the final bone's animated world orientation is captured here and
        // reapplied after the chain is aimed, so the head turns with the last neck bone instead
        // of being aimed itself. The derivation lives in AxialHead.
        boolean headLed = params.headLed() && bones.length >= 2;
        Bone headBone = bones[bones.length - 1];
        // Captured now, before aiming changes the bone's parent matrix.
        Quaternionf headTarget = headLed
                ? new Quaternionf(BoneFk.orthonormalRotation(parents[bones.length - 1]))
                        .mul(BoneFk.localQuat(headBone))
                : null;
        // How many ticks since the last step still count as recent for ride and span planning.
        int stale = 2 * RigLod.Rung.QUARTER.chainCadence();
        // Compose the body's ground ride once per tick while the chain's last step is recent.
        if (body != null && b.rodeTick != self.tickCount
                && b.steppedTick != Integer.MIN_VALUE
                && self.tickCount - b.steppedTick <= stale) {
            b.rodeTick = self.tickCount;
            UnaryOperator<Vec3> ground = body.groundRide();
            if (ground != null) {
                UnaryOperator<Vec3> before = b.ride;
                // The new ground ride applies after the rides already gathered. Rides pile up
                // across ticks until the next step consumes them.
                b.ride = before == null ? ground : p -> ground.apply(before.apply(p));
            }
        }

        boolean due = RigLod.due(self.tickCount, cadence, self.getId());
        // Step at most once per tick, on the chain's cadence, and never while frozen.
        if (b.steppedTick != self.tickCount && due && force != ChainForce.FREEZE) {
            long stepClock = CLOCK_STEP.start();
            // Carry the previous step's state, including its stored world targets, along the
            // accumulated ground ride before the new step.
            if (b.ride != null) {
                UnaryOperator<Vec3> ride = b.ride;
                // The chain works in core space: convert each point to world, ride it, then
                // convert back.
                chain.ride(p -> AxialGeometry.core(ride.apply(AxialGeometry.mc(p))));
                if (b.worldAtStep != null) {
                    for (int i = 0; i < b.worldAtStep.length; i++) b.worldAtStep[i] = ride.apply(b.worldAtStep[i]);
                }
                // Cleared after use so the same ride is never applied twice.
                b.ride = null;
            }
            // The animated bone positions in world space — every bone's arrival target.
            Vec3[] world = new Vec3[bones.length];
            for (int i = 0; i < bones.length; i++) world[i] = AxialGeometry.toWorld(toWorld, frame.drawnPosition, animated[i]);

            // Tick delta since the last actual step: a culled/frozen chain resumes late, so it must
            // plan with the ticks it spans, not assume exactly one.
            int sinceStep = b.steppedTick == Integer.MIN_VALUE ? 1 : self.tickCount - b.steppedTick;
            // For example, with stale at 8, a chain resuming after 20 ticks plans 8 ticks of span,
            // and the flag marks that the gap ran past that window.
            chain.spans(Math.min(sinceStep, stale), sinceStep > stale);
            b.steppedTick = self.tickCount;
            // These two times drive the per-frame blend below.
            b.prevStepTime = b.stepTime;
            b.stepTime = self.tickCount + frame.partialTick;

            boolean slack = asleep || force == ChainForce.SLACK;
            double want = slack ? params.asleepFactor() : 1.0;
            // Ten percent per step toward the target. For example, from 1.0 toward 0.3 gives 0.93
            // after one step.
            b.muscle += (want - b.muscle) * 0.1;
            b.asleep += ((asleep ? 1.0 : 0.0) - b.asleep) * 0.1;

            // ROPE hangs slack, STIFF holds hard; everything else runs at its smoothed muscle factor.
            double muscle = switch (force) {
                case ROPE -> 0.0;
                // A very large factor stands for a near-rigid hold.
                case STIFF -> 1.0e6;
                default -> b.muscle;
            };

            double[] radii = new double[chain.total()];
            for (int i = 0; i < chain.total(); i++) {
                radii[i] = params.radiusAt(i);
                // Without authored radii, a bone's segment takes the width of its plan part.
                if (!b.radiusAuthored && i < bones.length && plan != null) {
                    for (PartSpec part : plan.parts()) {
                        if (part.bone().equals(b.names.get(i))) {
                            // Plan widths are full widths, so halve them and then scale.
                            radii[i] = part.width() * 0.5 * scale; // half-width, in scaled units
                            break;
                        }
                    }
                }
            }

            // Gather region: the bones' hull (plus the last solved chain) padded by the longest
            // segment, the widest radius and a margin.
            double window = 0.0;                    // longest drive segment
            for (int i = 1; i < bones.length; i++) window = Math.max(window, world[i].distanceTo(world[i - 1]));
            if (loneTip != null) window = Math.max(window, world[0].distanceTo(AxialGeometry.toWorld(toWorld, frame.drawnPosition, loneTip)));
            double widest = 0.0;
            for (double r : radii) widest = Math.max(widest, r);

            AABB span = new AABB(world[0], world[0]);
            for (Vec3 w : world) span = span.minmax(new AABB(w, w));
            if (chain.primed()) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 w = AxialGeometry.mc(chain.worldPoint(i));
                    span = span.minmax(new AABB(w, w));
                }
            }
            // Pad = longest segment + both sides of the widest radius + 1.75. For example, 0.5 and
            // 0.2 give 2.65.
            AABB pad = span.inflate(window + 2.0 * widest + 0.75 + 1.0);
            b.sampler.begin(self, new net.lannefen.liberanimalium.anim.core.math.Box(
                    pad.minX, pad.minY, pad.minZ, pad.maxX, pad.maxY, pad.maxZ));

            // A changed height or descend state invalidates the contextual box caches.
            if (self.getY() != b.contextY || self.isDescending() != b.contextDescending) {
                b.gathers.invalidateContextual();
                b.liftGathers.invalidateContextual();
                b.contextY = self.getY();
                b.contextDescending = self.isDescending();
            }

            // Head-led chains on a moving, non-flying body arc their targets up to clear
            // obstacles ahead along the direction of travel, rising and falling smoothly.
            b.liftPrev = b.lift;
            if (headLed && body != null) {
                AxialSpec.Lift lift = b.liftSpec;
                double needed = 0.0;
                double speed = Math.hypot(self.getX() - self.xo, self.getZ() - self.zo);
                // Ramps linearly to full at 0.1 blocks per tick of horizontal motion, so 0.05
                // gives 0.5.
                double moving = body.isFlying() ? 0.0 : Math.min(1.0, speed / 0.1);
                Vec3 axis = TargetLift.axis(world);
                if (moving > 0.0 && axis != null) {
                    double reach = 0.0;
                    for (int i = 1; i < bones.length; i++) {
                        reach += world[i].distanceTo(world[i - 1]);
                    }
                    Vec3 flatLead = new Vec3(self.getX() - self.xo, 0.0, self.getZ() - self.zo)
                            .scale(lift.leadTicks());
                    // Tilt the lead down by the terrain pitch so it follows the slope: horizontal
                    // lead length times tan(pitch).
                    Vec3 lead = flatLead.add(0.0,
                            -flatLead.horizontalDistance()
                                    * Math.tan(AttitudePass.terrainPitchRadians(body)),
                            0.0);
                    AABB region = new AABB(world[0], world[0])
                            .inflate(reach + radii[0] + lift.clear()).expandTowards(lead);
                    List<AABB> boxes = b.liftBoxes;
                    boxes.clear();
                    for (AABB box : b.liftGathers.boxes(0, region, b.source)) {
                        if (box.intersects(region)) boxes.add(box);
                    }
                    needed = moving * lift.share() * TargetLift.lift(world, radii, boxes, lead,
                            Math.toRadians(lift.maxDeg()), lift.clear(), lift.ease());
                }
                // Asymmetric smoothing: rise and fall use separate rates from the lift spec.
                b.lift += (needed - b.lift) * (needed > b.lift ? lift.rise() : lift.fall());
                if (b.lift > 1.0e-6 && axis != null) {
                    world = TargetLift.arced(world, axis, b.lift, lift.ease());
                }
            }

            // Ground support height under each chain point; trunks get none.
            double[] support = new double[chain.total()];
            for (int i = 0; i < chain.total(); i++) {
                // Before the chain is primed, its points fall back to the bone targets. Points
                // past the last bone reuse the last bone.
                Vec3 node = chain.primed() ? AxialGeometry.mc(chain.worldPoint(i)) : world[Math.min(i, bones.length - 1)];
                support[i] = b.trunk ? Double.NaN : LevelGroundOracle.INSTANCE.chainSupport(self, node.x, node.z, node.y, 1.0);
            }

            // The targets as they were at the last step: head-led chains keep the stored world
            // positions, others re-project the stored animated positions through the current frame.
            Vec3[] carried = null;
            if (headLed) {
                // Stored arrays from a different bone count are ignored, and the step runs with no
                // carried targets.
                if (b.worldAtStep != null && b.worldAtStep.length == bones.length) carried = b.worldAtStep;
            } else if (b.animatedAtStep != null && b.animatedAtStep.length == bones.length) {
                carried = new Vec3[bones.length];
                for (int i = 0; i < bones.length; i++) {
                    carried[i] = AxialGeometry.toWorld(toWorld, frame.drawnPosition, b.animatedAtStep[i]);
                }
            }
            // Cloned because worldAtStep entries are later moved in place by the ride. This stores
            // the arced targets when a lift is active.
            b.animatedAtStep = animated.clone();
            b.worldAtStep = world.clone();
            // A grounded body imparts no flow from its own motion.
            boolean grounded = body == null
                    ? self.onGround()
                    : body.getTransportMode() == TransportMode.GROUNDED
                            || body.isClimbing();
            double bodySpeed = grounded
                    ? 0.0
                    : Math.sqrt((self.getX() - self.xo) * (self.getX() - self.xo)
                            + (self.getY() - self.yo) * (self.getY() - self.yo)
                            + (self.getZ() - self.zo) * (self.getZ() - self.zo));
            // A configured flow speed wins. Without a body the top speed is infinite, so flow is
            // zero. Otherwise the flying speed is floored at 0.15000000596046448.
            double fullSpeed = params.flowSpeed() > 0.0 ? params.flowSpeed()
                    // Without a body and no configured speed, the flow is zero.
                    : body == null ? Double.POSITIVE_INFINITY
                        : Math.max(0.15000000596046448, body.getAttributeValue(Attributes.FLYING_SPEED));
            // Non-head-led chains also collide with the body's own slightly shrunk box.
            AABB bodyBox = !headLed && body != null ? self.getBoundingBox().deflate(0.1) : null;
            // Points whose targets already overlap the body box are marked as the body's own.
            boolean[] bodyOwn = new boolean[chain.total()];
            if (bodyBox != null) {
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 node = world[Math.min(i, bones.length - 1)];
                    bodyOwn[i] = Penetration.sideways(node, radii[i], bodyBox).lengthSqr() > 0.0;
                }
            }
            AxialChain.World blocks = b.trunk ? AxialChain.World.NONE
                    : AxialWorld.of(b, bodyBox, bodyOwn, radii);

            // Flow is the body's speed relative to its top speed in water or air.
            boolean aquatic = body != null && body.isAquatic();
            // Not clamped. For example, 0.3 blocks per tick against a top speed of 0.15 gives a
            // flow of 2.0.
            double flow = bodySpeed / (aquatic ? AxialWorld.waterTopSpeed(body) : fullSpeed);

            // A lone-bone chain solves between its root and its rest tip.
            Vec3[] targets = world, carriedTargets = carried;
            if (loneTip != null) {
                targets = new Vec3[]{world[0], AxialGeometry.toWorld(toWorld, frame.drawnPosition, loneTip)};
                // A carried tip needs both the carried targets and a stored tip from the previous
                // step.
                carriedTargets = carried != null && b.tipAtStep != null
                        ? new Vec3[]{carried[0], AxialGeometry.toWorld(toWorld, frame.drawnPosition, b.tipAtStep)}
                        : null;
                b.tipAtStep = loneTip;
            }
            // Only chains with a twist limit sample body rotation, so only they update bodyBefore.
            double[] turn = params.twistLimit() != null ? turns(frame, b, toWorld, targets, chain.total()) : null;

            chain.step(AxialGeometry.core(targets), carriedTargets == null ? null : AxialGeometry.core(carriedTargets),
                    support, blocks, params, muscle, flow, radii,
                    aquatic ? b.water : null,
                    aquatic ? (p, r) -> AxialWorld.submerged(self.level(), AxialGeometry.mc(p), r) : null,
                    turn,
                    b.air != null && !grounded && !aquatic ? b.air : null);

            // headTarget was taken from the animated pose before any aiming.
            if (headLed) AxialHead.step(frame, body, b, headTarget, toWorld, chain.anchored());

            // Debug sampling of penetration depth and target drift, only while the entity is watched.
            if (ChainWatch.watching(self.getId())) {
                double[] inside = new double[chain.total()];
                for (int i = 0; i < chain.total(); i++) {
                    Vec3 p = AxialGeometry.mc(chain.worldPoint(i));
                    double r = chain.radius(i);
                    inside[i] = Penetration.sphereDepth(p, r, AxialWorld.boxes(b.source, b.gathers, i,
                            Penetration.sphereQuery(p, r)));
                }
                double clipMax = 0.0;
                if (carried != null) {
                    for (int i = 0; i < bones.length; i++) clipMax = Math.max(clipMax, carried[i].distanceTo(world[i]));
                }
                ChainWatch.sample(self.tickCount, b.key, chain, params, inside, clipMax, 0.0,
                        RigLod.of(self).name());
            }
            CLOCK_STEP.end(stepClock);
        }

        // Blend factor toward the newest step at this frame's time.
        float blend = 1.0F;
        // Runs from 0 at the step time to 1 one step interval later, clamped. For example,
        // previous step 10.0, step 12.0, now 13.0 gives (13 - 12) / (12 - 10) = 0.5. With no
        // earlier step, prevStepTime is NaN and the blend stays 1.
        if (!Double.isNaN(b.prevStepTime) && b.stepTime > b.prevStepTime) {
            double now = self.tickCount + frame.partialTick;
            blend = (float) Math.max(0.0, Math.min(1.0, (now - b.stepTime) / (b.stepTime - b.prevStepTime)));
        }
        // Keep arcing while either lift is non-zero, so a falling lift finishes easing out.
        if (headLed && (b.lift > 1.0e-6 || b.liftPrev > 1.0e-6)) {
            AxialGeometry.arcPose(animated, Mth.lerp(blend, b.liftPrev, b.lift), b.liftSpec.ease(), toWorld, toModel, frame.drawnPosition);
        }

        // Lay the chain's offsets over the animated positions, easing them in while waking.
        Vec3[] corrected = b.corrected;
        Vector3f off = new Vector3f();
        double drawnNow = self.tickCount + frame.partialTick;
        // The easing time scales with the smoothed sleep state, up to eight ticks.
        double easeTicks = 8.0
                * (b.asleep < 0.001 ? 0.0 : b.asleep);
        // Exponential approach to the new offsets. For example, asleep 0.5 gives 4 ease ticks, and
        // one tick later ease = 1 - e^-0.25 ≈ 0.22. With zero ease ticks, a first frame or no
        // drawn pose, offsets apply at once.
        float ease = easeTicks <= 0.0 || Double.isNaN(b.drawnTime) || b.drawn == null
                ? 1.0F
                : (float) (1.0 - Math.exp(-Math.max(0.0, drawnNow - b.drawnTime) / easeTicks));
        if (b.drawn == null) {
            // One more entry than bones: the last slot holds the tip offset.
            b.drawn = new Vector3f[bones.length + 1];
            for (int i = 0; i < b.drawn.length; i++) b.drawn[i] = new Vector3f();
        }
        b.drawnTime = drawnNow;
        for (int i = 0; i < bones.length; i++) {
            chain.offset(i, blend, off);
            if (ease >= 1.0F) b.drawn[i].set(off);
            else off.set(b.drawn[i].lerp(off, ease));
            // Chain offsets are directions, so only the rotation part of toModel applies before
            // adding them to model-space positions.
            toModel.transformDirection(off);
            Vec3 a = animated[i];
            corrected[i] = new Vec3(a.x + off.x, a.y + off.y, a.z + off.z);
        }
        // The tip point past the last bone: the lone tip, or the last segment extended by the tip length.
        Vec3 last = animated[bones.length - 1];
        Vec3 tipAnimated;
        double tipModel;
        if (loneTip != null) {
            tipAnimated = loneTip;
            tipModel = loneTip.distanceTo(last);
        } else {
            // Without a lone tip, this reads the second-to-last bone, so such chains need at least
            // two bones.
            Vec3 dir = last.subtract(animated[bones.length - 2]);
            double len = dir.length();
            // `tip` is in scaled units; dividing by the scale gives model units.
            tipModel = (params.tip() > 0.0 ? params.tip() : len * scale) / Math.max(scale, 1.0e-6);
            // A zero-length last segment puts the tip on the last bone.
            tipAnimated = len < 1.0e-9 ? last : last.add(dir.scale(tipModel / len));
        }
        chain.offset(bones.length, blend, off);
        if (ease >= 1.0F) b.drawn[bones.length].set(off);
        else off.set(b.drawn[bones.length].lerp(off, ease));
        toModel.transformDirection(off);
        corrected[bones.length] = new Vec3(tipAnimated.x + off.x, tipAnimated.y + off.y, tipAnimated.z + off.z);

        // Hand the solver the animated and drawn poses, then store the drawn pose on the branch.
        Vec3[] posed = b.posed;
        System.arraycopy(animated, 0, posed, 0, bones.length);
        posed[bones.length] = tipAnimated;
        chain.holdDrawn(AxialGeometry.core(posed), b.drawnCore(corrected), params);
        b.fromCore(corrected);

        // A locked head is not aimed; its world orientation is set from the head pose afterwards.
        Vec3[] current = b.current;
        boolean headLocked = headLed && chain.anchored();
        // A locked head is left out of the aim loop and set after it.
        int lastAimed = headLocked ? bones.length - 2 : bones.length - 1;
        Quaternionf headDrawn = headLocked ? AxialHead.pose(frame, body, b, headTarget, toWorld, blend)
                : null;
        // Twist flips sign under a mirrored model-to-world transform.
        long aimClock = CLOCK_AIM.start();
        // Zero when there is no twist limit, so every twist below is zeroed.
        float twistSign = params.twistLimit() == null ? 0.0F : Math.signum(toWorld.get3x3(new Matrix3f()).determinant());
        for (int i = 0; i <= lastAimed; i++) {
            // Aiming bone i-1 moved bone i and its child, so positions from i-1 to i+1 are rebuilt
            // first.
            AxialGeometry.fkFrom(b.ancestors, b.anc, bones, Math.max(0, i - 1),
                    Math.min(i + 1, bones.length - 1), current, parents);
            Vec3 childNow;
            if (i + 1 < bones.length) {
                childNow = current[i + 1];
            } else if (loneTip != null) {
                childNow = loneTip(b, parents[0], bones[0]);
            } else {
                // The last bone has no child: extend its own direction by the tip length.
                Vec3 d = current[i].subtract(current[i - 1]);
                double len = d.length();
                childNow = len < 1.0e-9
                        ? current[i].add(0.0, 0.0, tipModel)
                        : current[i].add(d.scale(tipModel / len));
            }
            // Twist is stored per point; segment i ends at point i+1.
            double twist = chain.twist(i + 1, blend) * twistSign;
            AxialGeometry.aim(bones[i], parents[i], current[i], childNow, corrected[i + 1], twist);
            AxialPass.capture(frame, bones[i].getName());
        }
        if (headLocked) {
            // Refresh the head's parent matrix, then lock its world orientation.
            AxialGeometry.fkFrom(b.ancestors, b.anc, bones, Math.max(0, bones.length - 2), bones.length - 1, current, parents);
            BoneFk.lockWorldOrientation(headBone, parents[bones.length - 1], headDrawn);
            AxialPass.capture(frame, headBone.getName());
        }
        CLOCK_AIM.end(aimClock);
    }

    /**
     * Per-point twist from the body's rotation since the last step, measured about each segment's
     * axis. The first step after a reset yields zero twist.
     */
    private static double[] turns(RigFrame frame, AxialBranch b, Matrix4f toWorld, Vec3[] targets, int total) {
        Quaternionf now = BoneFk.orthonormalRotation(toWorld);
        // Include the root bone's transform in the body rotation.
        Matrix4f root = rootMatrix(frame);
        if (root != null) now.mul(BoneFk.orthonormalRotation(root));

        Quaternionf before = b.bodyBefore;
        // Stored even on the first call, which only returns zeros.
        b.bodyBefore = now;
        double[] out = new double[total];
        if (before == null) return out;
        Quaternionf d = new Quaternionf(now).mul(new Quaternionf(before).conjugate());
        // Flip to the w >= 0 hemisphere so the twist angle takes the short way round, within (-π,
        // π].
        if (d.w < 0.0F) d.set(-d.x, -d.y, -d.z, -d.w);
        for (int j = 1; j < total; j++) {
            Vec3 from = targets[Math.min(j - 1, targets.length - 1)];
            Vec3 to = targets[Math.min(j, targets.length - 1)];
            // Points past the last target measure about the last segment.
            if (j >= targets.length && targets.length >= 2) {
                from = targets[targets.length - 2];
                to = targets[targets.length - 1];
            }
            Vec3 axis = to.subtract(from);
            double len = axis.length();
            // No segment axis means no measurable twist.
            if (len < 1.0e-9) continue;
            // Twist angle of the rotation delta about the parent->child axis.
            double along = (d.x * axis.x + d.y * axis.y + d.z * axis.z) / len;
            // Twist half of a swing-twist split of the delta. For a 90° turn about the axis, w =
            // along = 0.707, and 2 * atan2 gives π/2.
            out[j] = 2.0 * Math.atan2(along, d.w);
        }
        return out;
    }

    /** The root bone's transform accumulated through its ancestors, or null when the rig has none. */
    private static Matrix4f rootMatrix(RigFrame frame) {
        String root = FaunaProceduralAnimator.first(frame, "root");
        Bone bone = root == null ? null : frame.skeleton.getBoneOrNull(root);
        if (bone == null) {
            return null;
        }
        Matrix4f accum = new Matrix4f();
        // Multiplied from the top ancestor down to the root bone.
        for (Bone ancestor : BoneFk.ancestorsTopDown(bone, frame.skeleton)) {
            BoneFk.mulLocal(accum, ancestor);
        }
        return accum;
    }

    /** The branch's rest tip, transformed by the bone's parent and local matrices. */
    private static Vec3 loneTip(AxialBranch b, Matrix4f parent, Bone bone) {
        // Parent times local, applied to the rest tip.
        Vector3f tip = BoneFk.mulLocal(parent, bone, new Matrix4f())
                .transformPosition(b.tipRest, new Vector3f());
        return new Vec3(tip.x(), tip.y(), tip.z());
    }

    private static final PerfClock.Section CLOCK_STEP =
            PerfClock.client("rig.axial.step");
    private static final PerfClock.Section CLOCK_AIM =
            PerfClock.client("rig.axial.aim");
}
