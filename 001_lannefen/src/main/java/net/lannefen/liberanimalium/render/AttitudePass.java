package net.lannefen.liberanimalium.render;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.anim.core.limb.AttitudeSolver;
import net.lannefen.liberanimalium.anim.core.limb.LimbDebug;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.rig.Footing;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.anim.rig.RiggedBody;
import net.lannefen.liberanimalium.body.anim.DriveStage;
import net.lannefen.liberanimalium.body.anim.binding.AnimSignals;
import net.lannefen.liberanimalium.body.anim.binding.StateSnapshot;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;

/**
 * {@code render/AttitudePass.java} — the rig pass that makes the whole body
 * stand to, and lean along, the ground beneath it.
 *
 * <p>{@link AttitudeSolver} does the arithmetic once per tick; this pass hands
 * it the body, runs it, and poses the first bone of the {@code root} chain
 * with the answer each frame.
 *
 * <p>The per-body state lives on the body's {@link AttitudeComponent}; the
 * static reads below expose it to the body-state pass and the overlay.
 */
public final class AttitudePass implements RigPass {
    /**
     * Null until this rig has written a pose for the body, or when the body has no attitude
     * component.
     */
    public static Attitude.Applied applied(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        return st == null || !st.wrote ? null : st.applied;
    }

    /** @return the written roll in radians, lean included, this frame; {@code 0} before this rig has run. */
    public static double rollRadians(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        // Lean is added onto the terrain roll here; use terrainRollRadians for roll without lean.
        return st == null || !st.wrote ? 0 : st.roll + st.lean;
    }

    /** @return the written pitch in degrees, this frame; {@code 0} before this rig has run. */
    public static float pitchDegrees(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        return st == null || !st.wrote ? 0 : (float) Math.toDegrees(st.pitch);
    }

    /** @return the written pitch in radians; {@code 0} before this rig has run. Pair with {@link #terrainRollRadians}. */
    public static double terrainPitchRadians(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        return st == null || !st.wrote ? 0 : st.pitch;
    }

    /** @return the written roll in radians, lean excluded; {@code 0} before this rig has run. */
    public static double terrainRollRadians(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        return st == null || !st.wrote ? 0 : st.roll;
    }

