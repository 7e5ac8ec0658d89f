/*
 * Records a per-tick CSV of body motion and per-limb stepping state for one watched entity at a
 * time, and prints a rolling debug summary. start opens the file and resets all counters. sample
 * then appends one body row, plus one row for each limb whose trace was solved on the current
 * tick. stop closes the file. Every row is sized by the header's column count, and the cell order
 * in sample must follow the header exactly. Per-limb tallies and body extremes collect in Second
 * records, and are logged and cleared once at least 20 ticks have passed.
 */
package net.lannefen.liberanimalium.render.limbs;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.lannefen.liberanimalium.anim.core.limb.FootStep;
import net.lannefen.liberanimalium.anim.core.limb.GaitSpec;
import net.lannefen.liberanimalium.anim.core.limb.LegGait;
import net.lannefen.liberanimalium.anim.core.limb.Limb;
import net.lannefen.liberanimalium.anim.core.limb.LimbRig;
import net.lannefen.liberanimalium.anim.core.limb.LimbState;
import net.lannefen.liberanimalium.anim.core.limb.LimbTrace;
import net.lannefen.liberanimalium.anim.core.math.Vec3;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.render.AttitudePass;
import net.lannefen.liberanimalium.render.WatchFiles;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LimbWatch {

    private static final Logger LOGGER = LoggerFactory.getLogger("LiberAnimalium/LimbWatch");

    private LimbWatch() {}

    /**
     * Integer.MIN_VALUE means no entity is watched; active and watching compare against it.
     */
    private static int watched = Integer.MIN_VALUE;
    private static String watchedName = "";
    /**
     * Null whenever no file is open, either because opening failed or because the watch stopped;
     * write then does nothing.
     */
    private static BufferedWriter csv;
    private static Path csvPath;
    private static int csvRows;

    /**
     * Tick of the last console summary; starting at Integer.MIN_VALUE makes the first sample print
     * one at once.
     */
    private static int lastConsoleTick = Integer.MIN_VALUE;

    /**
     * Per-limb tallies keyed by limb name; insertion order keeps the summary lines in the order
     * the limbs were first seen.
     */
    private static final Map<String, Second> LIMBS = new LinkedHashMap<>();

    /**
     * Tallies gathered between two console summaries. Min fields start at positive infinity and
     * max fields at negative infinity, so the first real value replaces them, while trailMax,
     * missMax and targetJumpMax start at zero.
     */
    private static final class Second {
        int ticks, pinned, paced, clip, planted, lifts, out;
        double trailMax, leadSum, missMax;
        double foldMin = Double.POSITIVE_INFINITY, foldMax = Double.NEGATIVE_INFINITY;
        double speedSum, vyMin = Double.POSITIVE_INFINITY, vyMax = Double.NEGATIVE_INFINITY;
        double pitchMin = Double.POSITIVE_INFINITY, pitchMax = Double.NEGATIVE_INFINITY;
        double targetJumpMax;

        void reset() {
            ticks = pinned = paced = clip = planted = lifts = out = 0;
            trailMax = leadSum = missMax = speedSum = targetJumpMax = 0;
            foldMin = vyMin = pitchMin = Double.POSITIVE_INFINITY;
            foldMax = vyMax = pitchMax = Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Any earlier watch is closed first, so at most one file is open. If WatchFiles.open returns
     * null, the watch still counts as active, samples still feed the console summary, and the
     * returned path is null.
     */
    public static Path start(int entityId, String name) {
        stop();
        watched = entityId;
        watchedName = name;
        LIMBS.clear();
        BODY.reset();
        lastConsoleTick = Integer.MIN_VALUE;
        var opened = WatchFiles.open("limbwatch", name, entityId, HEADER, LOGGER, "[LimbWatch]");
        csv = opened == null ? null : opened.writer();
        csvPath = opened == null ? null : opened.path();
        csvRows = 0;
        return csvPath;
    }

    /**
     * Leaves csvPath and csvRows alone, so file and rows keep describing the last run until the
     * next start.
     */
    public static void stop() {
        watched = Integer.MIN_VALUE;
        LIMBS.clear();
        WatchFiles.close(csv);
        csv = null;
    }

    public static boolean watching(int entityId) { return watched == entityId; }
    public static boolean active() { return watched != Integer.MIN_VALUE; }
    public static Path file() { return csvPath; }
    public static int rows() { return csvRows; }

    /**
     * Column order here is the contract for sample: body rows fill columns 0 to 21, and limb rows
     * fill 0 to 7 and then 22 to 60, with the rest left blank.
     */
    static final String HEADER =
            "tick,limb,regime,why,striding,still,steps_allowed,steps_moving,"
            + "x,y,z,speed,vy,forward_speed,lateral_speed,yaw,yaw_rate,terrain_pitch_deg,terrain_roll_deg,"
            + "gait_lift,gait_sway,gait_stride,"
            + "trail,side,lead,radius,leash,trail_max,lead_max,half,reach,straight,hip_to_target,out,"
            + "miss,fold_deg,step_lift,step_progress,supported,pair_free,"
            + "ground_home,ground_eased,ground_lift,reaching,asked,offset_y,"
            + "corr_x,corr_y,corr_z,pin_x,pin_y,pin_z,home_x,home_y,home_z,"
            + "target_x,target_y,target_z,target_jump,plant_share,plant_released";

    /**
     * 61 columns, and every row array is this long. A header name with no written cell stays
     * blank, while writing one cell too many overruns the array.
     */
    static final int COLUMNS = HEADER.split(",").length;

    /**
     * Body tallies for the current summary window, kept apart from the per-limb map.
     */
    private static final Second BODY = new Second();

    /**
     * Nothing here checks the watched id, so the caller picks which body to sample. Without an
     * open file the rows are dropped, but the tallies and the console summary still run.
     */
    static void sample(FaunaBase body, LimbRig rig) {
        int tick = body.tickCount;
        // Velocities are per-tick displacements from the previous position, so speed is horizontal
        // blocks per tick and vy is the vertical step.
        double vx = body.getX() - body.xo, vy = body.getY() - body.yo, vz = body.getZ() - body.zo;
        double speed = Math.hypot(vx, vz);
        double yawRad = Math.toRadians(body.yBodyRot);
        // Forward and right unit vectors from body yaw: at yaw 0, forward is (0, 1) along +z and
        // right is (-1, 0); at yaw 90, forward is (-1, 0). forward and lateral are the velocity's
        // dot products with these.
        double fx = -Math.sin(yawRad), fz = Math.cos(yawRad);
        double rx = -Math.cos(yawRad), rz = -Math.sin(yawRad);
        double forward = vx * fx + vz * fz, lateral = vx * rx + vz * rz;
        // wrapDegrees keeps the turn within -180..180, so going from 179 to -179 reads as a 2
        // degree turn, not -358.
        double yawRate = net.minecraft.util.Mth.wrapDegrees(body.yBodyRot - body.yBodyRotO);
        double pitch = Math.toDegrees(AttitudePass.terrainPitchRadians(body));
        double roll = Math.toDegrees(AttitudePass.terrainRollRadians(body));
        boolean allowed = body.animStepsAllowed(), moving = body.animStepsMoving();

        LegGait g = rig.gait;
        BODY.ticks++;
        BODY.speedSum += speed;
        BODY.vyMin = Math.min(BODY.vyMin, vy);
        BODY.vyMax = Math.max(BODY.vyMax, vy);
        BODY.pitchMin = Math.min(BODY.pitchMin, pitch);
        BODY.pitchMax = Math.max(BODY.pitchMax, pitch);

        Object[] body0 = new Object[COLUMNS];
        java.util.Arrays.fill(body0, "");
        int k = 0;
        // k += 4 leaves regime, why, striding and still blank on the body row.
        body0[k++] = tick; body0[k++] = "body"; k += 4;
        body0[k++] = allowed ? 1 : 0; body0[k++] = moving ? 1 : 0;
        body0[k++] = body.getX(); body0[k++] = body.getY(); body0[k++] = body.getZ();
        body0[k++] = speed; body0[k++] = vy; body0[k++] = forward; body0[k++] = lateral;
        body0[k++] = (double) body.yBodyRot; body0[k++] = yawRate; body0[k++] = pitch; body0[k++] = roll;
        body0[k++] = g.lift(); body0[k++] = g.sway(); body0[k++] = g.stride();
        write(body0);

        for (Limb L : rig.limbs) {
            LimbState st = L.st;
            LimbTrace t = st.trace;
            // Limbs with no foot target, or whose trace was written on an earlier tick, are
            // skipped so that no stale record is mixed into this tick.
            if (st.footTarget == null || t.tick != tick) continue;

            FootStep step = st.step;
            // Precedence: an off-reach skip wins, then pinned (split by step mode), then a non-NaN
            // release, then planted; anything else is CLIP.
            String regime = t.skipped != null && t.skipped.startsWith("reach off") ? "OFF"
                    : t.pinned ? step.mode == FootStep.Mode.PACED ? "PACED" : "PINNED"
                    : !Double.isNaN(t.release) ? "RELEASE"
                    : t.planted ? "PLANT" : "CLIP";

            double trail = Double.NaN, side = Double.NaN, lead = Double.NaN;
            // Pin minus home on the horizontal plane, measured against the travel direction.
            // Example: velocity (0.2, 0) and offset (-0.3, 0.1) give lead = -0.06 / 0.2 = -0.3,
            // trail 0.3, side = |0 - 0.02| / 0.2 = 0.1.
            if (t.pin != null && t.home != null) {
                double dx = t.pin.x - t.home.x, dz = t.pin.z - t.home.z;
                if (speed > 1e-6) {
                    lead = (dx * vx + dz * vz) / speed;
                    trail = -lead;
                    side = Math.abs(dx * vz - dz * vx) / speed;
                } else {
                    trail = Math.hypot(dx, dz);
                    side = 0; lead = -trail;
                }
            }

            // out is false when straight is NaN, since no reach limit was recorded.
            boolean out = !Double.isNaN(t.straight) && t.hipToTarget > t.straight;
            // miss is how far the solved end lands from the target, and jump is how far the foot
            // target moved from its previous value; each is NaN when a vector is missing.
            double miss = t.endSolved == null || t.target == null ? Double.NaN : t.endSolved.distanceTo(t.target);
            double jump = st.footTargetO == null || st.footTarget == null
                    ? Double.NaN : st.footTarget.distanceTo(st.footTargetO);

            Second s = LIMBS.computeIfAbsent(L.def.name(), n -> new Second());
            s.ticks++;
            // Only PINNED, PACED and PLANT have their own counters, so OFF and RELEASE rows land
            // in the clip count.
            if (regime.equals("PINNED")) { s.pinned++; }
            else if (regime.equals("PACED")) { s.paced++; }
            else if (regime.equals("PLANT")) { s.planted++; }
            else { s.clip++; }
            if (t.why != null && t.why != FootStep.Trigger.NONE) s.lifts++;
            if (out) s.out++;
            if (!Double.isNaN(trail)) s.trailMax = Math.max(s.trailMax, trail);
            // Lead is summed only on PINNED ticks, and the summary divides it by the pinned count,
            // giving the mean lead while pinned.
            if (!Double.isNaN(lead) && regime.equals("PINNED")) s.leadSum += lead;
            if (!Double.isNaN(miss)) s.missMax = Math.max(s.missMax, miss);
            if (!Double.isNaN(t.foldDeg)) {
                s.foldMin = Math.min(s.foldMin, t.foldDeg);
                s.foldMax = Math.max(s.foldMax, t.foldDeg);
            }
            if (!Double.isNaN(jump)) s.targetJumpMax = Math.max(s.targetJumpMax, jump);

            Object[] row = new Object[COLUMNS];
            java.util.Arrays.fill(row, "");
            int i = 0;
            row[i++] = tick;
            row[i++] = L.def.name();
            row[i++] = regime;
            row[i++] = t.why == null ? "" : t.why.name();
            row[i++] = t.striding ? 1 : 0;
            row[i++] = t.still ? 1 : 0;
            row[i++] = allowed ? 1 : 0;
            row[i++] = moving ? 1 : 0;
            // the body columns in between stay blank on limb rows
            i = 22;
            // Index 22 is the trail column; from here each cell follows HEADER in order, up to
            // plant_released at 60.
            row[i++] = trail;
            row[i++] = side;
            row[i++] = lead;
            row[i++] = t.triggerRadius;
            // The leash is only computed for pinned feet; other regimes leave the column blank.
            row[i++] = t.pinned ? leash(rig, L, t) : Double.NaN;
            row[i++] = t.trailMax;
            row[i++] = t.leadMax;
            row[i++] = t.half;
            row[i++] = t.reach;
            row[i++] = t.straight;
            row[i++] = t.hipToTarget;
            row[i++] = out ? 1 : 0;
            row[i++] = miss;
            row[i++] = t.foldDeg;
            row[i++] = step.lift;
            row[i++] = step.progress;
            row[i++] = t.supported ? 1 : 0;
            row[i++] = t.pairFree ? 1 : 0;
            row[i++] = t.groundHome;
            row[i++] = t.groundEased;
            row[i++] = t.lift;
            row[i++] = t.reaching ? 1 : 0;
            row[i++] = t.asked;
            row[i++] = t.offset == null ? Double.NaN : t.offset.y;
            row[i++] = st.correction.x;
            row[i++] = st.correction.y;
            row[i++] = st.correction.z;
            // c writes a blank cell for a null pin, home or target instead of reading a field of
            // null.
            row[i++] = c(t.pin, 0);
            row[i++] = c(t.pin, 1);
            row[i++] = c(t.pin, 2);
            row[i++] = c(t.home, 0);
            row[i++] = c(t.home, 1);
            row[i++] = c(t.home, 2);
            row[i++] = c(st.footTarget, 0);
            row[i++] = c(st.footTarget, 1);
            row[i++] = c(st.footTarget, 2);
            row[i++] = jump;
            row[i++] = t.plantShare;
            row[i++] = t.plantReleased.name();
            write(row);
        }

        // The subtraction is done in long so the Integer.MIN_VALUE start cannot overflow. The
        // summary fires once at least 20 ticks have passed since the last one, and then clears
        // every tally.
        if ((long) tick - lastConsoleTick >= 20) {
            lastConsoleTick = tick;
            // Averages guard against zero counts, and an empty fold range prints " - " rather than
            // infinity.
            LOGGER.debug("[LimbWatch] {} t={} body last {} ticks: speed {} vy {}..{} terrain pitch {}..{} steps allowed={} moving={}",
                    watchedName, tick, BODY.ticks, f(BODY.ticks == 0 ? 0 : BODY.speedSum / BODY.ticks),
                    f(BODY.vyMin), f(BODY.vyMax), f(BODY.pitchMin), f(BODY.pitchMax), allowed, moving);
            for (var e : LIMBS.entrySet()) {
                Second s = e.getValue();
                LOGGER.debug("[LimbWatch] {} {}: pinned {} paced {} planted {} clip {} of {} ticks, {} lifts, trail max {}, lead mean {}, out of reach {} ticks, miss max {}, fold {}..{} deg, target jump max {}",
                        watchedName, e.getKey(), s.pinned, s.paced, s.planted, s.clip, s.ticks, s.lifts,
                        f(s.trailMax), f(s.pinned == 0 ? 0 : s.leadSum / s.pinned),
                        s.out, f(s.missMax),
                        s.foldMin == Double.POSITIVE_INFINITY ? " - " : f(s.foldMin),
                        s.foldMax == Double.NEGATIVE_INFINITY ? " - " : f(s.foldMax), f(s.targetJumpMax));
                s.reset();
            }
            BODY.reset();
        }
    }

    /**
     * Falls back to the zone's plain leash when the foot isn't striding or no trailMax was
     * recorded. Otherwise the stride leash gets the trigger radius, half, and trailMax scaled by
     * strideShare.
     */
    private static double leash(LimbRig rig, Limb L, LimbTrace t) {
        GaitSpec g = rig.gaitSpec;
        if (!t.striding || Double.isNaN(t.trailMax)) return FootStep.leash(g, L.def.zone());
        return FootStep.strideLeash(g, L.def.zone(), t.triggerRadius, t.half, g.strideShare() * t.trailMax);
    }

    // One row: plain comma separation with Double.NaN written blank.
    private static void write(Object[] cells) {
        // Integers and strings go out as their text. Double and Float go through n, so NaN becomes
        // a blank cell and numbers get three decimals with a dot in any locale.
        if (csv == null) return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) sb.append(',');
            Object c = cells[i];
            if (c instanceof Double d) sb.append(n(d));
            else if (c instanceof Float fl) sb.append(n(fl));
            else sb.append(c);
        }
        sb.append('\n');
        // A failed write stops the whole watch, which nulls csv, so later rows are dropped instead
        // of failing again.
        try { csv.write(sb.toString()); csvRows++; }
        catch (IOException e) {
            LOGGER.warn("[LimbWatch] write failed; the watch stopped", e);
            stop();
        }
    }

    private static String n(double v) { return Double.isNaN(v) ? "" : String.format(Locale.ROOT, "%.3f", v); }
    private static String c(Vec3 v, int i) { return v == null ? "" : String.format(Locale.ROOT, "%.3f", i == 0 ? v.x : i == 1 ? v.y : v.z); }
    /**
     * Unlike n, this prints NaN as text, since it serves only the console summary.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.3f", v); }
}
