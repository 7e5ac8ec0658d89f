package net.lannefen.liberanimalium.render;

import com.mojang.logging.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import net.lannefen.liberanimalium.anim.core.limb.LimbDef;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

import net.lannefen.liberanimalium.anim.rig.Attitude;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.AttitudeComponent;
import net.lannefen.liberanimalium.chassis.component.LimbReachComponent;
import net.lannefen.liberanimalium.debug.client.LegReachDebugRenderer;
import net.lannefen.liberanimalium.platform.event.ClientEvents;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * {@code /rig body watch}: every frame of one body's core transform, with the
 * kind of behaviour a frozen number could not show — whether it bounces, and
 * how far the draw diverges from where collisions put the hitbox.
 *
 * <p>The drawn position is recovered from the rendered pose itself:
 * {@link #heldOffset} walks the bones on the root bone's ancestor path, then
 * maps the result through the live model-to-world transform. Every frame
 * carries whether the stance was evaluated, and the stats count those frames.
 *
 * <p>Off by default.
 */
public final class BodyWatch {

    /** Rolling window the stats cover, in frames. */
    static final int WINDOW = 600;
    /** Frames each trace strip draws. */
    static final int TRACE = 180;
    /** Frames of in-world trail: 1 s. */
    static final int TRAIL = 60;
    /** Blocks — a held-position step this large that REVERSES is a bounce. */
    static final double BOUNCE = 0.03;
    /** Blocks — held position vs the asked hitbox height that counts a miss. */
    static final double MISS = 0.05;
    /** Degrees — an asked-pitch step larger than this between ticks counts as
     *  a target jump. */
    static final double TARGET_JUMP_DEG = 2.0;
    /** GUI pixels per block in the trace. */
    static final double PX_PER_BLOCK = 14.0;
    /** GUI pixels per degree of pitch in the trace. */
    static final double PX_PER_DEG = 0.5;
    static final int TRACE_H = 34;
    /** Feet named in every row. */
    static final int FEET = 4;

    private BodyWatch() {
    }

    public static void clientInit() {
        ClientEvents.HUD_AFTER_HOTBAR.register(BodyWatch::onRenderGui);
    }

    /** The stance read-back for one frame: attitude, probes, torso ends and feet. */
    record Pose(double pitchDeg, double rollDeg, double leanDeg,
                double askPitchDeg, double askRollDeg, double askHeight,
                double[] grounds, double[] starts, int reused,
                double frontY, double backY,
                String[] feet, double[] footY, double[] footTarget, double[] footGround) {
    }

    /**
     * One rendered frame.
     *
     * @param frameId     {@link PerfClock#frameId()} — the join key to the perf CSV
     * @param tick        {@code entity.tickCount} (two frames can share one)
     * @param pt          partial tick
     * @param evaluated   whether the stance was evaluated this frame
     * @param blended     {@link PoseInterpolator} reported a blend
     * @param ridden      the body carries a passenger
     * @param transport   the body's transport mode
     * @param flying      the body is flying
     * @param onGround    the body is on the ground
     * @param gate        the attitude gate is on
     * @param falling     the attitude reports falling
     * @param hitboxY     {@code lerp(yOld, y, pt)}
     * @param heightO     stance target height, previous tick
     * @param height      stance target height, latest tick
     * @param expected    {@code lerp(heightO, height, pt)}, or NaN when the
     *                    attitude wrote nothing
     * @param heldX       drawn X
     * @param heldY       drawn floor height — {@link #heldOffset} applied to
     *                    the hitbox position
     * @param heldZ       Z counterpart
     * @param bobY        {@code bobY} this same frame, in world Y — it is
     *                    inside {@code heldY}; this names its share
     * @param stackY      Y translation of the model-to-world transform
     * @param pose        the rendered pose
     * @param body        fired body animations, channel by channel
     */
    record Frame(int frameId, int tick, float pt, boolean evaluated, boolean blended, boolean ridden,
                 String transport, boolean flying, boolean onGround, boolean gate, boolean falling,
                 double x, double z, double y, double yo, double yOld, double hitboxY,
                 double heightO, double height, double expected,
                 double heldX, double heldY, double heldZ, double bobY, double stackY,
                 Pose pose, String body) {

        /** What drawing shows over collision truth. */
        double lift() {
            return heldY - hitboxY;
        }

        /** The lift the attitude asked for. */
        double asked() {
            return Double.isNaN(expected) ? Double.NaN : expected - hitboxY;
        }

        /** Held position, without the bob, vs the asked height; {@code expected}
         *  already interpolates at {@code pt}. */
        double miss() {
            return Double.isNaN(expected) ? Double.NaN : heldY - bobY - expected;
        }

        /** {@code y} moved more than 0.3 from {@code yo}: a stair/slab snap moved the hitbox. */
        boolean stepping() {
            return Math.abs(y - yo) > 0.3;
        }
    }

    // ---- state --------------------------------------------------------------

    /** Never watching: {@code MIN_VALUE} sits outside the id space entities
     *  draw from, so a stale id can never wake the watch up. */
    private static int watched = Integer.MIN_VALUE;
    private static String watchedName = "";

    private static final ArrayDeque<Frame> FRAMES = new ArrayDeque<>();
    /** (tick, pt bits) of the last frame recorded, so a repeated call within
     *  one frame is recorded once. */
    private static long lastKey = Long.MIN_VALUE;

    private static BufferedWriter csv;
    private static Path csvPath;
    private static int csvRows;
    private static int lastConsoleTick = Integer.MIN_VALUE;

    static final String HEADER = header();

    /**
     * Column order must match writeCsv exactly. Each foot adds four columns (name, y, target,
     * ground), so FEET = 4 adds 16.
     */
    private static String header() {
        StringBuilder h = new StringBuilder(
            "frame,tick,pt,evaluated,blended,ridden,transport,flying,on_ground,gate,falling,"
                + "x,z,y,yo,y_old,hitbox_y,height_o,height,expected,held_x,held_y,held_z,"
                + "bob_y,stack_y,lift,asked,miss,jump,"
                + "pitch_deg,roll_deg,lean_deg,ask_pitch_deg,ask_roll_deg,ask_height,"
                + "g_front,g_back,g_left,g_right,start_front,start_back,start_left,start_right,"
                + "probes_reused,front_y,back_y");
        for (int i = 1; i <= FEET; i++) {
            h.append(",foot").append(i).append(",foot").append(i).append("_y,foot").append(i)
                .append("_target,foot").append(i).append("_ground");
        }
        h.append(",body");
        return h.toString();
    }

    // ---- control ------------------------------------------------------------

    /** Starts watching this body, fresh; returns the watch file, or null when
     *  it could not be opened. */
    public static Path start(int entityId, String name) {
        // Ends any earlier watch first, so only one body is watched and only one file is open at a
        // time.
        stop();
        watched = entityId;
        watchedName = name;
        FRAMES.clear();
        // Cleared so the first frame of a new watch is not dropped as a repeat of the last frame
        // of the old one.
        lastKey = Long.MIN_VALUE;
        lastConsoleTick = Integer.MIN_VALUE;
        var opened = WatchFiles.open("bodywatch", name, entityId, HEADER, LOGGER, "[BodyWatch]");
        csv = opened == null ? null : opened.writer();
        csvPath = opened == null ? null : opened.path();
        csvRows = 0;
        return csvPath;
    }

    public static void stop() {
        // csvPath and csvRows are kept, so file() and rows() still report the finished watch after
        // it stops.
        watched = Integer.MIN_VALUE;
        FRAMES.clear();
        WatchFiles.close(csv);
        csv = null;
    }

    public static boolean watching(int entityId) {
        return watched == entityId;
    }

    public static Path file() {
        return csvPath;
    }

    public static int rows() {
        return csvRows;
    }

    /** The body left: if it is the watched one, the watch stops. */
    static void forget(int entityId) {
        if (watched == entityId) {
            LOGGER.debug("[BodyWatch] {} left; the watch stopped ({} rows in {})",
                watchedName, csvRows, csvPath);
            stop();
        }
    }

    // ---- sampler ------------------------------------------------------------

    /**
     * Records one drawn frame of the body; a second call with the same tick
     * and partial tick is ignored.
     */
    static void sample(FaunaBase body, Skeleton model, float partialTick, boolean evaluated) {
        // Packs the tick into the high 32 bits and the raw float bits of the partial tick into the
        // low 32; the mask stops a negative bit pattern from sign-extending over the tick. For
        // example, tick 5 at pt 0.5f gives 0x00000005_3F000000. Equal keys mean the same drawn
        // instant, so the frame is recorded only once.
        long key = ((long) body.tickCount << 32) | (Float.floatToRawIntBits(partialTick) & 0xffff_ffffL);
        if (key == lastKey) {
            return;
        }
        lastKey = key;

        AttitudeComponent st = AttitudeComponent.of(body);

        // --- the rendered pose -----------------------------------------------
        List<String> root = body.animRig().chain("root");
        Bone bone = root.isEmpty() || model == null ? null : model.getBoneOrNull(root.get(0));
        Matrix4f toWorld = FaunaProceduralAnimator.modelToWorld();

        double drawnX = Mth.lerp(partialTick, body.xOld, body.getX());
        double hitboxY = Mth.lerp(partialTick, body.yOld, body.getY());
        double drawnZ = Mth.lerp(partialTick, body.zOld, body.getZ());
        // Without a root bone, the held position is the hitbox position itself: lift is 0 and bobY
        // is 0.
        double heldX = drawnX, heldY = hitboxY, heldZ = drawnZ, bobY = 0;
        if (bone != null) {
            Vector3f held = heldOffset(toWorld, BoneFk.ancestorsTopDown(bone, model));
            heldX = drawnX + held.x;
            heldY = hitboxY + held.y;
            heldZ = drawnZ + held.z;
            float[] add = st == null ? null : st.bodyWrites.get(bone.getName());
            if (add != null) {
                // Index 4 of a body write is Y translation (0..2 are rotations, 3..5 translations;
                // see bodyChannels). The division takes model units at 16 per block.
                // transformDirection leaves out the translation, so only the transform's rotation
                // and scale carry the bob into world Y.
                bobY = toWorld.transformDirection(new Vector3f(0, add[4] / 16f, 0)).y;
            }
        }

        // --- stance targets ---------------------------------------------------
        double height = st == null ? Double.NaN : st.height;
        double heightO = st == null ? Double.NaN : st.heightO;
        // NaN unless the attitude wrote a usable height this tick, which makes asked() and miss()
        // empty as well. When there is no previous height, the latest one is used unlerped rather
        // than lerping from NaN.
        double expected = st != null && st.wrote && !Double.isNaN(height)
            ? (Double.isNaN(heightO) ? height : Mth.lerp(partialTick, heightO, height)) : Double.NaN;

        Pose pose = pose(body, model, st, toWorld, partialTick, hitboxY);

        Frame f = new Frame(PerfClock.frameId(), body.tickCount, partialTick, evaluated,
            PoseInterpolator.blended(body), body.isVehicle(), body.getTransportMode().name(),
            body.isFlying(), body.onGround(), st != null && st.gate, st != null && st.falling,
            body.getX(), body.getZ(), body.getY(), body.yo, body.yOld, hitboxY,
            heightO, height, expected, heldX, heldY, heldZ, bobY, toWorld.m31(), pose,
            bodyChannels(st));

        // Taken before the new frame is added, so the CSV jump column is this frame minus the
        // previous recorded one. On the first frame of a watch it is null and the column stays
        // empty.
        Frame prev = FRAMES.peekLast();
        FRAMES.addLast(f);
        // Trimming after the add keeps at most WINDOW frames. last(WINDOW) therefore always
        // returns the whole buffer.
        while (FRAMES.size() > WINDOW) {
            FRAMES.removeFirst();
        }
        writeCsv(f, prev);
        drawTrails(body.getId());
        if ((long) body.tickCount - lastConsoleTick >= 20) {
            lastConsoleTick = body.tickCount;
            LOGGER.debug("[BodyWatch] {} t={} last 1 s: {}", watchedName, body.tickCount,
                Stats.of(last(60)).line());
        }
    }

    /** Body-animation channel state this frame; empty when nothing is fired. */
    private static String bodyChannels(AttitudeComponent st) {
        if (st == null || st.bodyWrites.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Sorting by bone name keeps the channel order the same from frame to frame, so rows can
        // be compared as text. Each value holds six floats: 0..2 rotations in radians, written in
        // degrees, and 3..5 translations. Zeros are left out.
        for (var e : new TreeMap<>(st.bodyWrites).entrySet()) {
            float[] d = e.getValue();
            for (int i = 0; i < 6; i++) {
                if (d[i] != 0) {
                    double v = i < 3 ? Math.toDegrees(d[i]) : d[i];
                    if (out.length() > 0) {
                        out.append(';');
                    }
                    out.append(e.getKey()).append('.').append(i < 3 ? 'r' : 't').append("xyz".charAt(i % 3))
                        .append('=').append(String.format(Locale.ROOT, "%.3f", v));
                }
            }
        }
        return out.toString();
    }

    private static Pose pose(FaunaBase body, Skeleton model, AttitudeComponent st,
                             Matrix4f toWorld, float partialTick, double hitboxY) {
        double pitch = Double.NaN, roll = Double.NaN, lean = Double.NaN;
        double askPitch = Double.NaN, askRoll = Double.NaN, askHeight = Double.NaN;
        double[] grounds = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        double[] starts = {Double.NaN, Double.NaN, Double.NaN, Double.NaN};
        int reused = 0;
        if (st != null) {
            // The pipeline's own interpolation.
            float pt = Attitude.sampleTick(PoseInterpolator.blended(body), partialTick);
            pitch = Math.toDegrees(Mth.lerp(pt, st.pitchO, st.pitch));
            roll = Math.toDegrees(Mth.lerp(pt, st.rollO, st.roll));
            lean = Math.toDegrees(Mth.lerp(pt, st.leanO, st.lean));
            // The ask is the latest tick's raw value, not interpolated. It changes only when the
            // tick changes, which is why target jumps compare it only across ticks.
            askPitch = Math.toDegrees(st.cross.pitch());
            askRoll = Math.toDegrees(st.cross.roll());
            askHeight = st.cross.height();
            for (int i = 0; i < 4; i++) {
                grounds[i] = st.grounds[i];
                // starts are stored relative to centreY; adding it gives an absolute height that
                // can be compared with grounds.
                starts[i] = st.centreY + st.starts[i];
            }
            reused = st.reused;
        }

        // The torso ends the drawn pitch is made of, in drawn height — so a
        // pitch change against equal front/back heights is a rotation, and
        // unequal heights with no pitch change would be a TRANSLATION.
        double frontY = Double.NaN, backY = Double.NaN;
        List<String> spine = body.animRig().chain("spine");
        if (model != null && !spine.isEmpty()) {
            frontY = pivotY(toWorld, model, spine.get(0), hitboxY);
            backY = pivotY(toWorld, model, spine.get(spine.size() - 1), hitboxY);
        }

        String[] feet = new String[FEET];
        double[] footY = new double[FEET];
        double[] footTarget = new double[FEET];
        double[] footGround = new double[FEET];
        Arrays.fill(feet, "");
        Arrays.fill(footY, Double.NaN);
        Arrays.fill(footTarget, Double.NaN);
        Arrays.fill(footGround, Double.NaN);
        List<LimbDef> limbs = body.animSteps().limbs;
        LimbReachComponent reach = LimbReachComponent.of(body);
        // Uses at most FEET limbs. Missing feet keep "" and NaN, so every row has the same number
        // of columns.
        for (int i = 0; i < Math.min(FEET, limbs.size()); i++) {
            LimbDef limb = limbs.get(i);
            feet[i] = limb.name();
            if (model != null) {
                footY[i] = pivotY(toWorld, model, limb.foot(), hitboxY);
            }
            if (reach != null) {
                double[] w = reach.footWatch(limb.name());
                footTarget[i] = w[0];
                footGround[i] = w[1];
            }
        }
        return new Pose(pitch, roll, lean, askPitch, askRoll, askHeight, grounds, starts, reused,
            frontY, backY, feet, footY, footTarget, footGround);
    }

    /** Drawn height of one bone's pivot — the ancestor fold stopped at the
     *  bone's parent, applied to the bone's offset point. */
    private static double pivotY(Matrix4f toWorld, Skeleton model, String name, double hitboxY) {
        Bone b = model.getBoneOrNull(name);
        if (b == null) {
            return Double.NaN;
        }
        List<Bone> chain = BoneFk.ancestorsTopDown(b, model);
        Matrix4f accum = new Matrix4f();
        // Stops one short of the end so the bone's own rotation is left out of its pivot. The
        // parent's fold places the pivot, and the bone only turns about it. An empty chain runs no
        // steps.
        for (int i = 0; i < chain.size() - 1; i++) {
            BoneFk.mulLocal(accum, chain.get(i));
        }
        Vector3f p = toWorld.transformPosition(accum.transformPosition(BoneFk.offsetPoint(b)));
        return hitboxY + p.y;
    }

    /**
     * Where the pose of this bone chain DRAWS the entity, as a world offset:
     * the chain is folded with {@link BoneFk#mulLocal}, applied to the model
     * point the model-to-world transform maps to the origin, and mapped back
     * through that transform.
     */
    static Vector3f heldOffset(Matrix4f toWorld, List<Bone> chain) {
        Matrix4f accum = new Matrix4f();
        for (Bone b : chain) {
            BoneFk.mulLocal(accum, b);
        }
        // The model point that the model-to-world transform sends to the origin. With an empty
        // chain, or one whose bones carry no pose, accum is the identity and the result maps back
        // to a zero offset. Any nonzero offset therefore comes from the pose alone.
        Vector3f p = new Matrix4f(toWorld).invert().transformPosition(new Vector3f());
        return toWorld.transformPosition(accum.transformPosition(p));
    }

    // ---- file ---------------------------------------------------------------

    private static void writeCsv(Frame f, Frame prev) {
        if (csv == null) {
            return;
        }
        try {
            StringBuilder row = new StringBuilder(String.format(Locale.ROOT,
                // frame,tick,pt,evaluated,blended,ridden,transport,flying,on_ground,gate,falling,x,z,y,yo,y_old,hitbox_y,height_o,height,expected,held_x,held_y,held_z,bob_y,stack_y,lift,asked,miss,jump
                "%d,%d,%.3f,%d,%d,%d,%s,%d,%d,%d,%d,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%s,%s,%s,%.4f,%.4f,%.4f,%.4f,%.4f,%.4f,%s,%s,%s",
                f.frameId, f.tick, f.pt, f.evaluated ? 1 : 0, f.blended ? 1 : 0, f.ridden ? 1 : 0, f.transport,
                f.flying ? 1 : 0, f.onGround ? 1 : 0, f.gate ? 1 : 0, f.falling ? 1 : 0,
                f.x, f.z, f.y, f.yo, f.yOld, f.hitboxY,
                num(f.heightO), num(f.height), num(f.expected),
                f.heldX, f.heldY, f.heldZ, f.bobY, f.stackY,
                f.lift(), num(f.asked()), num(f.miss()),
                prev == null ? "" : String.format(Locale.ROOT, "%.4f", f.heldY - prev.heldY)));
            Pose p = f.pose;
            row.append(',').append(num(p.pitchDeg)).append(',').append(num(p.rollDeg)).append(',')
                .append(num(p.leanDeg)).append(',').append(num(p.askPitchDeg)).append(',')
                .append(num(p.askRollDeg)).append(',').append(num(p.askHeight));
            for (double g : p.grounds) {
                row.append(',').append(num(g));
            }
            for (double s : p.starts) {
                row.append(',').append(num(s));
            }
            row.append(',').append(p.reused).append(',').append(num(p.frontY)).append(',').append(num(p.backY));
            for (int i = 0; i < FEET; i++) {
                row.append(',').append(p.feet[i]).append(',').append(num(p.footY[i])).append(',')
                    .append(num(p.footTarget[i])).append(',').append(num(p.footGround[i]));
            }
            row.append(',').append(f.body);
            csv.write(row.append('\n').toString());
            csvRows++;
            // Flushing every 60 rows bounds what a crash can lose to fewer than 60 rows, without a
            // disk write on every frame.
            if (csvRows % 60 == 0) {
                csv.flush();
            }
        } catch (IOException e) {
            // Never let a write failure propagate into rendering; the file is dropped.
            LOGGER.warn("[BodyWatch] the watch file failed; the panel keeps running", e);
            WatchFiles.close(csv);
            csv = null;
        }
    }

    private static String num(double v) {
        // NaN is written as an empty cell, so "no value" never reads as a number in the CSV.
        return Double.isNaN(v) ? "" : String.format(Locale.ROOT, "%.4f", v);
    }

    // ---- stats --------------------------------------------------------------

    /** The last {@code n} frames, oldest first. */
    private static Frame[] last(int n) {
        int size = FRAMES.size();
        // When n is larger than the buffer, skip is 0 and every frame is returned.
        int skip = Math.max(0, size - n);
        Frame[] out = new Frame[size - skip];
        Iterator<Frame> it = FRAMES.iterator();
        for (int i = 0; i < skip; i++) {
            it.next();
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = it.next();
        }
        return out;
    }

    /** Held position steps more than {@link #BOUNCE} one way and then back:
     *  its first step is the previous frame's, its second is this frame's. */
    static boolean bounce(Frame[] s, int k) {
        // A reversal needs two steps, so the first two frames of any array never count. Example:
        // heldY 10.00, 10.05, 10.01 gives steps +0.05 and -0.04. Both exceed 0.03 and have
        // opposite signs, so it is a bounce if the three frames span at most one tick.
        if (k < 2) {
            return false;
        }
        double before = s[k - 1].heldY - s[k - 2].heldY;
        double after = s[k].heldY - s[k - 1].heldY;
        return Math.abs(before) > BOUNCE && Math.abs(after) > BOUNCE
            && before * after < 0
            // Only a reversal within at most one tick counts; a slower
            // oscillation is ordinary movement over time.
            && s[k].tick - s[k - 2].tick <= 1;
    }

    record Stats(int frames, int evaluated, int steps, int bounces, int misses,
                 double missMax, double jumpMax,
                 double liftMin, double liftMax, int gateOff, int falling, int flying,
                 int blended, int ridden,
                 double pitchMin, double pitchMax, double pitchStepMax, int targetJumps) {

        static Stats of(Frame[] s) {
            int ev = 0, steps = 0, bounces = 0, misses = 0, gateOff = 0, falling = 0, flying = 0;
            int blended = 0, ridden = 0, targetJumps = 0;
            double missMax = 0, jumpMax = 0, liftMin = Double.POSITIVE_INFINITY,
                liftMax = Double.NEGATIVE_INFINITY;
            double pitchMin = Double.POSITIVE_INFINITY, pitchMax = Double.NEGATIVE_INFINITY,
                pitchStepMax = 0;
            int lastStepTick = Integer.MIN_VALUE;
            for (int k = 0; k < s.length; k++) {
                Frame f = s[k];
                if (f.evaluated) {
                    ev++;
                }
                // A stair snap keeps y away from yo for every frame of that tick. Counting it once
                // per tick stops the high frame rate from inflating steps.
                if (f.stepping() && f.tick != lastStepTick) {
                    steps++;
                    lastStepTick = f.tick;
                }
                if (bounce(s, k)) {
                    bounces++;
                }
                double miss = f.miss();
                if (!Double.isNaN(miss)) {
                    missMax = Math.max(missMax, Math.abs(miss));
                    if (Math.abs(miss) > MISS) {
                        misses++;
                    }
                }
                if (k > 0) {
                    jumpMax = Math.max(jumpMax, Math.abs(f.heldY - s[k - 1].heldY));
                    // dp is NaN when either frame has no attitude, and such pairs are skipped.
                    double dp = f.pose.pitchDeg - s[k - 1].pose.pitchDeg;
                    if (!Double.isNaN(dp)) {
                        pitchStepMax = Math.max(pitchStepMax, Math.abs(dp));
                    }
                    // The asked pitch changes per tick, so compare it only
                    // where the tick changes.
                    if (f.tick != s[k - 1].tick) {
                        double dt = f.pose.askPitchDeg - s[k - 1].pose.askPitchDeg;
                        if (!Double.isNaN(dt) && Math.abs(dt) > TARGET_JUMP_DEG) {
                            targetJumps++;
                        }
                    }
                }
                if (!Double.isNaN(f.pose.pitchDeg)) {
                    pitchMin = Math.min(pitchMin, f.pose.pitchDeg);
                    pitchMax = Math.max(pitchMax, f.pose.pitchDeg);
                }
                // lift is never NaN, because heldY and hitboxY are always set.
                liftMin = Math.min(liftMin, f.lift());
                liftMax = Math.max(liftMax, f.lift());
                if (!f.gate) {
                    gateOff++;
                }
                if (f.falling) {
                    falling++;
                }
                if (f.flying) {
                    flying++;
                }
                if (f.blended) {
                    blended++;
                }
                if (f.ridden) {
                    ridden++;
                }
            }
            // With no frames, the infinities would reach the output; they are reported as zero
            // instead.
            if (s.length == 0) {
                liftMax = liftMin = 0;
            }
            // Only possible when no frame had a pitch: min is still +inf and max is still -inf.
            if (pitchMin > pitchMax) {
                pitchMin = pitchMax = 0;
            }
            return new Stats(s.length, ev, steps, bounces, misses, missMax, jumpMax,
                liftMin, liftMax, gateOff, falling, flying, blended, ridden,
                pitchMin, pitchMax, pitchStepMax, targetJumps);
        }

        String line() {
            return String.format(Locale.ROOT,
                "frames %d (eval %d, blended %d, ridden %d)  steps %d  BOUNCE %d  MISS %d (max %.3f)  jump<=%.3f  lift %.2f..%.2f  pitch %.1f..%.1f (frame step<=%.1f, target jumps %d)  gate-off %d  falling %d  flying %d",
                frames, evaluated, blended, ridden, steps, bounces, misses, missMax, jumpMax,
                liftMin, liftMax, pitchMin, pitchMax, pitchStepMax, targetJumps,
                gateOff, falling, flying);
        }
    }

    // ---- in-world trails ------------------------------------------------------

    private static void drawTrails(int entityId) {
        Frame[] s = last(TRAIL);
        for (int k = 1; k < s.length; k++) {
            Frame a = s[k - 1];
            Frame b = s[k];
            // k is counted within the trail window, so its first two segments are never marked
            // red, even when the frames before them would complete a bounce.
            boolean red = bounce(s, k);
            LegReachDebugRenderer.line(entityId, a.heldX, a.heldY, a.heldZ, b.heldX, b.heldY, b.heldZ,
                1f, red ? 0.2f : 0.3f, red ? 0.2f : 1f);
            // The grey line runs at hitbox height under the held X/Z, so the vertical gap between
            // the two lines is the lift.
            LegReachDebugRenderer.line(entityId, a.heldX, a.hitboxY, a.heldZ, b.heldX, b.hitboxY, b.heldZ,
                0.6f, 0.6f, 0.6f);
        }
    }

    // ---- HUD ------------------------------------------------------------------

    public static void onRenderGui(GuiGraphics g, float partialTick) {
        // MIN_VALUE is the not-watching sentinel set by stop().
        if (watched == Integer.MIN_VALUE) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int lineH = font.lineHeight;
        // max(290, 180 + 150) = 330 pixels, enough for the strip plus its range label.
        int panelW = Math.max(290, TRACE + 150);
        int x0 = g.guiWidth() - panelW - 4;
        int y = 4;
        // Five text lines, then four strips, each with a label line, TRACE_H pixels and a 2-pixel
        // gap. This matches what trace() advances per strip.
        int height = lineH * 5 + 4 * (TRACE_H + lineH + 2);
        g.fill(x0 - 2, y - 2, x0 + panelW + 2, y + height + 2, 0xC0101010);

        g.drawString(font, "BODY WATCH  " + watchedName, x0, y, 0xFFFFD060, false);
        y += lineH;
        g.drawString(font, "per frame  |  /rig body watch off  |  " + csvRows + " rows to file",
            x0, y, 0xFF909090, false);
        y += lineH;

        // The buffer never exceeds WINDOW, so this is every frame recorded.
        Frame[] all = last(WINDOW);
        if (all.length == 0) {
            g.drawString(font, "not drawn yet (is it in view?)", x0, y, 0xFFFF8080, false);
            return;
        }
        Stats st = Stats.of(all);
        // "steps" counts a stair/slab snap once per tick, however many frames show it.
        g.drawString(font, String.format(Locale.ROOT,
                "last %d frames: steps %d  BOUNCE %d  MISS %d  pitch %.0f..%.0f  target jumps %d",
                st.frames, st.steps, st.bounces, st.misses, st.pitchMin, st.pitchMax, st.targetJumps),
            x0, y, st.bounces + st.misses + st.targetJumps > 0 ? 0xFFFF6060 : 0xFF80FF80, false);
        y += lineH;

        Frame now = all[all.length - 1];
        g.drawString(font, String.format(Locale.ROOT,
                "%s  gate %s  falling %s  %s  %s  gate-off %d  falling %d  flying %d",
                now.transport, now.gate ? "on" : "OFF", now.falling ? "YES" : "no",
                now.blended ? "blended" : "per-frame", now.ridden ? "ridden" : "unridden",
                st.gateOff, st.falling, st.flying),
            x0, y, 0xFFB0B0B0, false);
        y += lineH + 2;

        Frame[] s = last(TRACE);
        y = trace(g, font, s, x0, y, "lift: drawn floor - hitbox", 0, lineH);
        y = trace(g, font, s, x0, y, "asked: attitude height - hitbox", 1, lineH);
        y = trace(g, font, s, x0, y, "pitch: drawn (cyan), asked (grey), deg", 2, lineH);
        trace(g, font, s, x0, y, "ends: torso front (cyan), back (green) - floor", 3, lineH);
    }

    /**
     * One trace strip, newest on the right, midline = zero.
     *
     * @param which 0 = lift, 1 = asked - hitbox, 2 = pitch against the ask,
     *              3 = torso ends above the floor
     */
    private static int trace(GuiGraphics g, Font font, Frame[] s, int x0, int y, String label,
                             int which, int lineH) {
        g.drawString(font, label, x0, y, 0xFFFFFFFF, false);
        y += lineH;
        g.fill(x0, y, x0 + TRACE, y + TRACE_H, 0x40FFFFFF);
        int mid = y + TRACE_H / 2;
        g.fill(x0, mid, x0 + TRACE, mid + 1, 0x60FFFFFF);

        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (int k = 0; k < s.length; k++) {
            Frame f = s[k];
            // One pixel per frame. A full set of TRACE frames fills the TRACE-pixel strip, with
            // the newest frame at the right edge.
            int px = x0 + k;
            if (f.stepping()) {
                g.fill(px, y, px + 1, y + 3, 0xFFFFFFFF); // a step, named
            }
            double v;
            double second = Double.NaN; // the second series, when there is one
            double scale = PX_PER_BLOCK;
            if (which == 0) {
                v = f.lift();
            } else if (which == 1) {
                v = f.asked();
            } else if (which == 2) {
                // Degrees, negated so "up" is a raised nose.
                v = -f.pose.pitchDeg;
                second = -f.pose.askPitchDeg;
                scale = PX_PER_DEG;
            } else {
                // Front end in the main colour, back end in green, both against
                // the drawn floor.
                v = f.pose.frontY - f.heldY;
                second = f.pose.backY - f.heldY;
            }
            if (Double.isNaN(v)) {
                g.fill(px, mid - 1, px + 1, mid + 2, 0xFFFF9030);
                continue;
            }
            lo = Math.min(lo, v);
            hi = Math.max(hi, v);
            if (!Double.isNaN(second)) {
                // Clamped to ±16 px. With TRACE_H 34 the midline sits at 17, so a clamped point
                // stays inside the strip. For example, 20° of pitch × 0.5 = 10 px, and a lift of
                // 0.5 block × 14 = 7 px.
                int dy2 = (int) Math.round(Mth.clamp(second * scale, -16.0, 16.0));
                g.fill(px, mid - dy2, px + 1, mid - dy2 + 1, which == 2 ? 0xFF909090 : 0xFF40FF60);
            }
            int dy = (int) Math.round(Mth.clamp(v * scale, -16.0, 16.0));
            // Priority is bounce, then gate off, then falling. Because k is counted within the
            // strip, its first two pixels are never bounce-red.
            int colour = bounce(s, k) ? 0xFFFF3030 // bounce
                : !f.gate ? 0xFFFF9030            // gate off
                : f.falling ? 0xFFFFE030          // falling
                : 0xFF40D0FF;                     // default
            // Screen y grows downward, so subtracting dy draws positive values above the midline.
            g.fill(px, mid - dy, px + 1, mid - dy + 1, colour);
        }
        // lo > hi only when every frame was NaN.
        String range = lo > hi ? " - "
            : String.format(Locale.ROOT, "%+.2f .. %+.2f", lo, hi);
        g.drawString(font, range, x0 + TRACE + 4, mid - lineH / 2, 0xFFB0B0B0, false);
        return y + TRACE_H + 2;
    }

    private static final Logger LOGGER = LogUtils.getLogger();
}