    /** @return {@code true} once this body has walked off solid ground. */
    public static boolean dropping(FaunaBase fauna) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        // Unlike the other reads, this one does not wait for the first write.
        return st != null && st.dropping;
    }

    /**
     * @return the height shift at {@code partialTick}, interpolated from the
     *         previous to the current eased height; {@code 0} before this rig
     *         has run or while it is not shifting.
     */
    public static double shiftAt(FaunaBase fauna, float partialTick) {
        AttitudeComponent st = AttitudeComponent.of(fauna);
        if (st == null || !st.wrote || !st.shifting) return 0;
        // If the solver already stepped on the body's current tick, ease from the previous height.
        // Otherwise it has not stepped yet, so both ends are the current height and the shift
        // holds still.
        double from = st.tick == fauna.tickCount ? st.heightO : st.height;
        Footing foot = fauna.footing();
        return Attitude.shift(from, st.height, foot.yo(), foot.y(), partialTick);
    }

    /** @return the rig pass's name — {@code "attitude"}. */
    @Override
    public String name() {
        return "attitude";
    }

    /**
     * Measures, eases, and writes this frame's attitude and body-state.
     *
     * @param frame the shared frame composing this pose
     */
    @Override
    public void solve(RigFrame frame) {
        JsonObject cfg = frame.steps.attitude;
        // A missing attitude block turns the pass off. So does "enabled": false; the flag defaults
        // to on.
        if (cfg == null || !flag(cfg, "enabled", true)) return;

        // The first bone of the root chain carries the body.
        List<String> root = frame.spec.chain("root");
        if (root.isEmpty()) return;
        String boneName = root.get(0);
        Bone bone = frame.skeleton.getBoneOrNull(boneName);
        // The root bone must exist in the skeleton and have an entry in the write map, or nothing
        // is posed.
        if (bone == null || !frame.write.has(boneName)) return;

        // Non-fauna rigged bodies are still posed; only the configured solve, the blended sample
        // tick and the overlay need a FaunaBase.
        FaunaBase body = frame.body instanceof FaunaBase f ? f : null;
        net.minecraft.world.entity.Entity entity = frame.body.animEntity();
        // The per-body state lives on the body's attitude component.
        net.lannefen.liberanimalium.chassis.component.AttitudeComponent st
                = AttitudeComponent.of(frame.body);
        if (st == null) return;
        // Rebuilt whenever the root chain's first bone changes. It starts at the bone's rest
        // position with zero rotation.
        if (st.applied == null || !st.applied.bone().equals(boneName)) {
            st.applied = new Attitude.Applied(boneName, bone.restX(),
                    bone.restY(), bone.restZ(), 0, 0, 0);
        }

        // The solver advances once per tick; frames in between only pose.
        int curTick = entity != null ? entity.tickCount : frame.body.animTick();
        if (st.tick != curTick) {
            // The tick is stamped before solving, so later frames on this tick only pose, even if
            // the solve below throws.
            st.tick = curTick;
            // Fauna bodies get the configured solve, other rigged bodies the
            // generic one.
            if (body != null) {
                AttitudeSolver.tick(new RigAttitudeBody(body, entity), cfg, st);
            } else AttitudeSolver.tickGeneric(
                    new RigAttitudeBody(frame.body, entity), st);
            // The body-state target steps on the same tick.
            RiggedBody rigged = frame.body;
            // The snapshot and step-permission suppliers are handed over unevaluated. A non-fauna
            // body yields no snapshot and may step only if its animStepsAllowed says so.
            AttitudeSolver.stepBody(frame.steps.body, st,
                    () -> rigged instanceof FaunaBase f ? StateSnapshot.from(f) : null,
                    AnimSignals.queryKeys(),
                    () -> rigged.animStepsAllowed() || rigged instanceof FaunaBase f
                            && DriveStage.clipSteps(f));
        }

        // Pick this frame's sample tick, then pose the root bone at the
        // interpolated stand height and yaw.
        float pt = Attitude.sampleTick(body != null && PoseInterpolator.blended(body),
                frame.partialTick);
        Footing stand = frame.footing();
        // Without a footing, both ends read the drawn height, so nothing is interpolated and yaw
        // stays 0.
        double yO = stand != null ? stand.yo() : frame.drawnPosition.y;
        double y  = stand != null ? stand.y()  : frame.drawnPosition.y;
        // rotLerp takes the short way round, so a yaw crossing ±180° does not spin the whole
        // circle.
        float yaw = stand != null ? net.minecraft.util.Mth.rotLerp(frame.partialTick,
                stand.yawO(), stand.yaw()) : 0;
        // NaN stands in for the box height when there is no entity. A false return skips the
        // overlay as well.
        if (!AttitudeSolver.pose(st, cfg, frame.write, boneName, bone, pt,
                yO, y, yaw, frame.modelToStand(),
                entity == null ? Double.NaN : entity.getBbHeight())) return;

        // Debug overlay on the RIG layer.
        if (body != null && net.lannefen.liberanimalium.debug.client
                .FaunaLayers.drawing(net.lannefen.liberanimalium.debug.client
                        .FaunaLayers.RIG)) draw(body, st,
                net.minecraft.util.Mth.lerp(pt, st.pitchO, st.pitch),
                net.minecraft.util.Mth.lerp(pt, st.rollO, st.roll));
    }

    /**
     * The pass's body-side half: applies the body-state carried by the last
     * step to this frame's write map.
     */
    public static void applyBody(RigFrame frame) {
        net.lannefen.liberanimalium.chassis.component.AttitudeComponent st =
                AttitudeComponent.of(frame.body);
        if (st != null) AttitudeSolver.applyBody(st, frame.steps.body,
                frame.partialTick, frame.write, frame.skeleton);
    }

    // ---- body-state reads for the pose overlay ------------------------------

    /** The body-state writes of the last step, keyed by bone name. */
    public static Map<String, float[]> bodyWrites(FaunaBase fauna) {
        net.lannefen.liberanimalium.chassis.component.AttitudeComponent st =
                AttitudeComponent.of(fauna);
        // The empty map returned when there is no component is immutable.
        return st == null ? Map.of() : st.bodyWrites;
    }

    // ---- debug drawing -------------------------------------------------------

    /**
     * Draws each probe's ground mark (green where ground was found, amber over
     * a void, red at a wall) and its ray range, then the tilted box and its
     * centre mark in magenta.
     */
    private static void draw(FaunaBase fauna,
            net.lannefen.liberanimalium.chassis.component.AttitudeComponent st,
            double pitch, double roll) {
        int id = fauna.getId();
        Footing f = fauna.footing(); // world home for model-local targets
        for (int i = 0; i < st.probes.length; i++) {
            Attitude.Probe p = st.probes[i];
            if (p == null) continue;   // not asked
            // NaN ground marks a probe that found no floor.
            boolean onFloor = !Double.isNaN(st.grounds[i]);
            // A probe without ground is marked at the centre height.
            double y = onFloor ? st.grounds[i] : st.centreY;
            cross(f, id, p.x(), y, p.z(), 0.25f,
                    onFloor ? 0.2f : 1f, onFloor ? 1f : st.voids[i] ? 0.85f : 0.2f, 0.2f);
            // The probe's ray range, from its band below the centre to its
            // start above it.
            line(f, id, p.x(), st.centreY - st.bands[i], p.z(),
                    p.x(), st.centreY + st.starts[i], p.z(), 0.3f, 0.3f, 0.6f);
        }
        // The box sits at the cross's height, or the centre height if none.
        double py = Double.isNaN(st.cross.height()) ? st.centreY
                : st.cross.height();
        // Corners in the heading frame, tilted by pitch and roll.
        float yaw = f.yaw();
        double sin = Math.sin(Math.toRadians(yaw));
        double cos = Math.cos(Math.toRadians(yaw));
        // The box is symmetric front to back, using the longer of the two arms. For example, a
        // forward arm of 1.2 and a back arm of 0.8 draw ±1.2.
        double halfF = Math.max(st.forwardArm, st.backArm), halfR = st.sideArm;
        double[][] boxC = {{halfR, halfF}, {-halfR, halfF},
            {-halfR, -halfF}, {halfR, -halfF}};
        double[] bx = new double[4], by = new double[4], bz = new double[4];
        for (int i = 0; i < 4; i++) {
            double r = boxC[i][0], fw = boxC[i][1];
            // At yaw 0, sin is 0 and cos is 1, so a corner lands at (centreX − r, centreZ + fw):
            // forward is +Z and the right arm points to −X.
            bx[i] = st.centreX + fw * -sin + r * -cos;
            bz[i] = st.centreZ + fw *  cos + r * -sin;
            by[i] = py - fw * Math.tan(pitch) + r * Math.tan(roll);
        }
        for (int i = 0; i < 4; i++) {
            // Wrapping the index back to 0 closes the loop on the last edge.
            int j = (i + 1) % 4;
            line(f, id, bx[i], by[i], bz[i], bx[j], by[j], bz[j], 1f, 0, 1f);
        }
        // The box's centre.
        cross(f, id, st.centreX, py, st.centreZ, 0.2f, 1f, 0, 1f);
    }

    private static void cross(Footing f, int id, double mx, double my,
            double mz, float size, float r, float g, float b) {
        // The marks are model-local, and the footing places them in the world.
        net.minecraft.world.phys.Vec3 w = f.toWorld(
                new net.minecraft.world.phys.Vec3(mx, my, mz));
        net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer
                .cross(id, w.x, w.y, w.z, size, r, g, b);
    }

    private static void line(Footing f, int id, double ax, double ay,
            double az, double bx, double by, double bz,
            float r, float g, float b) {
        net.minecraft.world.phys.Vec3 a = f.toWorld(
                new net.minecraft.world.phys.Vec3(ax, ay, az));
        net.minecraft.world.phys.Vec3 bb = f.toWorld(
                new net.minecraft.world.phys.Vec3(bx, by, bz));
        net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer
                .line(id, a.x, a.y, a.z, bb.x, bb.y, bb.z, r, g, b);
    }

    // ---- debug text ------------------------------------------------------------

    /**
     * A textual picture of the last measurement — probe offsets, ground
     * heights, the sensed gradient, probed height, damped orientation,
     * applied rotation.
     */
    public static String snapshot(FaunaBase fauna) {
        net.lannefen.liberanimalium.chassis.component.AttitudeComponent st =
                AttitudeComponent.of(fauna);
        // Without a component there is nothing to report, so a hint is returned instead.
        if (st == null) return "no attitude has run for this entity"
                + " (no steps.attitude block, or no root chain)";
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT keeps '.' as the decimal mark whatever the user's locale.
        sb.append(String.format(java.util.Locale.ROOT,
                "gate=%s forced=%s%s | writes: %s | probes fwd=%.2f"
                        + " back=%.2f side=%.2f box reach=%.2f max slope=%.0f\u00b0"
                        + " | %s",
                st.gate, AttitudeSolver.forced(),
                st.falling ? (st.dropping
                                ? " ALOFT, walked off (no rays, height carried with the entity, feet let go)"
                                : " ALOFT (no rays, height carried with the entity)")
                        : "",
                st.writes == null ? "?" : st.writes,
                st.forwardArm, st.backArm, st.sideArm, st.reach,
                Math.toDegrees(st.maxSlope),
                st.reused > 0 ? "still: answers reused " + st.reused + " ticks"
                        : "cast this tick"));
        // The sensed cross: pitch and roll with their directions, height and
        // gradient.
        sb.append(String.format(java.util.Locale.ROOT,
                "\n  cross pitch=%s (%s) roll=%s (%s) height=%s"
                        + " | gradient (%.3f, %.3f) per block",
                deg(st.cross.pitch()), st.cross.along(),
                deg(st.cross.roll()), st.cross.across(),
                Double.isNaN(st.cross.height()) ? " - "
                        : String.format(java.util.Locale.ROOT, "%.2f", st.cross.height()),
                st.cross.gradX(), st.cross.gradZ()));
        sb.append(String.format(java.util.Locale.ROOT,
                "\n  lean v=%.3f \u03c9=%s asked=%s | body (eased) pitch=%s roll=%s"
                        + " lean=%s height=%s | jitter pitch %s/tick | hold %s",
                st.speed, deg(st.yawRate), deg(st.leanRaw),
                deg(st.pitch), deg(st.roll), deg(st.lean),
                Double.isNaN(st.height) ? " - " : String.format(
                        java.util.Locale.ROOT, "%.2f", st.height),
                deg(st.jitterPitch), LimbDebug.shift ? "on" : "off"));
        sb.append(String.format(java.util.Locale.ROOT,
                "\n  wrote=%s rot=(%s, %s, %s) pos=(%.2f, %.2f, %.2f) px",
                st.wrote, deg(st.write.rotX()), deg(st.write.rotY()),
                deg(st.write.rotZ()), st.write.posX(), st.write.posY(),
                st.write.posZ()));
        sb.append(String.format(java.util.Locale.ROOT, "\n  centre (%.2f, %.2f, %.2f):",
                st.centreX, st.centreY, st.centreZ));
        // Slot i is labelled PROBE_NAMES[i], so the probe array must not be longer than the five
        // names.
        for (int i = 0; i < st.probes.length; i++) {
            Attitude.Probe p = st.probes[i];
            if (p == null) {
                sb.append(' ').append(PROBE_NAMES[i]).append("[not asked]");
            } else sb.append(String.format(java.util.Locale.ROOT,
                    " %s[x%.2f z%.2f %s dig \u2264%.2f down %.2f]",
                    PROBE_NAMES[i], p.x(), p.z(),
                    // A probe without ground reads as a void or a wall.
                    Double.isNaN(st.grounds[i]) ? (st.voids[i] ? "VOID" : "WALL, abstains")
                            : String.format(java.util.Locale.ROOT,
                                    "ground=%.2f (%+.2f)",
                                    st.grounds[i], st.grounds[i] - st.centreY),
                    st.ups[i], st.bands[i]));
        }
        return sb.toString();
    }

    /**
     * The names follow probe slot order.
     */
    private static final String[] PROBE_NAMES
            = {"front", "back", "left", "right", "centre"};

    private static String deg(double rad) {
        // NaN reads as " - "; other values print as signed degrees to one decimal place.
        return Double.isNaN(rad) ? " - "
                : String.format(java.util.Locale.ROOT, "%+.1f\u00b0",
                        Math.toDegrees(rad));
    }

    // ---- config reads --------------------------------------------------------

    private static double num(JsonObject cfg, String key, double fallback) {
        // A missing key, a null config or a non-primitive value falls back. A non-numeric string
        // primitive makes Gson throw.
        return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
                ? cfg.get(key).getAsDouble() : fallback;
    }

    private static double share(JsonObject cfg, String key, boolean fallback) {
        return Attitude.share(cfg == null ? null : cfg.get(key), fallback);
    }

    private static boolean flag(JsonObject cfg, String key, boolean fallback) {
        // Gson reads a non-boolean primitive as text, so only a case-insensitive "true" gives
        // true. A number such as 1 reads false.
        return cfg != null && cfg.has(key) && cfg.get(key).isJsonPrimitive()
                ? cfg.get(key).getAsBoolean() : fallback;
    }
}
