package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.lannefen.liberanimalium.anim.clip.ClipPlayer;
import net.lannefen.liberanimalium.anim.core.clip.Clip;
import net.lannefen.liberanimalium.anim.core.clip.Track;
import net.lannefen.liberanimalium.anim.core.math.LookFrame;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneFk;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.EyesSpec;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaAnimator;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaHeadTrackingSystem;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * Moves and scales pupil bones so the eyes follow the gaze inside their sockets
 * and widen or narrow with the eye mood.
 */
final class EyesPass implements RigPass {
    /** A measured pupil: outward axis and sign, lateral axes, half size, socket room and centre offset. */
    record Eye(String pupil, int out, float outSign, int width, int length,
                       float[] half, float[] lo, float[] hi, float[] middle) {}

    static final double YOKE_CANT_MIN = 0.25;              // how far toward the front the folding side must lean to count

    /** Channels written per pupil: position (0-2) and scale (3-5). */
    private static final BoneAxis[] CHANNELS = {
            BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z,
            BoneAxis.SCALE_X, BoneAxis.SCALE_Y, BoneAxis.SCALE_Z};

    @Override
    public String name() {
        return "eyes";
    }

    @Override
    public void solve(RigFrame frame) {
        if (!(frame.body instanceof FaunaBase body)) {
            return;
        }
        EyesSpec spec = frame.spec.eyes();
        if (spec.isEmpty()) {
            return;
        }
        // Sleeping or incapacitated bodies keep their eyes as animated.
        if (body.hasFaunaPose(PoseFlag.SLEEPING) || body.getSyncedIsIncapacitated()) {
            return;
        }
        List<Eye> eyes = shape(frame, spec);
        if (eyes.isEmpty()) {                                // no geometry-backed pupil this rig
            return;
        }

        float mood = body.eyeState().mood(frame.partialTick);
        double[] fallback = gaze(body, frame.partialTick);
        // A lateral gaze component equal to reach maps to full travel. With a range of 30 degrees,
        // reach is 0.5, so a lateral 0.25 gives half of travel.
        double reach = Math.sin(spec.range() * Mth.DEG_TO_RAD);
        for (Eye eye : eyes) {
            Bone pupil = frame.skeleton.getBoneOrNull(eye.pupil());
            if (pupil == null) {
                continue;
            }
            // A pupil under a tracked head follows that head's own angles; others use the body gaze.
            float[] own = ownHead(frame, body, pupil);
            double[] look = own != null ? headGaze(body, frame.partialTick, own) : fallback;
            // toModel composes every chain entry above the pupil, and its transpose carries the
            // look vector back into the pupil's parent frame.
            double[] g = LookFrame.apply(LookFrame.transpose(toModel(frame.skeleton, pupil)), look);

            // Gaze component along the eye's outward axis; negative means the look points behind the socket.
            double along = g[eye.out() - 0] * eye.outSign();

            double[] moved = {g[0], g[1], g[2]};
            // Only the lateral part moves the pupil; gaze never shifts the outward axis.
            moved[eye.out()] = 0.;
            double[] yoke = along < 0 ? yokedSide(headToEye(frame, pupil), eye.out(), eye.outSign(), g) : null;
            if (yoke != null) {
                // Reflect the lateral gaze so it no longer points against the folding side.
                double back = moved[0] * yoke[0] + moved[1] * yoke[1] + moved[2] * yoke[2];
                if (back < 0) {
                    for (int a = 0; a < 3; a++) {
                        // yoke has unit length, so this reflects moved across the plane normal to
                        // yoke. A component of -0.3 along yoke becomes +0.3, and the rest is
                        // unchanged.
                        moved[a] -= 2 * back * yoke[a];
                    }
                }
            } else if (along < 0) {
                // Otherwise normalize the lateral part so a look behind the socket pushes to the edge.
                double across = Math.sqrt(moved[0] * moved[0] + moved[1] * moved[1] + moved[2] * moved[2]);
                // Below this size the lateral part has no direction and is left as is. Otherwise
                // the unit length, divided by a reach below 1, clamps to full travel.
                if (across > 1.0e-6) {
                    for (int a = 0; a < 3; a++) {
                        moved[a] /= across;
                    }
                }
            }

            // Channels that a playing clip keys on this pupil keep their authored values.
            int keyed = keyedByClip(body, eye.pupil());
            float[] shift = new float[3];
            float[] scale = {1f, 1f, 1f};
            if ((keyed & SCALE_KEYED) == 0) {
                // narrow and wide hold the width scale at index 0 and the length scale at index 1.
                scale[eye.width()] = toward(mood, spec.narrow()[0], spec.wide()[0]);
                scale[eye.length()] = toward(mood, spec.narrow()[1], spec.wide()[1]);
            }
            // Every axis gets the centring correction below, the outward one included; only
            // lateral axes get a gaze shift. A middle of 0.1 at scale 0.8 adds 0.02.
            for (int axis = 0; axis < 3; axis++) {
                // Lateral axes: cap the scale to the socket opening, then shift within the room left.
                if (axis != eye.out()) {
                    // The nearer wall sets the opening on both sides: lo -0.2 and hi 0.15 give
                    // 0.15.
                    float opening = Math.max(0, Math.min(-eye.lo()[axis], eye.hi()[axis]));
                    if (eye.half()[axis] > 0) {
                        // Widening is capped at the socket opening. A pupil already larger than
                        // its opening is capped at 1 rather than shrunk to fit. Half 0.1 and
                        // opening 0.15 cap the scale at 1.5.
                        scale[axis] = Math.min(scale[axis], Math.max(opening, eye.half()[axis]) / eye.half()[axis]);
                    }
                    // The scaled pupil's leftover room is never negative, and the overflow still
                    // lets an edge gaze move it slightly.
                    float room = Math.max(0, opening - eye.half()[axis] * scale[axis]) + EDGE_OVERFLOW;
                    float gaze = (float) Mth.clamp(moved[axis] / reach, -1, 1) * spec.travel();
                    // A travel above 1 can push gaze past ±1, and this second clamp keeps the
                    // shift within room.
                    shift[axis] = Mth.clamp(gaze, -1, 1) * room;
                }
                // Keep the scaled pupil centred on its box rather than on its pivot.
                shift[axis] += eye.middle()[axis] * (1f - scale[axis]);
            }
            // A clip that moves the pupil gets no shift from this pass.
            if ((keyed & POSITION_KEYED) != 0) {
                // This also drops the centring correction, so a pupil moved by a clip stays
                // exactly where the clip put it.
                shift = new float[3];
            }

            // Offsets are in blocks; position channels take pixels, with X flipped.
            float[] mem = MEMORY.computeIfAbsent(body.getId(), id -> new HashMap<>())
                    .computeIfAbsent(eye.pupil(), p -> unset());
            write(frame, eye.pupil(), mem, 0, -shift[0] * 16f, false);
            write(frame, eye.pupil(), mem, 1, shift[1] * 16f, false);
            write(frame, eye.pupil(), mem, 2, shift[2] * 16f, false);
            for (int axis = 0; axis < 3; axis++) {
                write(frame, eye.pupil(), mem, 3 + axis, scale[axis], true);
            }
        }
    }

