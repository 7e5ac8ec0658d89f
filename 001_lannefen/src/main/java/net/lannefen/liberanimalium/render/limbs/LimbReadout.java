/*
 * Turns each limb's stored per-frame trace into a multi-line text report and draws in-world debug
 * marks through LegReachDebugRenderer. snapshot walks the rig's limbs, skipping those without a
 * foot target. It prints a model-frame header once, then one block per limb, then a closing gait
 * line. drawFoot and collectDebugLines are separate from snapshot: they resolve bone world
 * positions through BonePalettes, passing the body position through FootingStand.mc and converting
 * results back with FootingStand.core. The helpers fmt, h and deg print " - " for a null vector, a
 * NaN height or a null rotation.
 */
package net.lannefen.liberanimalium.render.limbs;

import java.util.Locale;

import net.lannefen.liberanimalium.anim.core.limb.FootStep;
import net.lannefen.liberanimalium.anim.core.limb.GaitSpec;
import net.lannefen.liberanimalium.anim.core.limb.LegGait;
import net.lannefen.liberanimalium.anim.core.limb.Limb;
import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.limb.LimbState;
import net.lannefen.liberanimalium.anim.core.limb.LimbTrace;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.FootingStand;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.render.BonePalettes;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The limb trace rendered as a text readout and the in-world debug marks. Every number is
 *  the value stored in the limb's trace (deg() prints stored rotations in radians as
 *  degrees). */
final class LimbReadout {

    /**
     * Only static helpers; no instances are made.
     */
    private LimbReadout() {}

