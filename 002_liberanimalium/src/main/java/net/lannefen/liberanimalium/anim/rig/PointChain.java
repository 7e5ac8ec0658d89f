package net.lannefen.liberanimalium.anim.rig;

import java.util.function.UnaryOperator;

import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class PointChain {

    /**
     * The tuning of one chain. {@code stiffness} takes one value
     * (applied everywhere), a base-to-tip pair, or one value per bone;
     * the radii run from the root to the tip. {@code bendRows} and
     * {@code cone} are optional per-link overrides of the bend limit
     * and of the cone a link may swing through.
     */
    public record Params(double damping, double[] stiffness, double bendBase, double bendTip, double radiusBase,
                         double radiusTip, double asleepFactor, double friction, double flowStiffness,
                         double flowSpeed, double tip, boolean headLed, double[] bendRows, double[] cone) {
        /** The common constructor: no bend rows and no authored cone. */
        public Params(double damping, double[] stiffness, double bendBase, double bendTip, double radiusBase,
                      double radiusTip, double asleepFactor, double friction, double flowStiffness,
                      double flowSpeed, double tip, boolean headLed) {
            this(damping, stiffness, bendBase, bendTip, radiusBase, radiusTip, asleepFactor, friction,
                    flowStiffness, flowSpeed, tip, headLed, null, null);
        }

        /** list[i], a single value everywhere, or the lerp from base to tip for a pair. */
        static double sample(double[] list, int i, int bones) {
            if (list.length == 1) {
                return list[0];
            }
            if (list.length == 2) {
                // A pair lerps from base to tip. With 5 bones, bone 2 takes the midpoint.
                double t = bones <= 1 ? 0.0 : (double) i / (bones - 1);
                return lerp(list[0], list[1], t);
            }
            // Longer lists are indexed per bone; bones past the end reuse the last entry.
            return list[Math.min(i, list.length - 1)];
        }

        public double stiffnessAt(int i, int bones) {
            // No stiffness means no pull toward the target.
            if (stiffness == null || stiffness.length == 0) {
                return 0.0;
            }
            if (stiffness.length == 2) {
                double t = bones <= 1 ? 0.0 : (double) i / (bones - 1);
                return lerp(stiffness[0], stiffness[1], t);
            }
            return stiffness[Math.min(i, stiffness.length - 1)];
        }

        public double bendAt(int i, int bones) {
            if (bendRows != null && bendRows.length > 0) {
                return sample(bendRows, i, bones);
            }
            double t = bones <= 1 ? 0.0 : (double) i / (bones - 1);
            return lerp(bendBase, bendTip, t);
        }

        /**
         * The largest cone any link may reach. Without {@code cone}:
         * twice the larger bend limit.
         */
        public double bendMax() {
            if (cone == null || cone.length == 0) {
                return 2.0 * Math.max(bendBase, bendTip);
            }
            double widest = 0.0;
            // With a per-bone list, entry 0 is left out of the maximum.
            for (int i = cone.length >= 3 ? 1 : 0; i < cone.length; i++) {
                widest = Math.max(widest, cone[i]);
            }
            return widest;
        }

        /**
         * The cone at link i, never narrower than the bend limit.
         * {@code cone} is shaped like {@code stiffness}; absent, twice
         * the bend holds.
         */
        public double coneAt(int i, int bones) {
            double bend = bendAt(i, bones);
            double c = cone == null || cone.length == 0 ? 2.0 * bend : sample(cone, i, bones);
            return Math.max(bend, c);
        }

        public double radiusAt(int i, int bones) {
            double t = bones <= 1 ? 0.0 : (double) i / (bones - 1);
            return lerp(radiusBase, radiusTip, t);
        }

        /**
         * The same tuning at size {@code s}: the radii and a positive
         * tip length are scaled, nothing else. {@code s == 1} returns
         * this instance.
         */
        public Params scaled(double s) {
            if (s == 1.0) {
                return this;
            }
            // The arrays are passed on, not copied, so both instances share them.
            return new Params(damping, stiffness, bendBase, bendTip, radiusBase * s, radiusTip * s, asleepFactor,
                    friction, flowStiffness, flowSpeed, tip > 0.0 ? tip * s : tip, headLed, bendRows, cone);
        }
    }

    /**
     * How a chain behaves in water: {@code buoyancy} offsets gravity on
     * the submerged part, {@code dragAlong} and {@code dragAcross} damp
     * the velocity along a link and across it, and {@code follow} scales
     * how much of the carried motion a submerged link keeps.
     */
    public record Water(double buoyancy, double dragAlong, double dragAcross, double[] follow) {
        /**
         * Buoyancy 1.05 makes a fully submerged link's weight 0.08 × (1 − 1.05) = −0.004, a slight
         * lift.
         */
        public static final Water DEFAULT = new Water(1.05, 0.1, 0.45);

        /** One follow for the whole chain. */
        public Water(double buoyancy, double dragAlong, double dragAcross) {
            this(buoyancy, dragAlong, dragAcross, new double[]{1.0});
        }

        /** The follow at link i: shaped like the stiffness list, 1 when absent. */
        public double followAt(int i, int bones) {
            return follow == null || follow.length == 0 ? 1.0 : Params.sample(follow, i, bones);
        }
    }

    @FunctionalInterface
    public interface Fluid {
        /** How much of a sphere of {@code radius} around the world position is submerged. */
        double submerged(Vec3 worldPos, double radius);
    }

    /**
     * Drag, along the bone and across it separately, scaled by how far
     * the link is submerged.
     */
    static Vec3 waterDrag(Vec3 velocity, Vec3 segment, Water water, double s) {
        Vec3 axis = unit(segment);
        if (axis == null || s <= 0.0) {
            return velocity;
        }
        Vec3 along = axis.scale(velocity.dot(axis));
        Vec3 across = velocity.subtract(along);
        // Fully submerged with the defaults, 90% of the along velocity and 55% of the across
        // velocity remain.
        return along.scale(1.0 - water.dragAlong() * s).add(across.scale(1.0 - water.dragAcross() * s));
    }

    @FunctionalInterface
    public interface PushOut {
        /** The exit vector from {@code p} for a sphere of {@code radius}, or ZERO if clear. */
        Vec3 apply(Vec3 p, double radius);

        /**
         * Tells the push how far the next link may reach from
         * {@code centre}. The default ignores it.
         */
        default void reach(Vec3 centre, double radius, int segment) {
        }

        /**
         * Whether the segment between two points passes through solid.
         * The default never does.
         */
        default boolean crosses(Vec3 a, Vec3 b, int segment) {
            return false;
        }

        /** Whether a sphere of {@code radius} at {@code centre} is clear of geometry. */
        default boolean clear(Vec3 centre, double radius, int segment) {
            return depth(centre, radius, segment) <= 0.0;
        }

        /** How far into geometry a sphere at {@code p} sits; negative is clearance. */
        default double depth(Vec3 p, double radius, int segment) {
            Vec3 v = apply(p, radius);
            // A zero exit vector reports the full radius as clearance.
            return v.lengthSqr() > 0.0 ? v.length() : -radius;
        }

        PushOut NONE = (p, r) -> Vec3.ZERO;
    }

    private static final double REST_SPEED = 0.01;

    private final int bones;
    private final int total;

    private final Vec3[] q;           // the solved tip of node i, frame-relative
    private final Vec3[] qPrev;       // last step's tip — Verlet's only velocity
    private final Vec3[] offset;      // displacement from the authored line
    private final Vec3[] prevOffset;  // last tick's — render lerps it like any part

    private final Vec3[] targetDir;   // this step's target direction into node i
    private final Vec3[] lastDir;     // last realised direction into node i
    /** This step's authored and cone directions into node i. */
    private final Vec3[] clipDir;
    private final Vec3[] coneDir;
    private final double[] support;   // world-y of the surface under node i this tick, NaN = none
    private final boolean[] contact;  // node i's last settle touched geometry
    private final Vec3[] pushed;      // node i's last settle displacement, for friction
    private final double[] slide;     // node i's horizontal slip after friction
    private final double[] radius;    // node i's collision radius this tick

    private final Vec3[] worldFinal;  // node i's last world tip — motion is measured against it
    private final double[] motion;    // node i's world-space displacement last step
    private final int[] restTicks;    // consecutive ticks node i sat in contact, still
    private final boolean[] asleep;   // node i was held by the sleep gate this step

    /** Last step's support under node i, NaN = none. */
    private final double[] prevSupport;
    /** Fallback support estimate for node i, NaN = unknown. */
    private final double[] knownSupport;

    private Vec3 rootPrev;            // last root, the re-seed detector's baseline
    private double flowShare;         // smoothed airspeed share, so approach and release both ease
    private double flowStiffness;     // the effective flow stiffness this tick
    private boolean headHeld;         // the head link of a head-led chain was held fully stiff this step
    private boolean primed;
    private int reprimes;
    private double lastReprime;       // the seed distance that tripped the last reprime, -1 for unprimed

    public PointChain(int bones) {
        this.bones = bones;
        total = bones + 1;
        q = new Vec3[total];
        qPrev = new Vec3[total];
        offset = new Vec3[total];
        prevOffset = new Vec3[total];
        targetDir = new Vec3[total];
        lastDir = new Vec3[total];
        clipDir = new Vec3[total];
        coneDir = new Vec3[total];
        support = new double[total];
        contact = new boolean[total];
        pushed = new Vec3[total];
        slide = new double[total];
        radius = new double[total];
        worldFinal = new Vec3[total];
        motion = new double[total];
        restTicks = new int[total];
        asleep = new boolean[total];
        prevSupport = new double[total];
        knownSupport = new double[total];
        branch = new int[total];
        for (int i = 0; i < total; i++) {
            q[i] = Vec3.ZERO;
            qPrev[i] = Vec3.ZERO;
            offset[i] = Vec3.ZERO;
            prevOffset[i] = Vec3.ZERO;
            support[i] = Double.NaN;
            prevSupport[i] = Double.NaN;
            knownSupport[i] = Double.NaN;
            pushed[i] = Vec3.ZERO;
        }
    }

    /**
     * Carries every stored point by the ground transform, turning
     * frame-relative vectors about the transformed root.
     */
    public void ride(UnaryOperator<Vec3> ground) {
        if (rootPrev == null) {
            return;
        }
        // The new root must be computed before rootPrev changes, because turned() maps from the
        // old root.
        Vec3 r1 = ground.apply(rootPrev);
        for (int i = 0; i < total; i++) {
            if (worldFinal[i] != null) {
                Vec3 w = ground.apply(worldFinal[i]);
                double dy = w.y - worldFinal[i].y;
                // The supports move with the node's vertical carry. A NaN support stays NaN.
                support[i] += dy;
                knownSupport[i] += dy;
                worldFinal[i] = w;
            }
            // A frame-relative vector turns by the same ground transform.
            q[i] = turned(ground, r1, q[i]);
            qPrev[i] = turned(ground, r1, qPrev[i]);
            offset[i] = turned(ground, r1, offset[i]);
            prevOffset[i] = turned(ground, r1, prevOffset[i]);
            if (lastDir[i] != null) {
                lastDir[i] = turned(ground, r1, lastDir[i]);
            }
        }
        rootPrev = r1;
    }

    private Vec3 turned(UnaryOperator<Vec3> ground, Vec3 r1, Vec3 v) {
        return ground.apply(rootPrev.add(v)).subtract(r1);
    }

    /** Diagnostics. */
    public int reprimes() {
        return reprimes;
    }

    public double lastReprime() {
        return lastReprime;
    }

    public boolean primed() {
        return primed;
    }

    public int count() {
        return bones;
    }

    public int total() {
        return total;
    }

    /** Places every node on its target and clears all motion and contact state. */
    public void reset(Vec3[] worldTargets, Params p) {
        Vec3[] t = frameTargets(worldTargets, p);
        for (int i = 0; i < total; i++) {
            q[i] = t[i];
            qPrev[i] = t[i];
            offset[i] = Vec3.ZERO;
            prevOffset[i] = Vec3.ZERO;
            targetDir[i] = i == 0 ? null : unit(t[i].subtract(t[i - 1]));
            lastDir[i] = targetDir[i];
            clipDir[i] = targetDir[i];
            coneDir[i] = targetDir[i];
            support[i] = Double.NaN;
            contact[i] = false;
            pushed[i] = Vec3.ZERO;
            slide[i] = 0.0;
            worldFinal[i] = null;
            motion[i] = 0.0;
            restTicks[i] = 0;
            asleep[i] = false;
            prevSupport[i] = Double.NaN;
            knownSupport[i] = Double.NaN;
        }
        // worldFinal is cleared, so neither the sleep gate nor the carried direction acts on the
        // next step.
        rootPrev = worldTargets[0];
        flowShare = 0.0;
        flowStiffness = 0.0;
        headHeld = false;
        primed = true;
    }

    /** The ticks the next step covers (≥1); root travel above {@code ticks×6} re-seeds. */
    private int spanTicks = 1;

    /** Whether any tick before the next step was skipped; forces a re-seed. */
    private boolean missed;

    /** Set by {@link #settle}: whether the settled direction was decided by geometry. */
    private boolean settleTouched;

    public void spans(int ticks, boolean missedSteps) {
        spanTicks = Math.max(1, ticks);
        missed = missedSteps;
    }

    public void step(Vec3[] worldTargets, double[] worldSupport, PushOut pushOut, Params p, double muscle) {
        step(worldTargets, null, worldSupport, pushOut, p, muscle, 0.0, null);
    }

    /** As above, with carried targets, an airspeed share and per-node radius overrides. */
    public void step(
        Vec3[] worldTargets,
        Vec3[] worldTargetsDisplacement,
        double[] worldSupport,
        PushOut pushOut,
        Params p,
        double muscle,
        double airspeedShare,
        double[] nodeRadius
    ) {
        step(worldTargets, worldTargetsDisplacement, worldSupport, pushOut, p, muscle, airspeedShare, nodeRadius, null, null);
    }

    /**
     * {@code muscle} scales the tuned stiffness; {@code airspeedShare}
     * is the host's share of the chain's motion, smoothed and turned
     * into extra flow stiffness. With {@code water} and {@code fluid}
     * the submerged links get buoyancy and drag instead.
     */
    public void step(
        Vec3[] worldTargets,
        Vec3[] worldTargetsDisplacement,
        double[] worldSupport,
        PushOut pushOut,
        Params p,
        double muscle,
        double airspeedShare,
        double[] nodeRadius,
        Water water,
        Fluid fluid
    ) {
        Vec3 root = worldTargets[0];
        // The missed flag is consumed by this step only.
        boolean tagMiss = missed;
        missed = false;
        // Skipped ticks or a large root jump are not motion: re-seed the whole chain.
        if (!primed || rootPrev == null || tagMiss || root.distanceTo(rootPrev) > 6.0 * spanTicks) {
            lastReprime = primed && rootPrev != null ? root.distanceTo(rootPrev) : -1.0;
            reprimes++;
            reset(worldTargets, p);
            // After a re-seed the nodes already sit on the targets, so no carried motion is
            // applied.
            worldTargetsDisplacement = null;
        }
        // reset sets rootPrev to root, so dRoot is zero on a re-seed step.
        Vec3 dRoot = root.subtract(rootPrev);
        final Vec3 lastRoot = rootPrev;
        rootPrev = root;

        for (int i = 0; i < total; i++) {
            // A NaN or missing override falls back to the tuned radius; the tip node uses
            // radiusTip.
            radius[i] = nodeRadius != null && i < nodeRadius.length && !Double.isNaN(nodeRadius[i])
                ? nodeRadius[i]
                : i >= bones ? p.radiusTip() : p.radiusAt(i, bones);
            // The last tick's support is kept so the sleep gate can tell whether the ground moved.
            prevSupport[i] = support[i];
            support[i] = worldSupport[i];
            if (!Double.isNaN(support[i])) {
                knownSupport[i] = support[i];
            }
        }
        if (water != null) {
            // In water the host's airspeed does not stiffen the chain.
            airspeedShare = 0.0;
        }
        // Eases 30% of the way per step. From 0 toward 1, the share reads 0.3, then 0.51, then
        // 0.657.
        flowShare += (airspeedShare - flowShare) * 0.3;
        double share = Math.min(1.0, Math.max(0.0, flowShare));
        double flow = p.flowStiffness() * share;
        flowStiffness = flow;
        // Gravity fades as the flow share rises.
        double gravity = 0.08 * (1.0 - share);
        Vec3[] t = frameTargets(worldTargets, p);
        // Without carried targets the carried row aliases the targets and no motion is carried.
        Vec3[] carried = worldTargetsDisplacement == null ? t : frameTargets(worldTargetsDisplacement, p);
        double keep = 1.0 - p.damping();
        final int head = bones - 1;
        boolean headLed = p.headLed() && bones >= 2;
        // Head-led chains bias the cone search toward upward escapes.
        upBias = headLed ? 0.5 : 0.0;
        headHeld = false;

        // The root node sits at the frame origin.
        q[0] = Vec3.ZERO;
        qPrev[0] = Vec3.ZERO;
        contact[0] = false;
        asleep[0] = false;
        double turnMax = Math.toRadians(40.0);
        // Accumulated turn of the solved chain away from its authored line.
        Quaterniond swing = new Quaterniond();
        Vec3 parentCur = Vec3.ZERO;

        for (int j = 1; j < total; j++) {
            boolean priorContact = contact[j];
            contact[j] = false;
            asleep[j] = false;
            // The tip node reuses the last bone's tuning.
            int bone = Math.min(j, bones - 1);
            // Flow adds to the muscle-scaled stiffness, and the sum is capped at 1.
            double k = Math.min(1.0, p.stiffnessAt(bone, bones) * muscle + flow);
            double cap = Math.toRadians(Math.max(0.0, p.bendAt(bone, bones)));
            double capCone = Math.toRadians(p.coneAt(bone, bones));
            double segLen = t[j].distanceTo(t[j - 1]);
            Vec3 authored = unit(t[j].subtract(t[j - 1]));
            Vec3 parent = q[j - 1];
            if (headLed && j == head && k >= 1.0) {
                headHeld = true;
            }
            // Samples the water at the node's world position from the end of the last step.
            double submerged = fluid != null && water != null ? fluid.submerged(lastRoot.add(q[j]), radius[j]) : 0.0;
            // The target's carried motion, reduced where the water lets the link follow less.
            Vec3 clip = t[j].subtract(carried[j]);
            if (submerged > 0.0) {
                // A follow of 0.4 fully submerged keeps 40% of the carried motion; half submerged
                // keeps 70%.
                clip = clip.scale(1.0 - (1.0 - water.followAt(bone, bones)) * submerged);
            }
            Vec3 cur = q[j].add(clip);
            Vec3 prev = qPrev[j].add(clip);
            Vec3 dirStart = unit(cur.subtract(parentCur));
            parentCur = cur;
            Vec3 bendDir = authored == null ? null : rotate(swing, authored);
            // Head-led chains aim at the authored direction itself; the others aim at the swung
            // cone axis.
            Vec3 target = authored == null ? null : headLed ? authored : bendDir;
            clipDir[j] = authored;
            coneDir[j] = bendDir;
            double r = radius[j];
            Vec3 tip;
            if (sleeps(j, clip, parent, root, bendDir, capCone)) {
                asleep[j] = true;
                contact[j] = true;
                branch[j] = 7;
                // A sleeping node keeps its world tip, re-placed at segLen from the new parent
                // along the held direction.
                Vec3 held = worldFinal[j].subtract(root);
                Vec3 d = unit(held.subtract(parent));
                tip = d == null ? held : parent.add(d.scale(segLen));
                pushed[j] = Vec3.ZERO;
            } else {
                // Damping fades with submersion, and drag takes over. With damping 0.2 a dry node
                // keeps 0.8 of its velocity, a half-submerged one 0.9 and a fully submerged one
                // 1.0.
                Vec3 velocity = cur.subtract(prev).scale(1.0 - (1.0 - keep) * (1.0 - submerged));
                double weight = gravity;
                if (fluid != null && water != null) {
                    // Drag acts on world velocity: root travel is added for the drag and removed
                    // again. The weight comes from buoyancy, not from the flow share.
                    velocity = waterDrag(velocity.add(dRoot), cur.subtract(parent), water, submerged).subtract(dRoot);
                    weight = 0.08 * (1.0 - water.buoyancy() * submerged);
                }
                double speed = velocity.length();
                // Caps a step's travel at 0.6, so a bad step cannot fling a node far.
                if (speed > 0.6) {
                    velocity = velocity.scale(0.6 / speed);
                }
                // Gravity is scaled by 1 − k, so a fully stiff link feels none.
                Vec3 next = cur.add(velocity).add(0.0, -weight * (1.0 - k), 0.0);
                Vec3 dir = unit(next.subtract(parent));
                if (dir == null) {
                    dir = target != null ? target : new Vec3(0.0, -1.0, 0.0);
                }
                if (target != null) {
                    double angle = angleBetween(dir, target);
                    // Stiffness pulls the free direction toward the target by the fraction k of
                    // the gap. k = 1 lands on it, and k = 0.25 closes a quarter.
                    if (k > 0.0 && angle > 1.0e-9) {
                        dir = rotateToward(dir, target, angle * k);
                        angle = angleBetween(dir, target);
                    }
                    // Then a hard clamp: the direction never ends more than the bend limit from
                    // the target.
                    if (angle > cap) {
                        dir = rotateToward(dir, target, angle - cap);
                    }
                }
                // Last tick's direction with the root's travel taken out, pulled back inside the
                // cone when it had left it.
                Vec3 was = worldFinal[j] == null ? null : unit(cur.subtract(dRoot).subtract(parent));
                if (was != null && bendDir != null && angleBetween(was, bendDir) > capCone) {
                    was = rotateToward(was, bendDir, angleBetween(was, bendDir) - capCone);
                }
                Vec3 d = settle(j, parent, dir, was, priorContact, lastDir[j], target, cap, bendDir, capCone, segLen, r,
                        root, pushOut);
                // Limits one step's turn to 40°, measured from the link's direction at the start
                // of the step between the carried positions.
                if (dirStart != null && angleBetween(dirStart, d) > turnMax) {
                    d = rotateToward(dirStart, d, turnMax);
                }
                if (bendDir != null) {
                    double angle = angleBetween(d, bendDir);
                    if (angle > capCone) {
                        Vec3 clamped = rotateToward(d, bendDir, angle - capCone);
                        // Clamping into the floor: prefer lying level on it when that stays clear.
                        if (under(j, parent, clamped, segLen, r, root) > 0.01
                                && under(j, parent, d, segLen, r, root) <= 0.01) {
                            Vec3 lying = floored(j, parent, clamped, bendDir, capCone, segLen, r, root);
                            if (lying != null && under(j, parent, lying, segLen, r, root) <= 0.01) {
                                clamped = lying;
                            }
                        }
                        d = clamped;
                    }
                }
                tip = parent.add(d.scale(segLen));
                contact[j] = settleTouched;
                // The push is the gap between where the free direction would have put the tip and
                // where settling put it.
                pushed[j] = settleTouched ? tip.subtract(parent.add(dir.scale(segLen))) : Vec3.ZERO;
            }
            q[j] = tip;
            qPrev[j] = cur;
            targetDir[j] = target;
            Vec3 ended = unit(tip.subtract(parent));
            if (ended != null) {
                lastDir[j] = ended;
                if (bendDir != null) {
                    // Accumulates the turn from the cone axis to the realised direction. Each
                    // child's cone axis then follows its solved parent instead of the authored
                    // pose.
                    swing = new Quaterniond().rotationTo(bendDir.x, bendDir.y, bendDir.z, ended.x, ended.y, ended.z)
                            .mul(swing);
                }
            }
        }

        // Friction: a touched node keeps its vertical velocity and loses
        // the horizontal part by the friction factor, after removing the
        // component along its push; an untouched node below a pushed one
        // loses the velocity along that push.
        double friction = p.friction();
        for (int i = 1; i < total; i++) {
            slide[i] = 0.0;
            if (asleep[i]) {
                // A sleeping node keeps no velocity.
                qPrev[i] = q[i].add(dRoot);
            } else if (!contact[i]) {
                // Velocity in world terms: the frame-relative change plus the root's travel.
                Vec3 velocity = q[i].subtract(qPrev[i]).add(dRoot);
                Vec3 wall = unit(pushed[i - 1]);
                if (wall != null) {
                    // Strips the component along the parent's push, so a node just past a wall
                    // does not keep driving into it. pushed[0] is always ZERO.
                    qPrev[i] = q[i].add(dRoot).subtract(velocity.subtract(wall.scale(velocity.dot(wall))));
                }
            } else {
                Vec3 n = unit(pushed[i]);
                Vec3 velocity = q[i].subtract(qPrev[i]).add(dRoot);
                if (n != null) {
                    velocity = velocity.subtract(n.scale(velocity.dot(n)));
                }
                // Vertical velocity is untouched. A friction of 0.3 keeps 70% of the horizontal
                // slip.
                Vec3 kept = new Vec3(velocity.x * (1.0 - friction), velocity.y, velocity.z * (1.0 - friction));
                slide[i] = Math.hypot(kept.x, kept.z);
                qPrev[i] = q[i].add(dRoot).subtract(kept);
            }
        }

        for (int i = 0; i < total; i++) {
            prevOffset[i] = offset[i];
            offset[i] = q[i].subtract(t[i]);
            // World motion and the resting streak — what the sleep gate
            // reads next tick.
            Vec3 w = q[i].add(root);
            // Infinite when there is no previous world tip, so the first step never counts as
            // rest.
            motion[i] = worldFinal[i] == null ? Double.POSITIVE_INFINITY : w.distanceTo(worldFinal[i]);
            // The sleep gate needs ten consecutive ticks in contact, each moving under 0.002.
            restTicks[i] = i > 0 && contact[i] && motion[i] < 0.002 ? restTicks[i] + 1 : 0;
            worldFinal[i] = w;
        }
    }

    /**
     * Decides node j's direction against geometry. {@code want} is the
     * free, clipped direction; {@code was} last tick's direction carried
     * along. A clear {@code want} stands unless a bound {@code was}
     * forbids the turn; otherwise the carried direction is held or the
     * cones are searched for the nearest clear direction, and
     * {@link #jammed} places the node when nothing is clear. Sets
     * {@link #settleTouched} whenever geometry decided.
     */
    private Vec3 settle(
        int j,
        Vec3 parent,
        Vec3 want,
        Vec3 was,
        boolean touchedLast,
        Vec3 held,
        Vec3 target,
        double cap,
        Vec3 clip,
        double capCone,
        double segLen,
        double r,
        Vec3 root,
        PushOut pushOut
    ) {
        // Cleared first so each return path reports only its own outcome.
        settleTouched = false;
        // The push learns the link's reach before any probe in this settle.
        pushOut.reach(parent.add(root), segLen + r, j);
        double verifyTol = 0.01;
        boolean clean = depth(j, parent, want, segLen, r, root, pushOut) <= verifyTol
            && !crosses(j, parent, want, segLen, root, pushOut);
        // bound: the node touched geometry last step and has a carried direction, so one step may
        // turn it by at most cap.
        boolean bound = touchedLast && was != null;
        // branch records which path decided, for diagnostics only. 0 free, 1 held or touching, 2
        // buried carried, 3 best, 4 turned, 5 jammed, 6 no carried; 7 is set by the sleep gate.
        branch[j] = 0;
        // A clear wanted direction stands unless the node is bound and the turn from the carried
        // direction exceeds the bend limit.
        if (clean && (!bound || angleBetween(was, want) <= cap)) {
            return want;
        }
        settleTouched = true;
        // With no carried direction, as on the first step after a reset, nothing can be held. The
        // cone search decides and falls back to want.
        if (was == null) {
            branch[j] = 6;
            Vec3 near = nearestInCones(j, parent, want, target, cap, clip, capCone, segLen, r, root, pushOut);
            return near != null ? near : want;
        }
        double wasDepth = depth(j, parent, was, segLen, r, root, pushOut);
        boolean wasCrosses = crosses(j, parent, was, segLen, root, pushOut);
        // The carried direction is usable when it crosses no solid and sinks no more than the
        // tolerance.
        if (!wasCrosses && !(wasDepth > verifyTol)) {
            if (!clean && wasDepth >= -verifyTol) {
                // Hold the carried direction while it stays close to the wanted one,
                // or while the wanted tip would sit under the support by more than the drift.
                double drift = angleBetween(was, want);
                double keepAngle = Math.toRadians(3.0);
                boolean kept = drift <= keepAngle;
                if (!kept && !Double.isNaN(support[j])) {
                    // Positive when the wanted tip's centre sits lower than the support plus the
                    // radius, in frame terms.
                    double under = support[j] - root.y + r - parent.add(want.scale(segLen)).y;
                    // Holds when the wanted tip sinks more than the arc swept beyond the 3° band.
                    // With segLen 1 and drift 5°, that is (5° − 3°) in radians ≈ 0.035 below the
                    // support.
                    kept = under > segLen * (drift - keepAngle + 1.0e-9) + 1.0e-9;
                }
                if (kept) {
                    branch[j] = 1;
                    return was;
                }
            }
            Vec3 best = clean ? want
                : nearestInCones(j, parent, want, target, cap, clip, capCone, segLen, r, root, pushOut);
            if (best == null) {
                branch[j] = 1;
                if (wasDepth >= -verifyTol) {
                    return was;
                }
                branch[j] = 5;
                return jammed(j, parent, want, was, held, clip, capCone, segLen, r, root, pushOut);
            }
            double toBest = angleBetween(was, best);
            boolean touching = wasDepth >= -verifyTol;
            branch[j] = 1;
            // bestAngle is the arc the search just above found from want. The !clean test comes
            // first, so the field is read only when that search ran. A touching carried direction
            // within that arc plus 3° of want is held rather than jumping.
            if (touching && !clean && angleBetween(was, want) <= bestAngle + Math.toRadians(3.0)) {
                return was;
            }
            branch[j] = 3;
            // Bound, and the best direction lies beyond one step's bend: stay put while touching,
            // otherwise take best.
            if (bound && !(toBest <= cap)) {
                branch[j] = touching ? 1 : 3;
                return touching ? was : best;
            }
            return best;
        }
        // The carried direction is buried or crosses geometry.
        branch[j] = 2;
        // Searches from the carried direction, so the escape nearest to where the link already is
        // wins.
        Vec3 out = nearestInCones(j, parent, was, target, cap, clip, capCone, segLen, r, root, pushOut);
        if (out != null && (!bound || angleBetween(was, out) <= cap)) {
            return out;
        }
        // Turns the carried direction only by cap toward the escape. This is accepted if that tip
        // is not under the support.
        Vec3 turned = out == null ? null : rotateToward(was, out, cap);
        if (turned != null && under(j, parent, turned, segLen, r, root) <= verifyTol) {
            branch[j] = 4;
            return turned;
        }
        branch[j] = 5;
        return jammed(j, parent, want, was, held, clip, capCone, segLen, r, root, pushOut);
    }

    /** The last settle's branch for node j — diagnostic only. */
    public int branch(int j) {
        return branch[j];
    }

    private static final PerfClock.Section CLOCK_SEARCH = PerfClock.client("rig.chain.search");

    private double bestAngle;
    /** The lean the azimuth search ranks by: upness × this, 0 = pure angular distance. */
    private double upBias;
    private final int[] branch;

    /** The cone search, timed. */
    private Vec3 nearestInCones(int i, Vec3 parent, Vec3 from, Vec3 target, double cap, Vec3 bend, double bendCap, double segLen, double radius, Vec3 root, PushOut world) {
        long clock = CLOCK_SEARCH.start();
        try {
            return nearestInConesTimed(i, parent, from, target, cap, bend, bendCap, segLen, radius, root, world);
        } finally {
            CLOCK_SEARCH.end(clock);
        }
    }

    /**
     * The target cone first; if nothing there is clear, the bend cone.
     */
    private Vec3 nearestInConesTimed(int i, Vec3 parent, Vec3 from, Vec3 target, double cap, Vec3 bend, double bendCap, double segLen, double radius, Vec3 root, PushOut world) {
        // The tighter cone around the target is tried first, then the wider bend cone.
        Vec3 out = nearest(i, parent, from, target, cap, null, 0.0, segLen, radius, root, world);
        if (out == null && bend != null) {
            out = nearest(i, parent, from, bend, bendCap, null, 0.0, segLen, radius, root, world);
        }
        return out;
    }

    /**
     * The fallback when no clear direction is found: the held direction
     * if it is above the support, else the shallowest of the held,
     * carried, wanted and floored candidates, first without and then
     * with crossings, and finally the candidate least under the support.
     */
    private Vec3 jammed(
        int j,
        Vec3 parent,
        Vec3 want,
        Vec3 was,
        Vec3 held,
        Vec3 target,
        double cap,
        double segLen,
        double radius,
        Vec3 root,
        PushOut world
    ) {
        // The order fixes the branch codes: held, carried, floored held, wanted, floored wanted
        // give 51 to 55, plus 10 on the crossing pass.
        Vec3[] candidates = {held, was, held == null ? null : floored(j, parent, held, target, cap, segLen, radius, root), want, floored(j, parent, want, target, cap, segLen, radius, root)};
        double tolerance = 0.01;
        for (int pass = 0; pass < 2; pass++) {
            boolean ignorePlanes = pass == 1;
            if (held != null && (ignorePlanes || !crosses(j, parent, held, segLen, root, world)) && under(j, parent, held, segLen, radius, root) <= tolerance) {
                branch[j] = 50 + pass * 10;
                return held;
            }
            Vec3 best = pickShallowest(j, parent, candidates, ignorePlanes, segLen, radius, root, world);
            if (best != null) {
                for (int n = 0; n < candidates.length; n++) {
                    if (candidates[n] == best) branch[j] = 51 + n + pass * 10;
                }
                return best;
            }
        }
        // Every candidate rejected: the one least under the support, regardless of crossings.
        branch[j] = 59;
        Vec3 best = null;
        double least = Double.POSITIVE_INFINITY;
        for (Vec3 c : candidates) {
            if (c != null) {
                double u = Math.max(0.0, under(j, parent, c, segLen, radius, root));
                // A later candidate wins only when it is more than the tolerance lower, so ties go
                // to the earlier one.
                if (best == null || u < least - tolerance) {
                    best = c;
                    least = u;
                }
            }
        }
        return best != null ? best : want;
    }

    /**
     * The shallowest candidate that is uncrossed (unless crossings are
     * allowed) and, when any candidate is above the support, itself
     * above it. A crossing candidate must also be buried.
     */
    private Vec3 pickShallowest(int j, Vec3 parent, Vec3[] candidates, boolean ignorePlanes, double segLen, double radius, Vec3 root, PushOut world) {
        double tolerance = 0.01;
        boolean anyContained = false;
        for (Vec3 c : candidates) {
            // When any candidate rests on or above the support, those that do not are ruled out.
            if (c != null && under(j, parent, c, segLen, radius, root) <= tolerance) anyContained = true;
        }
        Vec3 best = null;
        double leastDepth = Double.POSITIVE_INFINITY;
        for (Vec3 c : candidates) {
            if (c == null) continue;
            boolean crossed = crosses(j, parent, c, segLen, root, world);
            if (crossed && !ignorePlanes) continue;
            if (anyContained && under(j, parent, c, segLen, radius, root) > tolerance) continue;
            double u = depth(j, parent, c, segLen, radius, root, world);
            // A crossing candidate is taken only if its tip is buried.
            if (crossed && u <= tolerance) continue;
            if (best == null || u < leastDepth - tolerance) {
                best = c;
                leastDepth = u;
            }
        }
        return best;
    }

    /**
     * The direction in {@code cand}'s vertical plane whose tip rests on
     * the support at the link's radius, turned back into the cone
     * around {@code target}; null without a support or when unreachable.
     */
    private Vec3 floored(int j, Vec3 parent, Vec3 cand, Vec3 target, double cap, double segLen, double radius, Vec3 root) {
        double surface = floorFor(j);
        if (Double.isNaN(surface)) return null;
        // depth is the drop from the parent to the height where the tip rests on the support at
        // radius. Below zero, the parent is already under that height; past segLen, it is out of
        // reach.
        double depth = parent.y - (surface - root.y + radius);
        if (depth < 0.0 || depth > segLen) return null;
        Vec3 horizontal = unit(new Vec3(cand.x, 0.0, cand.z));
        if (horizontal == null) return null;
        // The pitch below level: depth 0.5 over segLen 1 gives 30° down.
        double m = Math.asin(depth / segLen);
        Vec3 point = horizontal.scale(Math.cos(m)).add(0.0, -Math.sin(m), 0.0);
        if (target != null && angleBetween(point, target) > cap) {
            return rotateToward(point, target, angleBetween(point, target) - cap);
        }
        return point;
    }

    /** How far the tip end of a link is under the support — negative is clear. */
    private double under(int j, Vec3 parent, Vec3 d, double segLen, double radius, Vec3 root) {
        double surface = floorFor(j);
        if (Double.isNaN(surface)) return Double.NEGATIVE_INFINITY;
        return surface - root.y + radius - parent.add(d.scale(segLen)).y;
    }

    /** The support under node j, falling back to the estimate and then to its nearest neighbours. */
    private double floorFor(int j) {
        if (!Double.isNaN(support[j])) return support[j];
        if (!Double.isNaN(knownSupport[j])) return knownSupport[j];
        // Searches outward, j−1 before j+1 at each distance, skipping the root node.
        for (int d = 1; d < total; d++) {
            for (int k : new int[]{j - d, j + d}) {
                if (k < 1 || k >= total) continue;
                if (!Double.isNaN(support[k])) return support[k];
                if (!Double.isNaN(knownSupport[k])) return knownSupport[k];
            }
        }
        return Double.NaN;
    }

    private double depth(int j, Vec3 parent, Vec3 d, double segLen, double r, Vec3 root, PushOut world) {
        Vec3 tip = parent.add(d.scale(segLen));
        double sdf = world.depth(tip.add(root), r, j);
        if (!Double.isNaN(support[j])) {
            // The support acts as a floor plane, and the deeper of it and the geometry counts.
            sdf = Math.max(sdf, support[j] - root.y + r - tip.y);
        }
        return sdf;
    }

    /**
     * The nearest clear direction to {@code from} inside the cone around
     * {@code target}: a coarse sweep over the azimuths, starting at the
     * last direction's azimuth, each walked outwards ring by ring and
     * bisected, then a local refinement around the winner. Null when no
     * azimuth reaches a clear direction.
     */
    private Vec3 nearest(int j, Vec3 parent, Vec3 from, Vec3 target, double cap, Vec3 axis2, double cap2, double segLen, double radius, Vec3 root, PushOut world) {
        // u and v span the plane perpendicular to from. The x axis stands in for up when from is
        // vertical.
        Vec3 u = unit(from.cross(new Vec3(0, 1, 0)));
        if (u == null) u = unit(from.cross(new Vec3(1, 0, 0)));
        Vec3 v = from.cross(u);
        // need is the farthest a direction inside the target cone can lie from from: its angle to
        // target plus the cap, at most π. With no target the whole sphere is searched. The rings
        // split need evenly, so 90° over 12 rings steps 7.5°.
        double need = target == null ? Math.PI : Math.min(Math.PI, angleBetween(from, target) + cap);
        for (int i = 1; i <= RINGS; i++) {
            double ang = need * i / RINGS;
            ringCos[i] = Math.cos(ang);
            ringSin[i] = Math.sin(ang);
        }
        double bestAz = Double.NaN;
        bestAngle = Double.POSITIVE_INFINITY;
        double rank = Double.POSITIVE_INFINITY;
        int coarse = AZIMUTHS;
        int startFrom = 0;
        Vec3 held = lastDir[j];
        // The sweep starts at the azimuth bucket nearest last tick's realised direction. A good
        // bound found early lets lost() cut the other azimuths short.
        if (held != null) {
            double hx = held.dot(u), hz = held.dot(v);
            if (hx * hx + hz * hz > 1.0e-12) {
                startFrom = Math.floorMod((int) Math.round(Math.atan2(hz, hx) * AZIMUTHS / (2 * Math.PI)), AZIMUTHS);
            }
        }
        for (int n = 0; n < AZIMUTHS; n++) {
            // Visits startFrom first, then every other offset once in rising order. With startFrom
            // 5 the order is 5, 0, 1, 2, 3, 4, 6, 7 … 15.
            int off = n == 0 ? startFrom : (n <= startFrom ? n - 1 : n);
            double az = 2 * Math.PI * off / AZIMUTHS;
            // coarse holds the winning offset, and is AZIMUTHS before any win. An equal finite
            // rank replaces the winner only from a lower offset, so ties do not depend on the
            // visiting order.
            boolean tie = off < coarse;
            double a = clearAlong(j, parent, from, u, v, az, need, target, cap, axis2, cap2, segLen, radius, root, world, rank, rankFactor(u, v, az), tie);
            double ranked = rank(a, u, v, az);
            if (ranked < rank || (tie && ranked == rank && !Double.isInfinite(ranked))) {
                rank = ranked;
                bestAngle = a;
                bestAz = az;
                coarse = off;
            }
        }
        if (Double.isNaN(bestAz)) return null;
        // Local refinement: halving probes on either side of the coarse winner.
        double delta = Math.PI / AZIMUTHS;
        for (int pass = 0; pass < AZIMUTH_HALVINGS; pass++) {
            for (double az : new double[] {bestAz - delta, bestAz + delta}) {
                double a = clearAlong(j, parent, from, u, v, az, need, target, cap, axis2, cap2, segLen, radius, root, world, rank, rankFactor(u, v, az), false);
                double ranked = rank(a, u, v, az);
                if (ranked < rank) {
                    rank = ranked;
                    bestAngle = a;
                    bestAz = az;
                }
            }
            delta *= 0.5;
        }
        // bestAngle stays in the field; settle reads it straight after the search.
        return arc(from, u.scale(Math.cos(bestAz)).add(v.scale(Math.sin(bestAz))), bestAngle);
    }

    /**
     * The smallest angle from {@code from} towards azimuth {@code az} at
     * which the link is clear, or infinity when none is found within the
     * cones or the search cannot beat {@code bestRank}.
     */
    private double clearAlong(int j, Vec3 parent, Vec3 from, Vec3 u, Vec3 v, double az, double need, Vec3 target, double cap, Vec3 axis2, double cap2, double segLen, double radius, Vec3 root, PushOut world, double bestRank, double factor, boolean tie) {
        Vec3 b = u.scale(Math.cos(az)).add(v.scale(Math.sin(az)));
        // ok is the largest angle known to be blocked and fail the smallest known to be clear.
        // Angle 0, the from direction itself, starts as blocked.
        double ok = 0, fail = -1;
        if (lost(ok, factor, bestRank, tie)) return Double.POSITIVE_INFINITY;
        for (int i = 1; i <= RINGS; i++) {
            double ang = need * i / RINGS;
            double cos = ringCos[i], sin = ringSin[i];
            double dx = from.x * cos + b.x * sin;
            double dy = from.y * cos + b.y * sin;
            double dz = from.z * cos + b.z * sin;
            // Once a ring leaves either cone the walk stops, because later rings lie farther out.
            // This azimuth then reports infinity.
            if (target != null && angle(dx, dy, dz, target) > cap + 1e-9) break;
            if (axis2 != null && angle(dx, dy, dz, axis2) > cap2 + 1e-9) break;
            // The support test needs only the height, so it runs before the geometry query.
            if (!underSupport(j, parent, dy, segLen, radius, root)
                    && clearAt(j, parent, new Vec3(dx, dy, dz), segLen, radius, root, world)) {
                fail = ang;
                break;
            }
            ok = ang;
            if (lost(ok, factor, bestRank, tie)) return Double.POSITIVE_INFINITY;
        }
        if (fail < 0) return Double.POSITIVE_INFINITY;
        // Bisection shrinks the gap between the last blocked ring and the first clear one to 1/64
        // of a ring step. With need 90° and 12 rings, 7.5° becomes about 0.12°. The clear end is
        // returned.
        for (int i = 0; i < BISECTIONS; i++) {
            double ang = 0.5 * (ok + fail);
            double cos = Math.cos(ang), sin = Math.sin(ang);
            double dy = from.y * cos + b.y * sin;
            if (!underSupport(j, parent, dy, segLen, radius, root)
                    && clearAt(j, parent, arc(from, b, ang), segLen, radius, root, world)) {
                fail = ang;
            } else {
                ok = ang;
                if (lost(ok, factor, bestRank, tie)) return Double.POSITIVE_INFINITY;
            }
        }
        return fail;
    }

    /** Whether an azimuth whose clear angle is at least {@code ok} can no longer beat the best rank. */
    private static boolean lost(double ok, double factor, double bestRank, boolean tie) {
        return tie ? ok * factor > bestRank : ok * factor >= bestRank;
    }

    private boolean clearAt(int j, Vec3 parent, Vec3 d, double segLen, double radius, Vec3 root, PushOut world) {
        Vec3 t = parent.add(d.scale(segLen));
        // The cheap support test comes before the world queries.
        if (!Double.isNaN(support[j]) && support[j] - root.y + radius - t.y > 0.0) {
            return false;
        }
        return world.clear(t.add(root), radius, j) && !crosses(j, parent, d, segLen, root, world);
    }

    private static boolean crosses(int j, Vec3 parent, Vec3 d, double segLen, Vec3 root, PushOut world) {
        Vec3 tip = parent.add(d.scale(segLen));
        return world.crosses(parent.add(root), tip.add(root), j);
    }

    /** NaN support never constrains. */
    private boolean underSupport(int j, Vec3 parent, double dy, double segLen, double radius, Vec3 root) {
        return !Double.isNaN(support[j]) && support[j] - root.y + radius - (parent.y + dy * segLen) > 0.0;
    }

    // Per-ring cos/sin of the sweep, cached per search in nearest()
    private final double[] ringCos = new double[RINGS + 1];
    private final double[] ringSin = new double[RINGS + 1];

    private static final int AZIMUTH_HALVINGS = 4;
    private static final int AZIMUTHS = 16;
    private static final int RINGS = 12;
    private static final int BISECTIONS = 6;

    private static double angle(double dx, double dy, double dz, Vec3 v) {
        return Math.acos(Math.max(-1.0, Math.min(1.0, dx * v.x + dy * v.y + dz * v.z)));
    }

    /**
     * The rank of a reached angle: scaled by the azimuth's upness factor
     * when {@code upBias} is set, so upward directions win among arcs of
     * similar length.
     */
    private double rank(double a, Vec3 u, Vec3 v, double az) {
        return upBias == 0.0 || Double.isInfinite(a) ? a : a * rankFactor(u, v, az);
    }

    private double rankFactor(Vec3 u, Vec3 v, double az) {
        if (upBias == 0.0) return 1.0;
        double upness = u.y * Math.cos(az) + v.y * Math.sin(az);
        return 1.0 - upBias * upness;
    }

    /** The point at {@code ang} along the great circle from {@code from} towards the perpendicular {@code b}. */
    private static Vec3 arc(Vec3 from, Vec3 b, double ang) {
        return from.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
    }

    /**
     * Sleep predicate: the node has rested in contact for ten ticks, its
     * held direction stays inside the cone, its carried motion, its
     * parent and its support all held still.
     */
    private boolean sleeps(int j, Vec3 clip, Vec3 parent, Vec3 root, Vec3 clipDirection, double capCone) {
        // For node 1 the parent's world tip is the root's, which every step records.
        if (restTicks[j] < 10 || worldFinal[j] == null || worldFinal[j - 1] == null) return false;
        if (clipDirection != null) {
            Vec3 held = unit(worldFinal[j].subtract(root).subtract(parent));
            if (held != null && angleBetween(held, clipDirection) > capCone) return false;
        }
        if (clip.length() >= 0.002) return false;
        if (parent.add(root).distanceTo(worldFinal[j - 1]) >= 0.002) return false;
        double s = support[j], was = prevSupport[j];
        // Support appearing or vanishing counts as motion.
        if (Double.isNaN(s) != Double.isNaN(was)) return false;
        return Double.isNaN(s) || Math.abs(s - was) < 0.002;
    }

    private Vec3[] frameTargets(Vec3[] worldTargets, Params p) {
        Vec3 root = worldTargets[0];
        Vec3[] t = new Vec3[total];
        for (int i = 0; i < bones; i++) {
            t[i] = worldTargets[i].subtract(root);
        }
        // Without an authored tip, the last segment is continued in the
        // last bone's direction, by the tuned tip length or its own length.
        if (worldTargets.length > bones) {
            t[bones] = worldTargets[bones].subtract(root);
        } else {
            Vec3 dir = bones >= 2 ? t[bones - 1].subtract(t[bones - 2]) : new Vec3(0.0, 0.0, 1.0);
            double len = dir.length();
            double tip = p.tip() > 0.0 ? p.tip() : len;
            if (len < 1.0e-9) {
                dir = new Vec3(0.0, 0.0, 1.0);
                len = 1.0;
            }
            // With the last two points at (0,0,0) and (0,0,2) and a tip of 0.5, the tip node lands
            // at (0,0,2.5).
            t[bones] = t[bones - 1].add(dir.scale(tip / len));
        }
        return t;
    }

    private static Vec3 unit(Vec3 v) {
        double l = v.length();
        return l < 1.0e-9 ? null : v.scale(1.0 / l);
    }

    static double angleBetween(Vec3 a, Vec3 b) {
        return Math.acos(Math.max(-1.0, Math.min(1.0, a.dot(b))));
    }

    /** Turns {@code a} toward {@code b} by {@code angle}. */
    static Vec3 rotateToward(Vec3 a, Vec3 b, double angle) {
        if (angle <= 0.0) {
            return a;
        }
        Vec3 axis = a.cross(b);
        double l = axis.length();
        if (l < 1.0e-9) {
            if (a.dot(b) > 0.0) {
                return a; // already aligned
            }
            // Antiparallel vectors give no cross product, so any perpendicular axis serves.
            axis = unit(a.cross(Math.abs(a.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)));
        } else {
            axis = axis.scale(1.0 / l);
        }
        return rotate(a, axis, angle);
    }

    private static Vec3 rotate(Quaterniond q, Vec3 v) {
        Vector3d out = q.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z);
    }

    /** Rodrigues rotation of {@code v} about the unit {@code axis}. */
    static Vec3 rotate(Vec3 v, Vec3 axis, double a) {
        double c = Math.cos(a), s = Math.sin(a);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    public Vec3 offset(int node, float partialTick) {
        return prevOffset[node].add(offset[node].subtract(prevOffset[node]).scale(partialTick));
    }

    /**
     * As {@link #offset(int, float)}, writing into caller-owned storage.
     * Returns the passed vector.
     */
    public Vector3f offset(int node, float partialTick, Vector3f out) {
        Vec3 a = prevOffset[node];
        Vec3 b = offset[node];
        return out.set(
            (float) (a.x + (b.x - a.x) * partialTick),
            (float) (a.y + (b.y - a.y) * partialTick),
            (float) (a.z + (b.z - a.z) * partialTick)
        );
    }

    /** Node i's tip, frame-relative. */
    public Vec3 point(int i) {
        return q[i];
    }

    /** Node i's tip in the world frame. */
    public Vec3 worldPoint(int i) {
        // Before the first reset, rootPrev is null and the frame-relative point is returned.
        return rootPrev == null ? q[i] : q[i].add(rootPrev);
    }

    /** The support under node i this tick, NaN if none. */
    public double support(int i) {
        return support[i];
    }

    /** Whether node i currently touches geometry. */
    public boolean contact(int i) {
        return contact[i];
    }

    /** True when node i is held by the sleep gate. */
    public boolean asleep(int i) {
        return asleep[i];
    }

    /** The displacement geometry applied to node i, ZERO if none. */
    public Vec3 pushed(int i) {
        return pushed[i];
    }

    /** Node i's world-space tip movement over the last step. */
    public double motion(int i) {
        // The unmeasured first step reports zero.
        return Double.isInfinite(motion[i]) ? 0.0 : motion[i];
    }

    /** Node i's angle off its target direction, in degrees. */
    public double deviationDegrees(int i) {
        return i < 1 ? 0.0 : deviation(i);
    }

    /** True when node i touches geometry and barely slides. */
    public boolean stuck(int i) {
        return contact[i] && slide[i] < REST_SPEED;
    }

    /** The radius node i used this step. */
    public double radius(int i) {
        return radius[i];
    }

    /** True when the head link of a head-led chain was held fully stiff this step. */
    public boolean anchored() {
        return headHeld;
    }

    /** The effective flow stiffness this step. */
    public double flowStiffness() {
        return flowStiffness;
    }

    /** The smoothed airspeed share. */
    public double flowShare() {
        return flowShare;
    }

    /** The base link's angle off its target direction, in degrees. */
    public double baseDeviation() {
        return bones < 2 ? 0.0 : deviation(1);
    }

    /** The largest deviation currently held. */
    public double worstBend() {
        double worst = 0.0;
        for (int i = 1; i < total; i++) {
            worst = Math.max(worst, deviation(i));
        }
        return worst;
    }

    /** Node i's angle off its authored direction, in degrees. */
    public double absoluteDeviationDegrees(int i) {
        if (i < 1 || clipDir[i] == null) {
            return 0.0;
        }
        Vec3 dir = unit(q[i].subtract(q[i - 1]));
        return dir == null ? 0.0 : Math.toDegrees(angleBetween(dir, clipDir[i]));
    }

    /** Node i's angle off its cone axis, in degrees. */
    public double coneDeviationDegrees(int i) {
        if (i < 1 || coneDir[i] == null) {
            return 0.0;
        }
        Vec3 dir = unit(q[i].subtract(q[i - 1]));
        return dir == null ? 0.0 : Math.toDegrees(angleBetween(dir, coneDir[i]));
    }

    /** How far the worst link stands past its cone. */
    public double worstConeExcess(Params p) {
        double worst = 0.0;
        for (int i = 1; i < total; i++) {
            worst = Math.max(worst, coneDeviationDegrees(i) - p.coneAt(Math.min(i, bones - 1), bones));
        }
        return worst;
    }

    private double deviation(int i) {
        Vec3 dir = unit(q[i].subtract(q[i - 1]));
        return dir == null || targetDir[i] == null ? 0.0 : Math.toDegrees(angleBetween(dir, targetDir[i]));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