    /**
     * This is the only place MEMORY shrinks; an entity id that is never forgotten keeps its
     * entries.
     */
    static void forget(int entityId) {
        MEMORY.remove(entityId);
    }

    /** Fresh memory: no value read back yet (NaN), applied shares zero. */
    private static float[] unset() {
        // Slots 0-5 start as NaN so the first write never treats a channel as already holding our
        // output.
        float[] mem = new float[12];
        Arrays.fill(mem, 0, 6, Float.NaN);
        return mem;
    }

    /**
     * Applies a share to one channel. If the channel still holds this pass's last output,
     * the previous share is undone first so it does not accumulate across frames.
     */
    private static void write(RigFrame frame, String bone, float[] mem, int c, float share, boolean scale) {
        BoneAxis axis = CHANNELS[c];
        float cur = frame.write.read(bone, axis);
        boolean ours = !Float.isNaN(mem[c]) && cur == mem[c];
        // When the channel still holds our last read-back value, our previous share is taken out
        // before the new one goes in. Otherwise something else wrote the channel this frame, and
        // its value becomes the base. For example, a position of 2 with share 0.5 becomes 2.5;
        // next frame 2.5 matches memory, so the base is 2 again, and a share of 0.7 gives 2.7
        // rather than 3.2.
        float base = !ours ? cur : scale ? cur / mem[6 + c] : cur - mem[6 + c];
        float value = scale ? base * share : base + share;
        frame.write.set(bone, axis, value);
        // The value read back is stored, not the value passed in, so next frame's equality test
        // compares like with like.
        mem[c] = frame.write.read(bone, axis);
        mem[6 + c] = share;
    }

