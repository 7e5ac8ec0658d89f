/*
 * Turns each limb's last leg solve into debug output: a multi-line text snapshot built from every
 * limb's LimbTrace and the rig's gait, plus world-space crosses and lines sent to
 * LegReachDebugRenderer. The text path reads only the rig and each limb's state and trace, so the
 * trace must already be filled by a solve. The drawing paths look bones up through BonePalettes by
 * id and bone name, and they skip quietly whenever a world position or matrix is not available.
 */
package net.lannefen.liberanimalium.render.limbs;

import java.util.Locale;

import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.FootStep;
import net.lannefen.liberanimalium.anim.rig.GaitSpec;
import net.lannefen.liberanimalium.anim.rig.LimbDef;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.render.BonePalettes;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class LimbReadout {

    private LimbReadout() {
    }

    /**
     * A per-limb text readout of the last solve, followed by the gait read. Legs without a
     * foot target are skipped.
     */
    static String snapshot(LimbRig rig) {
        StringBuilder sb = new StringBuilder();
        // Set by the first limb whose trace has a drawn position, so the frame header line appears
        // at most once, ahead of that limb's block.
        boolean frame = false;
        for (Limb leg : rig.limbs) {
            LimbDef limb = leg.def;
            LimbState st = leg.st;
            if (st.footTarget == null) continue;
            LimbTrace t = st.trace;
            if (!frame && t.drawn != null) {
                frame = true;
                sb.append(String.format(Locale.ROOT,
                        "frame: tick=%d pt=%.2f drawn=%s entity=%s yaw=%.1f | "
                                + "model origin in world=%s (floor at drawn.y) | model up in world=%s",
                        t.tick, t.partial, fmt(t.drawn), fmt(t.entity), t.yaw,
                        fmt(t.originWorld), fmt(t.upWorld)));
            }
            // Each limb's block opens with its name and foot bone, whether it splays, its reach
            // bounds or "OFF", its zone, and the skip reason if the trace recorded one.
            sb.append(String.format(Locale.ROOT,
                    "\n%s (%s)%s reach %s zone=%.2f%s",
                    limb.name(), limb.foot(),
                    limb.splay() ? " [splay]" : " [follows body]",
                    limb.reach() ? String.format(Locale.ROOT, "up=%.1f down=%.1f", limb.reachUp(), limb.reachDown())
                            : "OFF (pins and steps only)",
                    limb.zone(), t.skipped == null ? "" : " - " + t.skipped));
            sb.append(String.format(Locale.ROOT,
                    "\n  clip foot %s  above floor=%+.3f  | body foot %s | home %s",
                    fmt(t.clipFoot), t.clipAbove, fmt(t.bodyFoot), fmt(t.home)));
            // A NaN ground-under-home means the probe found no surface in its band, so the foot
            // falls back to the clip's own foot.
            sb.append(String.format(Locale.ROOT,
                    "\n  ground: under home=%s %s  eased=%s",
                    h(t.groundHome), Double.isNaN(t.groundHome)
                            ? "(none in the band: the clip's foot)" : "(reachable)",
                    h(t.groundEased)));
            // The dig and drop limits are offsets from the probe start: with rayFrom 64.5 and
            // upMax 1.0 the dig top reads 65.5. The tilt angles are stored in radians and
            // converted to degrees here, and an infinite ceiling prints as "none".
            sb.append(String.format(Locale.ROOT,
                    "\n  probe: start y=%.3f (tilted %+.3f by pitch %+.1f° roll %+.1f°) %s | dig up to y=%.3f (max %.1f over the floor, roof over the body %s) | drop to y=%.3f",
                    t.rayFrom, t.tilt, Math.toDegrees(t.tiltPitch), Math.toDegrees(t.tiltRoll), t.buried ? "BURIED - dug up" : "in air - dropped",
                    t.rayFrom + t.upMax, limb.reachUp(),
                    Double.isInfinite(t.ceiling) ? "none" : String.format(Locale.ROOT, "at y=%.3f", t.ceiling),
                    t.rayFrom - t.rayDown));
            // The foot mode is chosen in three ways: no step mode and planted gives PLANTED; no
            // step mode and not planted gives CLIP, with NaN plant share or release shown as a
            // dash or left out; otherwise the switch reports the PINNED or PACED step.
            sb.append(String.format(Locale.ROOT,
                    "\n  foot: %s | steps %s",
                    t.mode == null && t.planted
                            ? String.format(Locale.ROOT,
                            "PLANTED at %s |pin-clip|=%.3f, the clip carries it back at %.2f of the body's speed",
                            fmt(t.pin), t.homeDist, t.plantShare)
                            : t.mode == null
                            ? String.format(Locale.ROOT,
                            "CLIP (its clip height over the eased ground; back through the body at %s of its speed, last plant let go by %s)%s",
                            Double.isNaN(t.plantShare) ? " - "
                                    : String.format(Locale.ROOT, "%.2f", t.plantShare),
                            t.plantReleased,
                            Double.isNaN(t.release) ? ""
                                    : String.format(Locale.ROOT, " releasing a pin k=%.2f", t.release))
                            : switch (t.mode) {
                        case PINNED -> String.format(Locale.ROOT,
                                "PINNED at %s |pin-home|=%.3f trigger=%s adjacent free=%b supported=%b why=%s",
                                fmt(t.pin), t.homeDist,
                                Double.isNaN(t.triggerRadius) ? " - "
                                        : String.format(Locale.ROOT, "%.2f", t.triggerRadius),
                                t.pairFree, t.supported, t.why);
                        case PACED -> String.format(Locale.ROOT,
                                "PACED STEP s=%.2f -> %s", t.stepProgress, fmt(t.stepTarget));
                    },
                    t.steps ? "allowed by the held state" : "not allowed (no held state declares steps)"));
            // Shows the chain from the tick-scoped correction kept in the limb state, to the tick
            // target, to the interpolated frame target.
            sb.append(String.format(Locale.ROOT,
                    "\n  correction (tick) %s -> tick target %s -> frame target %s",
                    fmt(st.correction), fmt(t.target0), fmt(t.target)));
            // A NaN half-stride means no stride was computed, and the whole stride line is left
            // out.
            if (!Double.isNaN(t.half)) {
                GaitSpec g = rig.spec.gait;
                // The stride floor and cap are gait-spec shares of the reach circle: a floor share
                // of 0.2 on a reach of 1.5 prints 0.30. The leash comes from FootStep for this
                // limb's zone.
                sb.append(String.format(Locale.ROOT,
                        "\n  stride: %s | reach circle %.2f about the hip (leg straight %.2f) | "
                                + "from the home the circle allows %.2f of trail and %.2f of lead | "
                                + "lead %s of half %.2f (floor %.2f .. cap %.2f of the reach; the speed over %d ticks between) | "
                                + "repositions past %.2f behind (the zone, capped by the trail), leash %.2f",
                        t.striding ? "STRIDING" : "standing steps",
                        t.reach, t.straight, t.trailMax, t.leadMax,
                        Double.isNaN(t.aheadOf) ? " - " : String.format(Locale.ROOT, "%.2f", t.aheadOf),
                        t.half, g.strideFloor() * t.reach, g.strideShare() * t.reach, g.strideTicks(),
                        t.triggerRadius,
                        FootStep.leash(g, limb.zone())));
            }
            // The out-of-reach flag compares hip-to-target against the straight-leg length when it
            // is known, and against the bone sum l1 plus l2 when it is not.
            sb.append(String.format(Locale.ROOT,
                    "\n  leg: hip %s knee(anim) %s foot(anim) %s l1=%.3f l2=%.3f reach=%.3f |hip->target|=%.3f%s",
                    fmt(t.hip), fmt(t.kneeAnim), fmt(t.foot0), t.l1, t.l2, t.l1 + t.l2, t.hipToTarget,
                    t.hipToTarget > (Double.isNaN(t.straight) ? t.l1 + t.l2 : t.straight) ? " OUT OF REACH (clamped)" : ""));
            if (t.endSolved != null) {
                sb.append(String.format(Locale.ROOT,
                        "\n  solve: knee %s end %s", fmt(t.kneeSolved), fmt(t.endSolved)));
            }
            // Which fold line is written depends on the definition: with no knee bone named, the
            // mid bone is the hinge; with one named, the knee folds and the mid bone (the ankle)
            // turns the opposite way.
            if (!Double.isNaN(t.foldDeg) && limb.knee() == null) {
                sb.append(String.format(Locale.ROOT,
                        "%n  hinge: %s folded %+.1f deg (+ closes) about %s",
                        limb.mid(), t.foldDeg,
                        t.hingeKnown ? "the clip's own bend, remembered"
                                : "its X axis (no clip has bent this knee yet)"));
            } else if (!Double.isNaN(t.foldDeg)) {
                sb.append(String.format(Locale.ROOT,
                        "%n  z-leg: knee %s folded %+.1f deg, ankle %s the other way",
                        limb.knee(), t.foldDeg, limb.mid()));
            }
            // Rotations before and after the write are stored in radians and printed in degrees; a
            // missing array prints as a dash.
            sb.append(String.format(Locale.ROOT,
                    "\n  wrote: %s rot %s->%s | %s rot %s->%s | %s sole locked to the clip",
                    limb.root(), deg(t.rootBefore), deg(t.rootAfter),
                    limb.mid(), deg(t.midBefore), deg(t.midAfter),
                    limb.foot()));
            if (t.rendered != null) {
                sb.append(String.format(Locale.ROOT,
                        "\n  drawn foot (last frame) %s  %s  ground under it=%s",
                        fmt(t.rendered), t.renderedInside ? "INSIDE A BLOCK" : "free",
                        Double.isNaN(t.groundUnderRendered) ? "none within 8" : String.format(Locale.ROOT, "%.3f", t.groundUnderRendered)));
            }
        }
        // The gait line is added once after all limbs, so a rig with no targeted limbs still
        // yields this line alone.
        LimbReachComponent.Gait g = rig.gait;
        sb.append(String.format(Locale.ROOT,
                "\ngait: lift=%.2f sway=%+.2f stride=%+.2f | front lift=%.2f sway=%+.2f stride=%+.2f | rear lift=%.2f sway=%+.2f stride=%+.2f",
                g.lift(), g.sway(), g.stride(),
                g.frontLift(), g.frontSway(), g.frontStride(),
                g.rearLift(), g.rearSway(), g.rearStride()));
        return sb.toString();
    }

    /**
     * Formats a height, with NaN, meaning no value, shown as a dash.
     */
    private static String h(double y) {
        return Double.isNaN(y) ? " - " : String.format(Locale.ROOT, "%.3f", y);
    }

    private static String deg(float[] r) {
        return r == null ? " - "
                : String.format(Locale.ROOT, "(%.1f,%.1f,%.1f)°",
                Math.toDegrees(r[0]), Math.toDegrees(r[1]), Math.toDegrees(r[2]));
    }

    /**
     * Draws a small grey cross at the home point and a larger green cross at the foot target. When
     * a ground height was captured, it also draws a blue cross at that height directly under the
     * target.
     */
    static void drawFoot(int id, Vec3 home, LimbState st) {
        if (st.footTarget == null) return;
        LegReachDebugRenderer.cross(id, home.x, home.y, home.z, 0.10f, 0.5f, 0.5f, 0.5f);
        Vec3 pivot = st.footTarget;
        LegReachDebugRenderer.cross(id, pivot.x, pivot.y, pivot.z, 0.15f, 0.2f, 1f, 0.2f);
        if (!Double.isNaN(st.groundY)) {
            LegReachDebugRenderer.cross(id, pivot.x, st.groundY, pivot.z, 0.10f, 0.3f, 0.3f, 1f);
        }
    }

    /**
     * Draws the leg chain in world space: hip to knee in yellow, knee to foot in orange. Then it
     * draws every bone hanging below the mid bone, and finally a red, green and blue axis triad at
     * the foot. Nothing is drawn if any of the three bone positions is missing.
     */
    static void collectDebugLines(int id, Vec3 body, AzBone root, AzBone mid, AzBone eff) {
        Vec3 h = BonePalettes.worldPosition(id, root.getName(), body);
        Vec3 k = BonePalettes.worldPosition(id, mid.getName(), body);
        Vec3 f = BonePalettes.worldPosition(id, eff.getName(), body);
        if (h == null || k == null || f == null) return;

        LegReachDebugRenderer.line(id, h.x, h.y, h.z, k.x, k.y, k.z, 1f, 1f, 0f);
        LegReachDebugRenderer.line(id, k.x, k.y, k.z, f.x, f.y, f.z, 1f, 0.5f, 0f);
        addDescendants(id, body, mid);

        // The triad needs the foot's world matrix; without it, the lines already drawn stay and
        // only the axes are skipped.
        Matrix4f w = BonePalettes.worldMatrix(id, eff.getName());
        if (w == null) return;
        axis(id, f, w, 1, 0, 0, 1, 0, 0);
        axis(id, f, w, 0, 1, 0, 0, 1, 0);
        axis(id, f, w, 0, 0, 1, 0, 0, 1);
    }

    /**
     * Walks the child bones depth first and links each to its parent. Children whose names contain
     * "membrane" get a magenta line and are not descended into; every other child gets a cyan line
     * and is recursed.
     */
    private static void addDescendants(int id, Vec3 body, AzBone bone) {
        Vec3 p = BonePalettes.worldPosition(id, bone.getName(), body);
        if (p == null) return;
        for (AzBone c : bone.getChildBones()) {
            Vec3 cp = BonePalettes.worldPosition(id, c.getName(), body);
            // A child with no world position is skipped along with its whole subtree.
            if (cp == null) continue;
            if (c.getName().toLowerCase(Locale.ROOT).contains("membrane")) {
                LegReachDebugRenderer.line(id, p.x, p.y, p.z, cp.x, cp.y, cp.z, 1f, 0f, 1f);
                continue;
            }
            LegReachDebugRenderer.line(id, p.x, p.y, p.z, cp.x, cp.y, cp.z, 0f, 1f, 1f);
            addDescendants(id, body, c);
        }
    }

    /**
     * Maps a unit local axis through the bone's world matrix to find its world direction. It then
     * draws that direction from the point at a fixed length of 0.35, whatever scale the matrix
     * carries.
     */
    private static void axis(int id, Vec3 p, Matrix4f w, float ax, float ay, float az,
                             float r, float g, float b) {
        Vector3f dir = w.transformDirection(new Vector3f(ax, ay, az));
        // A direction of near-zero length cannot be normalized, so that axis is dropped rather
        // than drawn.
        if (dir.lengthSquared() < 1e-9f) return;
        dir.normalize().mul(0.35f);
        LegReachDebugRenderer.line(id, p.x, p.y, p.z, p.x + dir.x(), p.y + dir.y(), p.z + dir.z(), r, g, b);
    }

    /**
     * Vectors print to three decimals with the root locale, so decimal points stay dots whatever
     * the client's locale; null prints as a dash.
     */
    private static String fmt(Vec3 v) {
        return v == null ? " - " : String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", v.x, v.y, v.z);
    }
}