    /** Every limb's per-frame trace, one block each, then the gait event intensities. The
     *  model frame (origin and up in world space) is printed once at the top, from the first
     *  limb whose trace has a drawn position. */
    static String snapshot(LimbRig rig) {
        StringBuilder sb = new StringBuilder();
        // Guards the header so it is printed once; if no limb's trace has a drawn position, the
        // report has no header at all.
        boolean frame = false;
        for (Limb entry : rig.limbs) {
            LimbDef limb = entry.def;
            LimbState st = entry.st;
            // A limb with no foot target gets no block and cannot supply the frame header either.
            if (st.footTarget == null) continue;
            LimbTrace t = st.trace;
            if (!frame && t.drawn != null) {
                frame = true;
                sb.append(String.format(Locale.ROOT, "frame: tick=%d pt=%.2f drawn=%s entity=%s yaw=%.1f"
                                + " | model origin in world=%s (floor at drawn.y) | model up in world=%s",
                        t.tick, t.partial, fmt(t.drawn), fmt(t.entity), t.yaw,
                        fmt(t.originWorld), fmt(t.upWorld)));
            }
            // Per-limb title: splay or follows-body, reach limits or OFF, the zone, and the skip
            // reason after " - " only when one was recorded.
            sb.append(String.format(Locale.ROOT, "\n%s (%s)%s reach %s zone=%.2f%s", limb.name(), limb.foot(),
                    limb.splay() ? " [splay]" : " [follows body]",
                    limb.reach() ? String.format(Locale.ROOT, "up=%.1f down=%.1f",
                            limb.reachUp(), limb.reachDown()) : "OFF (pins and steps only)",
                    limb.zone(), t.skipped == null ? "" : " - " + t.skipped));
            sb.append(String.format(Locale.ROOT, "\n  clip foot %s  above floor=%+.3f  | body foot %s | home %s",
                    fmt(t.clipFoot), t.clipAbove, fmt(t.bodyFoot), fmt(t.home)));
            // A NaN ground height under the home prints as " - " and is labelled as the
            // clip's-foot case instead of reachable.
            sb.append(String.format(Locale.ROOT, "\n  ground: under home=%s %s  eased=%s",
                    h(t.groundHome), Double.isNaN(t.groundHome) ? "(none in the band: the clip's foot)"
                            : "(reachable)", h(t.groundEased)));
            // The dig and drop bounds are derived here rather than stored: with rayFrom=64.2,
            // upMax=1.5 and rayDown=3 the line reads dig up to y=65.700 and drop to y=61.200. An
            // infinite ceiling prints "none", and the tilt angles are converted from radians.
            sb.append(String.format(Locale.ROOT, "\n  probe: start y=%.3f (tilted %+.3f by pitch %+.1f° roll %+.1f°)"
                            + " %s | dig up to y=%.3f (max %.1f over the floor, roof over the body %s) | drop to y=%.3f",
                    t.rayFrom, t.tilt, Math.toDegrees(t.tiltPitch), Math.toDegrees(t.tiltRoll),
                    t.buried ? "BURIED - dug up" : "in air - dropped",
                    t.rayFrom + t.upMax, limb.reachUp(),
                    Double.isInfinite(t.ceiling) ? "none" : String.format(Locale.ROOT, "at y=%.3f", t.ceiling),
                    t.rayFrom - t.rayDown));
            sb.append(String.format(Locale.ROOT, "\n  foot: %s | steps %s",
                    switch (String.valueOf(t.mode)) {
                        case "PINNED" -> String.format(Locale.ROOT,
                                "PINNED at %s |pin-home|=%.3f trigger=%s adjacent free=%b supported=%b why=%s",
                                fmt(t.pin), t.homeDist, Double.isNaN(t.triggerRadius)
                                        ? " - " : String.format(Locale.ROOT, "%.2f", t.triggerRadius),
                                t.pairFree, t.supported, t.why);
                        case "PACED" -> String.format(Locale.ROOT, "PACED STEP s=%.2f -> %s",
                                t.stepProgress, fmt(t.stepTarget));
                        // The default branch covers both the planted and the free clip foot; the
                        // pin-release factor is appended only when it is not NaN.
                        default -> t.planted
                                ? String.format(Locale.ROOT,
                                        "PLANTED at %s |pin-clip|=%.3f, the clip carries it back at %.2f of the body's speed",
                                        fmt(t.pin), t.homeDist, t.plantShare)
                                : String.format(Locale.ROOT,
                                        "CLIP (its clip height over the eased ground; back through the body at %s of"
                                                + " its speed, last plant let go by %s)",
                                        Double.isNaN(t.plantShare) ? " - "
                                                : String.format(Locale.ROOT, "%.2f", t.plantShare),
                                        t.plantReleased) + (Double.isNaN(t.release) ? ""
                                        : String.format(Locale.ROOT, " releasing a pin k=%.2f", t.release));
                    }, t.steps ? "allowed by the held state" : "not allowed (no held state declares steps)"));
            sb.append(String.format(Locale.ROOT, "\n  correction (tick) %s -> tick target %s -> frame target %s",
                    fmt(st.correction), fmt(t.target0), fmt(t.target)));
            // The stride block appears only when a half-stride was computed for this limb.
            if (!Double.isNaN(t.half)) {
                GaitSpec g = rig.gaitSpec;
                // The stride floor and cap are printed as distances, as shares of the reach:
                // strideFloor 0.3 with reach 2.0 prints 0.60.
                sb.append(String.format(Locale.ROOT, "\n  stride: %s | reach circle %.2f about the hip"
                                + " (leg straight %.2f) | from the home the circle allows %.2f of trail and %.2f of lead"
                                + " | lead %s of half %.2f (floor %.2f .. cap %.2f of the reach; the speed over %d ticks"
                                + " between) | repositions past %.2f behind (the zone, capped by the trail), leash %.2f",
                        t.striding ? "STRIDING" : "standing steps", t.reach, t.straight,
                        t.trailMax, t.leadMax,
                        Double.isNaN(t.aheadOf) ? " - " : String.format(Locale.ROOT, "%.2f", t.aheadOf),
                        t.half, g.strideFloor() * t.reach, g.strideShare() * t.reach, g.strideTicks(),
                        t.triggerRadius, FootStep.leash(g, limb.zone())));
            }
            // The out-of-reach flag compares the hip-to-target distance against the straight-leg
            // length, or against l1+l2 when that is NaN: l1=0.8, l2=0.7 and a distance of 1.6
            // exceeds 1.5 and is flagged.
            sb.append(String.format(Locale.ROOT, "\n  leg: hip %s knee(anim) %s foot(anim) %s"
                            + " l1=%.3f l2=%.3f reach=%.3f |hip->target|=%.3f%s",
                    fmt(t.hip), fmt(t.kneeAnim), fmt(t.foot0), t.l1, t.l2, t.l1 + t.l2,
                    t.hipToTarget, t.hipToTarget > (Double.isNaN(t.straight) ? t.l1 + t.l2 : t.straight)
                            ? " OUT OF REACH (clamped)" : ""));
            // The solve line is printed only when an end position was solved.
            if (t.endSolved != null)
                sb.append(String.format(Locale.ROOT, "\n  solve: knee %s end %s", fmt(t.kneeSolved), fmt(t.endSolved)));
            // A limb with no separate knee is reported as a single hinge at the mid joint; with a
            // knee it is reported as a z-leg whose ankle folds the opposite way.
            if (!Double.isNaN(t.foldDeg) && limb.knee() == null)
                sb.append(String.format(Locale.ROOT, "%n  hinge: %s folded %+.1f deg (+ closes) about %s",
                        limb.mid(), t.foldDeg, t.hingeKnown ? "the clip's own bend, remembered"
                                : "its X axis (no clip has bent this knee yet)"));
            else if (!Double.isNaN(t.foldDeg))
                sb.append(String.format(Locale.ROOT, "%n  z-leg: knee %s folded %+.1f deg, ankle %s the other way",
                        limb.knee(), t.foldDeg, limb.mid()));
            // Shows each written rotation before and after, in degrees through deg.
            sb.append(String.format(Locale.ROOT, "\n  wrote: %s rot %s->%s | %s rot %s->%s | %s sole locked to the clip",
                    limb.root(), deg(t.rootBefore), deg(t.rootAfter),
                    limb.mid(), deg(t.midBefore), deg(t.midAfter), limb.foot()));
            // Only present once a frame has been drawn; a NaN ground height under it prints as
            // "none within 8".
            if (t.rendered != null) {
                sb.append(String.format(Locale.ROOT, "\n  drawn foot (last frame) %s  %s  ground under it=%s",
                        fmt(t.rendered), t.renderedInside ? "INSIDE A BLOCK" : "free",
                        Double.isNaN(t.groundUnderRendered) ? "none within 8"
                                : String.format(Locale.ROOT, "%.3f", t.groundUnderRendered)));
            }
        }
        // The gait intensities are appended even when no limb produced a block.
        LegGait g = rig.gait;
        sb.append(String.format(Locale.ROOT, "\ngait: lift=%.2f sway=%+.2f stride=%+.2f"
                        + " | front lift=%.2f sway=%+.2f stride=%+.2f | rear lift=%.2f sway=%+.2f stride=%+.2f",
                g.lift(), g.sway(), g.stride(), g.frontLift(), g.frontSway(), g.frontStride(),
                g.rearLift(), g.rearSway(), g.rearStride()));
        return sb.toString();
    }