    /** Extra room added past the socket opening on each lateral axis. */
    static final float EDGE_OVERFLOW = 0.00375f;

    /** Close from rest (1) toward narrow, open from rest toward wide. A mood of 0 leaves the scale at 1. */
    static float toward(float mood, float narrow, float wide) {
        // A mood of -0.5 with narrow 0.6 gives 0.8; a mood of 1 gives wide exactly.
        return mood < 0f ? Mth.lerp(-mood, 1f, narrow) : Mth.lerp(mood, 1f, wide);
    }

    /**
     * Body gaze direction from the synced head angles, or from the smoothed head angles while a
     * player rides. Darting is damped while the look priority is above ambient.
     */
    static double[] gaze(FaunaBase body, float partialTick) {
        FaunaHeadTrackingSystem head = body.getHeadTrackingSystem();
        boolean ridden = body.getControllingPassenger() instanceof Player;
        float yaw = body.getNetworkHeadYaw();
        float pitch = body.getNetworkHeadPitch();
        if (ridden) {
            // A missing tracking system gives yaw and pitch of 0, a straight-ahead look before
            // darting.
            yaw = head == null ? 0f : head.getSmoothedHeadYaw();
            pitch = head == null ? 0f : head.getSmoothedHeadPitch();
        }
        FaunaHeadTrackingSystem.LookPriority rung = body.getNetworkLookRung();
        // Only NONE and AMBIENT keep full darting; any higher look priority scales it down to
        // DART_FOCUSED.
        float darting = rung == FaunaHeadTrackingSystem.LookPriority.NONE || rung == FaunaHeadTrackingSystem.LookPriority.AMBIENT
                ? 1f : DART_FOCUSED;
        float[] dart = dart(body.getId(), body.tickCount + partialTick);
        return direction(yaw + dart[0] * darting, pitch + dart[1] * darting);
    }

    /** Angles of the head this pupil sits under, or null when the rig has no such head. */
    private static float[] ownHead(RigFrame frame, FaunaBase body, Bone pupil) {
        List<String> head = frame.spec.chain("head");
        if (head.isEmpty()) {
            return null;
        }
        // Top-down order means the outermost matching head wins when heads nest.
        for (Bone bone : BoneFk.ancestorsTopDown(pupil, frame.skeleton)) {
            for (String prefix : frame.spec.prefixes()) {
                if (bone.getName().equals(prefix + head.get(0))) {
                    return body.getHeadTrackingSystem().gazes().angles(prefix, frame.partialTick);
                }
            }
        }
        return null;
    }

    /** Transposed rotation of the bones between the head bone and the pupil, head excluded. */
    private static double[] headToEye(RigFrame frame, Bone pupil) {
        List<Bone> chain = BoneFk.ancestorsTopDown(pupil, frame.skeleton);
        List<String> head = frame.spec.chain("head");
        // Without a head bone in the chain, start from the root.
        int start = 0;
        // The search runs from the pupil's parent upward and stops at the first match, so with
        // nested heads the one nearest the pupil is used.
        for (int i = chain.size() - 2; i >= 0 && start == 0 && !head.isEmpty(); i--) {
            for (String prefix : frame.spec.prefixes()) {
                if (chain.get(i).getName().equals(prefix + head.get(0))) {
                    start = i + 1;
                }
            }
        }
        double[] product = LookFrame.IDENTITY;
        // The last chain entry, the pupil itself, is excluded.
        for (int i = start; i < chain.size() - 1; i++) {
            Bone b = chain.get(i);
            product = LookFrame.mul(product, LookFrame.of(b.getRotX(), b.getRotY(), b.getRotZ()));
        }
        return LookFrame.transpose(product);
    }

    /**
     * Unit direction, in the eye's frame, that a gaze behind the socket is folded toward, or null
     * when the gaze lies on the eye's own side, the direction is degenerate, or it leans too little
     * toward the front.
     */
    static double[] yokedSide(double[] headToEye, int out, float outSign, double[] g) {
        // These are the head's own axes expressed in the pupil's parent frame.
        double[] up = LookFrame.apply(headToEye, new double[]{0., 1., 0.});
        double[] front = LookFrame.apply(headToEye, new double[]{0., 0., -1.});
        double[] across = LookFrame.apply(headToEye, new double[]{1., 0., 0.});
        double[] n = new double[3];
        n[out] = outSign;                                    // outward in the eye's own frame
        // Only a gaze on the opposite side of the head from this eye is folded.
        if (dot(n, across) * dot(g, across) >= 0) {
            return null;
        }
        // t = up x n; an eye pointing along up has no such direction.
        double[] t = {up[1] * n[2] - up[2] * n[1], up[2] * n[0] - up[0] * n[2], up[0] * n[1] - up[1] * n[0]};
        double length = Math.sqrt(dot(t, t));
        if (length < 1.0e-6) {
            return null;
        }
        // Orient t toward the front, and require it to lean far enough that way.
        double ahead = dot(t, front) / length;
        // ahead is the cosine between t and front, so 0.25 lets t lie at most about 75.5 degrees
        // off the front.
        if (Math.abs(ahead) < YOKE_CANT_MIN) {
            return null;
        }
        // Dividing by length makes the result unit length, and the sign turns t toward the front.
        double s = Math.signum(ahead) / length;
        return new double[]{t[0] * s, t[1] * s, t[2] * s};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Gaze from a head's own angles, with undamped darting. */
    static double[] headGaze(FaunaBase body, float partialTick, float[] angles) {
        float[] dart = dart(body.getId(), body.tickCount + partialTick);
        return direction(angles[0] + dart[0], angles[1] + dart[1]);
    }

    /** Unit direction for a yaw and pitch in degrees, -Z forward; positive pitch looks down. */
    static double[] direction(float yaw, float pitch) {
        double r = yaw * Mth.DEG_TO_RAD;
        double p = pitch * Mth.DEG_TO_RAD;
        // Yaw 90 gives (1, 0, 0); yaw 0 with pitch 0 gives (0, 0, -1).
        return new double[]{Math.sin(r) * Math.cos(p), -Math.sin(p), -Math.cos(r) * Math.cos(p)};
    }

    private static final int POSITION_KEYED = 1;
    private static final int SCALE_KEYED = 2;

    /** Flags for whether a playing clip moves or scales this pupil. */
    private static int keyedByClip(FaunaBase body, String pupil) {
        ClipPlayer player = FaunaAnimator.playerOf(body);
        if (player == null) {
            return 0;
        }
        int keyed = 0;
        for (Clip playing : player.playing()) {
            for (Track track : playing.tracks()) {
                // Flags are ORed over every playing clip, so one clip keying the channel is
                // enough.
                if (pupil.equals(track.bone())) {
                    if (track.moves()) {
                        keyed |= POSITION_KEYED;
                    }
                    if (track.scales()) {
                        keyed |= SCALE_KEYED;
                    }
                }
            }
        }
        return keyed;
    }

    /** Per entity and pupil: each channel's value read back after writing (0-5) and the share applied (6-11). */
    private static final Map<Integer, Map<String, float[]>> MEMORY = new ConcurrentHashMap<>();

    private static final float DART_CELL_TICKS = 8f;         // length of one candidate fixation cell
    private static final float DART_CHANCE = 0.35f;          // share of cells that start a new fixation
    private static final int DART_LOOKBACK = 16;             // most cells searched back for a fixation start
    private static final float DART_REST_SHARE = 0.4f;       // share of fixations that return to centre
    private static final float DART_YAW = 18f;               // largest yaw offset in degrees
    private static final float DART_PITCH = 10f;             // largest pitch offset in degrees
    private static final float DART_SNAP_TICKS = 2f;         // ticks to move from the old fixation to the new
    private static final float DART_FOCUSED = 0.25f;         // darting share while focused on a target

    /**
     * Fixation offset in degrees: the eye holds a point, snaps linearly to a new one over a couple
     * of ticks, and sometimes returns to centre. Deterministic per entity and time.
     */
    static float[] dart(int id, float ticks) {
        int cell = Mth.floor(ticks / DART_CELL_TICKS);
        int at = fixationAt(id, cell);
        int before = fixationAt(id, at - 1);                 // guaranteed earlier
        float[] now = fixation(id, at);
        float[] was = fixation(id, before);
        // The snap is timed from the start of the fixation cell. With at = 11, that cell begins at
        // tick 88, so at tick 89 the look is halfway, and from tick 90 on it holds the new point.
        float snap = Mth.clamp((ticks - at * DART_CELL_TICKS) / DART_SNAP_TICKS, 0f, 1f);
        return new float[]{Mth.lerp(snap, was[0], now[0]), Mth.lerp(snap, was[1], now[1])};
    }

    private static int fixationAt(int id, int cell) {
        for (int back = 0; back < DART_LOOKBACK; back++) {
            if (unit(id, cell - back, 0) < DART_CHANCE) {
                return cell - back;
            }
        }
        // When no start is found within the lookback, the oldest cell searched is used anyway,
        // which keeps the search bounded.
        return cell - DART_LOOKBACK;
    }

    private static float[] fixation(int id, int cell) {
        // Lane 0 decides starts, lane 1 the return to centre, and lanes 2 and 3 yaw and pitch, so
        // each choice for a cell is drawn separately.
        if (unit(id, cell, 1) < DART_REST_SHARE) {
            return new float[]{0f, 0f};
        }
        return new float[]{(unit(id, cell, 2) * 2f - 1f) * DART_YAW,
                           (unit(id, cell, 3) * 2f - 1f) * DART_PITCH};
    }

    /** Deterministic hash of (entity, cell, lane) to a value in [0, 1). */
    private static float unit(int id, int cell, int salt) {
        // id, cell and salt are widened to long before multiplying, and overflow wraps.
        long h = id * -7046029254386353131L // golden-ratio multiplier
                + cell * -4417276706812531889L
                + salt * 1609587929392839161L;
        h = (h ^ (h >>> 33)) * -49064778989728563L; // MurmurHash3 fmix64 stage 1
        h = (h ^ (h >>> 33)) * -4265267296055464877L; // MurmurHash3 fmix64 stage 2
        h ^= (h >>> 33);
        return (h >>> 40) / 16_777_216f;                     // top 24 bits, exact in a float
    }

    private static double[] toModel(Skeleton skeleton, Bone pupil) {
        List<Bone> chain = BoneFk.ancestorsTopDown(pupil, skeleton);
        double[] product = LookFrame.IDENTITY;
        for (int i = 0; i < chain.size() - 1; i++) {
            Bone b = chain.get(i);
            product = LookFrame.mul(product, LookFrame.of(b.getRotX(), b.getRotY(), b.getRotZ()));
        }
        return product;
    }

    // --- Geometry survey ------------------------------------------------------------------

    /** Measured eyes per rig, reused while the rig's spec is the same instance. */
    private static final Map<Rig, Shape> SHAPES = Collections.synchronizedMap(new WeakHashMap<>());

    private record Shape(EyesSpec spec, List<Eye> eyes) {}

    private static List<Eye> shape(RigFrame frame, EyesSpec spec) {
        Shape known = SHAPES.get(frame.skeleton.rig());
        // Specs are compared by identity, so a new spec instance for the same rig triggers a
        // re-measure even if it is equal.
        if (known != null && known.spec == spec) {
            return known.eyes;
        }
        List<Eye> eyes = new ArrayList<>();
        for (String name : spec.pupils()) {
            Bone pupil = frame.skeleton.getBoneOrNull(name);
            Eye eye = pupil == null ? null : measure(pupil);
            if (eye != null) {
                eyes.add(eye);
            }
        }
        // A rig with no measurable pupil is cached as an empty list too, so solve returns early
        // each frame without surveying again.
        SHAPES.put(frame.skeleton.rig(), new Shape(spec, List.copyOf(eyes)));
        return eyes;
    }

    /** Measures a pupil against its parent's boxes, or null when either has no boxes. */
    private static Eye measure(Bone pupil) {
        Bone parent = pupil.getParent();
        List<float[]> cubes = parent == null ? List.of() : boxes(parent);
        List<float[]> own = boxes(pupil);
        if (cubes.isEmpty() || own.isEmpty()) {
            return null;
        }
        float[] dot = union(own);
        float[] ball = union(cubes);

        // The outward axis is where the pupil sticks out furthest past the parent's bounds.
        int out = 0;
        float outSign = 1f;
        float best = -Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float above = dot[3 + axis] - ball[3 + axis];
            float below = ball[axis] - dot[axis];
            // Strict comparisons mean a tie keeps the earlier axis and the positive side.
            if (above > best) {
                best = above;
                out = axis;
                outSign = 1f;
            }
            if (below > best) {
                best = below;
                out = axis;
                outSign = -1f;
            }
        }
        float[] centre = new float[3];
        float[] half = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            centre[axis] = (dot[axis] + dot[3 + axis]) / 2f;
            half[axis] = (dot[3 + axis] - dot[axis]) / 2f;
        }
        int a = (out + 1) % 3;
        int b = (out + 2) % 3;
        int width;
        // With equal lateral sizes, width avoids the Y axis, so Y becomes the length. With out =
        // Z, a is X and b is Y, giving width X. Otherwise width is the narrower axis.
        if (Math.abs(half[a] - half[b]) < 1.0e-4f) {
            width = a == 1 ? b : a;
        } else {
            width = half[a] < half[b] ? a : b;
        }
        int length = width == a ? b : a;