    /**
     * Heights use three decimals; NaN prints as " - ".
     */
    private static String h(double y) {
        return Double.isNaN(y) ? " - " : String.format(Locale.ROOT, "%.3f", y);
    }

    /** A stored XYZ rotation in radians, printed in degrees (" - " when absent). */
    private static String deg(float[] r) {
        return r == null ? " - " : String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)°",
                Math.toDegrees(r[0]), Math.toDegrees(r[1]), Math.toDegrees(r[2]));
    }

    /** The in-world crosses: the home (grey), the foot target (green) and the ground under
     *  the foot target (blue). */
    static void drawFoot(int id, Vec3 home, LimbState st) {
        // Without a foot target nothing is drawn, not even the home cross.
        if (st.footTarget == null) return;
        LegReachDebugRenderer.cross(id, home.x, home.y, home.z, 0.1f, 0.5f, 0.5f, 0.5f);
        Vec3 pivot = st.footTarget;
        LegReachDebugRenderer.cross(id, pivot.x, pivot.y, pivot.z, 0.15f, 0.2f, 1.0f, 0.2f);
        // The ground cross sits at the target's X and Z but at the ground height, and is omitted
        // when that height is NaN.
        if (!Double.isNaN(st.groundY))
            LegReachDebugRenderer.cross(id, pivot.x, st.groundY, pivot.z, 0.1f, 0.3f, 0.3f, 1.0f);
    }

    /** Debug skeleton: the leg (yellow root-mid, orange mid-eff), every posed descendant of
     *  the mid joint (cyan joints, magenta membranes) and the end bone's own axes from its
     *  world matrix (X red, Y green, Z blue). */
    static void collectDebugLines(int id, Vec3 body, Bone root, Bone mid, Bone eff) {
        Vec3 h = at(id, root.getName(), body), k = at(id, mid.getName(), body), f = at(id, eff.getName(), body);
        // If any of the three leg bones has no world position, the whole skeleton for this limb is
        // skipped.
        if (h == null || k == null || f == null) return;
        LegReachDebugRenderer.line(id, h.x, h.y, h.z, k.x, k.y, k.z, 1f, 1f, 0f);
        LegReachDebugRenderer.line(id, k.x, k.y, k.z, f.x, f.y, f.z, 1f, 0.5f, 0f);
        // Descendants hang off the mid joint, so the bones beyond the knee, end bone included, are
        // drawn as well.
        addDescendants(id, body, mid);
        // Without a world matrix for the end bone, the leg lines stay drawn but its axes are not.
        Matrix4f w = BonePalettes.worldMatrix(id, eff.getName());
        if (w == null) return;
        axis(id, f, w, 1, 0, 0, 1f, 0f, 0f);
        axis(id, f, w, 0, 1, 0, 0f, 1f, 0f);
        axis(id, f, w, 0, 0, 1, 0f, 0f, 1f);
    }

    /** Lines from a joint to each of its posed children, descending recursively; membrane
     *  bones are drawn magenta and not descended into, all others cyan. */
    private static void addDescendants(int id, Vec3 body, Bone bone) {
        // An unresolved bone ends the recursion for its whole subtree.
        Vec3 p = at(id, bone.getName(), body);
        if (p == null) return;
        for (Bone c : bone.getChildBones()) {
            Vec3 cp = at(id, c.getName(), body);
            // A child without a position is skipped, along with everything below it.
            if (cp == null) continue;
            // The membrane test is a case-insensitive substring match on the child's name.
            boolean membrane = c.getName().toLowerCase(Locale.ROOT).contains("membrane");
            if (membrane) {
                LegReachDebugRenderer.line(id, p.x, p.y, p.z, cp.x, cp.y, cp.z, 1f, 0f, 1f);
                continue;
            }
            LegReachDebugRenderer.line(id, p.x, p.y, p.z, cp.x, cp.y, cp.z, 0f, 1f, 1f);
            addDescendants(id, body, c);
        }
    }

    private static void axis(int id, Vec3 p, Matrix4f w, float ax, float ay, float az,
                             float r, float g, float b) {
        // transformDirection ignores the matrix's translation, so only the bone's orientation and
        // scale shape the axis.
        Vector3f dir = w.transformDirection(new Vector3f(ax, ay, az));
        // A near-zero axis is skipped rather than normalized, then every drawn axis is rescaled to
        // length 0.35.
        if (dir.lengthSquared() < 1e-9f) return;
        dir.normalize().mul(0.35f);
        LegReachDebugRenderer.line(id, p.x, p.y, p.z, p.x + dir.x, p.y + dir.y, p.z + dir.z, r, g, b);
    }

    private static Vec3 at(int id, String bone, Vec3 body) {
        // The body position goes through FootingStand.mc before the lookup, and the result comes
        // back through FootingStand.core; null propagates so callers can skip the bone.
        var p = BonePalettes.worldPosition(id, bone, FootingStand.mc(body));
        return p == null ? null : FootingStand.core(p);
    }

    /**
     * Vectors print with three decimals and a locale-independent dot; null prints as " - ".
     */
    private static String fmt(Vec3 v) {
        return v == null ? " - " : String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }

}