        float[] lo = new float[3];
        float[] hi = new float[3];
        // Only the two lateral axes are surveyed. lo and hi stay 0 on the outward axis, which
        // solve never reads.
        opening(cubes, ball, centre, half, a, b, lo, hi);
        opening(cubes, ball, centre, half, b, a, lo, hi);

        // The pivot is divided by 16 to match the box units.
        float[] middle = {centre[0] - pupil.getPivotX() / 16f,
                          centre[1] - pupil.getPivotY() / 16f,
                          centre[2] - pupil.getPivotZ() / 16f};
        return new Eye(pupil.getName(), out, outSign, width, length, half, lo, hi, middle);
    }

    /**
     * Room from the pupil centre to the socket walls along one axis, using only the parent boxes
     * that span the centre on the other lateral axis. Results are stored relative to the centre.
     */
    static void opening(List<float[]> cubes, float[] ball, float[] centre, float[] half,
                        int axis, int across, float[] lo, float[] hi) {
        float c = centre[axis];
        float low = -Float.MAX_VALUE;
        float high = Float.MAX_VALUE;
        boolean on = false;                                  // a box contains the centre on this axis
        boolean any = false;
        float onLow = Float.MAX_VALUE;
        float onHigh = -Float.MAX_VALUE;
        for (float[] box : cubes) {
            // Boxes are min x, y, z then max x, y, z. A box that misses the centre on the other
            // lateral axis cannot bound this one.
            if (centre[across] < box[across] || centre[across] > box[3 + across]) {
                continue;
            }
            any = true;
            if (c >= box[axis] && c <= box[3 + axis]) {
                on = true;
                onLow = Math.min(onLow, box[axis]);
                onHigh = Math.max(onHigh, box[3 + axis]);
            } else if (box[3 + axis] < c) {
                low = Math.max(low, box[3 + axis]);
            } else {
                high = Math.min(high, box[axis]);
            }
        }
        // When several boxes contain the centre, their combined extent is used even if they do not
        // touch.
        if (on) {
            // The pupil lies over boxes: the opening is the extent of those boxes.
            low = onLow;
            high = onHigh;
        } else if (!any) {
            // No box spans the centre: fall back to the parent's full bounds.
            low = ball[axis];
            high = ball[3 + axis];
        }
        // A side with no wall falls back to the pupil's own half size.
        lo[axis] = (low == -Float.MAX_VALUE ? c - half[axis] : low) - c;
        hi[axis] = (high == Float.MAX_VALUE ? c + half[axis] : high) - c;
    }

    private static List<float[]> boxes(Bone bone) {
        return RigGeometry.boxes(bone);
    }

    private static float[] union(List<float[]> boxes) {
        float[] u = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] box : boxes) {
            for (int i = 0; i < 3; i++) {
                u[i] = Math.min(u[i], box[i]);
                u[3 + i] = Math.max(u[3 + i], box[3 + i]);
            }
        }
        return u;
    }
}
