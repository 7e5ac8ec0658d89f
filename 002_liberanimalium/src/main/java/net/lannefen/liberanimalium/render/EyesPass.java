package net.lannefen.liberanimalium.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.controller.AzAnimationController;
import mod.azure.azurelib.common.animation.controller.AzAnimationControllerContainer;
import mod.azure.azurelib.common.animation.controller.keyframe.AzBoneAnimation;
import mod.azure.azurelib.common.animation.primitive.AzQueuedAnimation;
import mod.azure.azurelib.common.cache.object.GeoCube;
import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.rig.BoneFk;
import net.lannefen.liberanimalium.anim.rig.EyesSpec;
import net.lannefen.liberanimalium.anim.rig.RigFrame;
import net.lannefen.liberanimalium.anim.rig.RigPass;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.FaunaHeadTrackingSystem;
import net.lannefen.liberanimalium.chassis.LookFrame;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

final class EyesPass implements RigPass {

    /** Extra travel room added to every pupil's opening, so the pupil may reach slightly past the edge. */
    static final float EDGE_OVERFLOW = 0.00375f;

    @Override public String name() { return "eyes"; }

    @Override public void solve(RigFrame frame) {
        if (!(frame.body instanceof FaunaBase body)) return;
        EyesSpec spec = frame.spec.eyes();
        if (spec.isEmpty()) return;
        // Sleeping and incapacitated eyes are left alone.
        if (body.hasFaunaPose(PoseFlag.SLEEPING) || body.getSyncedIsIncapacitated()) return;

        List<Eye> eyes = shape(frame, spec);
        if (eyes.isEmpty()) return;
        float mood = body.eyeState().mood(frame.partialTick);
        double[] bodyLook = gaze(body, frame.partialTick);
        double reach = Math.sin(spec.range() * Mth.DEG_TO_RAD);
        for (Eye eye : eyes) {
            AzBone pupil = frame.model.getBoneOrNull(eye.pupil);
            if (pupil == null) continue;
            float[] own = ownHead(frame, body, pupil);
            // Without a head of its own, the pupil takes the body gaze with its damped dart; a
            // head of its own gets the full dart.
            double[] look = own == null ? bodyLook : headGaze(body, frame.partialTick, own);
            // The transpose of the ancestors' rotation brings the gaze into the pupil's parent
            // space.
            double[] g = LookFrame.apply(LookFrame.transpose(toModel(frame.model, pupil)), look);
            // Component of the gaze along the pupil's outward axis.
            double along = g[eye.out] * eye.outSign;
            double[] moved = {g[0], g[1], g[2]};
            moved[eye.out] = 0.0;
            // Behind the face the planar part is made unit length, so the pupil rests at the edge
            // in that direction. A near-zero part is left as is.
            if (along < 0.0) { // looking away from the face: keep the direction only
                double across = Math.sqrt(moved[0] * moved[0] + moved[1] * moved[1] + moved[2] * moved[2]);
                if (across > 1e-6) for (int a = 0; a < 3; a++) moved[a] /= across;
            }
            // Channels keyed by a playing clip are left to the clip.
            int keyed = keyedByClip(body, eye.pupil);
            // Planar axes shift the pupil within its opening; scaling is capped so the pupil fits that opening.
            float[] shift = new float[3];
            float[] scale = {1.0f, 1.0f, 1.0f};
            // A clip keying scale blocks the mood scaling, but the opening cap below still
            // applies.
            if ((keyed & 2) == 0) {
                scale[eye.width] = toward(mood, spec.narrow()[0], spec.wide()[0]);
                scale[eye.length] = toward(mood, spec.narrow()[1], spec.wide()[1]);
            }
            for (int axis = 0; axis < 3; axis++) {
                if (axis != eye.out) {
                    // lo is at or below zero and hi at or above, so the smaller side gives
                    // symmetric travel. For example, lo -0.10 and hi 0.15 give 0.10.
                    float opening = Math.max(0.0f, Math.min(-eye.lo[axis], eye.hi[axis]));
                    if (eye.half[axis] > 0.0f) {
                        // The cap is never below 1. A pupil already larger than its opening is not
                        // shrunk; it is only kept from widening past the opening. For example,
                        // half 0.05 and opening 0.08 cap the scale at 1.6.
                        scale[axis] = Math.min(scale[axis], Math.max(opening, eye.half[axis]) / eye.half[axis]);
                    }
                    float room = Math.max(0.0f, opening - eye.half[axis] * scale[axis]) + EDGE_OVERFLOW;
                    // A gaze offset of spec.range() degrees maps to full travel. The second clamp
                    // keeps a travel above 1 from pushing the pupil past its room.
                    float gaze = (float) Mth.clamp(moved[axis] / reach, -1.0, 1.0) * spec.travel();
                    shift[axis] = Mth.clamp(gaze, -1.0f, 1.0f) * room;
                }
                // Keeps the pupil's centre in place as it scales about its pivot.
                shift[axis] += eye.middle[axis] * (1.0f - scale[axis]);
            }
            // Position is still written with zero shares so that the previous shares are undone
            // rather than left in place.
            if ((keyed & 1) != 0) shift = new float[3];
            float[] mem = MEMORY.computeIfAbsent(body.getId(), id -> new HashMap<>())
                    .computeIfAbsent(eye.pupil, key -> unset());
            // Shifts are in pivot/16 units (see measure), so ×16 brings them to position-channel
            // units. X is written negated.
            write(frame, eye.pupil, mem, 0, -shift[0] * 16.0f, false);
            write(frame, eye.pupil, mem, 1, shift[1] * 16.0f, false);
            write(frame, eye.pupil, mem, 2, shift[2] * 16.0f, false);
            for (int axis = 0; axis < 3; axis++) {
                write(frame, eye.pupil, mem, 3 + axis, scale[axis], true);
            }
        }
    }

    /** The channels this pass writes, in memory slot order. */
    private static final BoneAxis[] CHANNELS = {
            BoneAxis.POS_X, BoneAxis.POS_Y, BoneAxis.POS_Z,
            BoneAxis.SCALE_X, BoneAxis.SCALE_Y, BoneAxis.SCALE_Z
    };

    /** Per entity and pupil: slots 0-5 hold the value last written to each channel (NaN when never written), slots 6-11 the share applied to it. */
    private static final Map<Integer, Map<String, float[]>> MEMORY = new ConcurrentHashMap<>();

    /** Bits returned by keyedByClip. */
    private static final int POSITION_KEYED = 1;
    private static final int SCALE_KEYED = 2;

    /**
     * Drops every pupil's memory for the entity; nothing else here removes entries.
     */
    static void forget(int entityId) {
        MEMORY.remove(entityId);
    }

    private static float[] unset() {
        float[] mem = new float[12];
        Arrays.fill(mem, 0, 6, Float.NaN);
        return mem;
    }

    /** Applies this pass's share on top of the channel, first undoing the previous share if the value is still the one written last. */
    private static void write(RigFrame frame, String bone, float[] mem, int c, float share, boolean scale) {
        BoneAxis axis = CHANNELS[c];
        float cur = frame.write.read(bone, axis);
        boolean ours = !Float.isNaN(mem[c]) && cur == mem[c];
        // If the channel still holds what this pass wrote last, the previous share is removed
        // first: divided out for scale, subtracted for position. Otherwise something else wrote
        // it, and the current value becomes the base. For example, base 0.5 plus share 0.2 writes
        // 0.7; next frame 0.7 is read back, giving base 0.5, so shares never stack.
        float base = !ours ? cur : (scale ? cur / mem[6 + c] : cur - mem[6 + c]);
        float value = scale ? base * share : base + share;
        frame.write.set(bone, axis, value);
        // Stores the value read back, so next frame's equality test compares against what the
        // channel actually holds.
        mem[c] = frame.write.read(bone, axis);
        mem[6 + c] = share;
    }

    /** Scale from 1 toward narrow for negative mood and toward wide for positive mood. */
    static float toward(float mood, float narrow, float wide) {
        // For example, mood -0.5 with narrow 0.6 gives 0.8; mood 0 always gives 1.
        return mood < 0.0f ? Mth.lerp(-mood, 1.0f, narrow) : Mth.lerp(mood, 1.0f, wide);
    }

    /** Body-level gaze direction: the network head angles, or the smoothed head angles while a player rides, plus an idle dart that is damped while the look is focused. */
    static double[] gaze(FaunaBase body, float partialTick) {
        FaunaHeadTrackingSystem head = body.getHeadTrackingSystem();
        boolean ridden = body.getControllingPassenger() instanceof Player;
        float yaw = body.getNetworkHeadYaw();
        float pitch = body.getNetworkHeadPitch();
        if (ridden) {
            yaw = head == null ? 0.0f : head.getSmoothedHeadYaw();
            pitch = head == null ? 0.0f : head.getSmoothedHeadPitch();
        }
        FaunaHeadTrackingSystem.LookPriority rung = body.getNetworkLookRung();
        float darting = rung != FaunaHeadTrackingSystem.LookPriority.NONE
                && rung != FaunaHeadTrackingSystem.LookPriority.AMBIENT ? DART_FOCUSED : 1f;
        float[] dart = dart(body.getId(), body.tickCount + partialTick);
        return direction(yaw + dart[0] * darting, pitch + dart[1] * darting);
    }

    /** Angles of the head the pupil hangs under, found by matching its ancestors against each prefix's first head chain bone. Null when there is none. */
    private static float[] ownHead(RigFrame frame, FaunaBase body, AzBone pupil) {
        List<String> head = frame.spec.chain("head");
        if (head.isEmpty()) return null;
        for (AzBone bone : BoneFk.ancestorsTopDown(pupil, frame.model)) {
            for (String prefix : frame.spec.prefixes()) {
                if (bone.getName().equals(prefix + head.get(0))) {
                    // The first match top-down wins, so the outermost matching head decides.
                    return body.getHeadTrackingSystem().gazes().angles(prefix, frame.partialTick);
                }
            }
        }
        return null;
    }

    /** Gaze direction from a head's own angles, plus the idle dart at full strength. */
    static double[] headGaze(FaunaBase body, float partialTick, float[] angles) {
        float[] dart = dart(body.getId(), body.tickCount + partialTick);
        return direction(angles[0] + dart[0], angles[1] + dart[1]);
    }

    static double[] direction(float yaw, float pitch) {
        double r = yaw * Mth.DEG_TO_RAD, p = pitch * Mth.DEG_TO_RAD;
        // Yaw and pitch 0 give (0, 0, -1); positive pitch points down (negative Y).
        return new double[]{Math.sin(r) * Math.cos(p), -Math.sin(p), -Math.cos(r) * Math.cos(p)};
    }

    /** Bitmask of the pupil's channels keyed by a currently playing clip. */
    private static int keyedByClip(FaunaBase body, String pupil) {
        AzAnimator<UUID, FaunaBase> animator = body.getAnimatorOrNull();
        AzAnimationControllerContainer<FaunaBase> container = animator == null ? null : animator.getAnimationControllerContainer();
        if (container == null) return 0;
        int keyed = 0;
        for (AzAnimationController<FaunaBase> controller : container.getAll()) {
            AzQueuedAnimation playing = controller.currentAnimation();
            if (playing == null || controller.stateMachine().isStopped()) continue;
            for (AzBoneAnimation track : playing.animation().boneAnimations()) {
                if (!pupil.equals(track.boneName())) continue;
                if (!track.positionKeyframes().xKeyframes().isEmpty()) keyed |= POSITION_KEYED;
                if (!track.scaleKeyframes().xKeyframes().isEmpty()) keyed |= SCALE_KEYED;
            }
        }
        return keyed;
    }

    /** Idle eye darts (yaw, pitch in degrees): a fixation is held per cell and snaps in from the previous one. */
    static float[] dart(int id, float ticks) {
        // Cells are 8 ticks long. The dart snaps from the previous fixation over 2 ticks after its
        // start cell, then holds.
        int cell = Mth.floor(ticks / DART_CELL_TICKS);
        int at = fixationAt(id, cell);
        int before = fixationAt(id, at - 1);
        float[] now = fixation(id, at);
        float[] was = fixation(id, before);
        float snap = Mth.clamp((ticks - at * DART_CELL_TICKS) / DART_SNAP_TICKS, 0.0f, 1.0f);
        return new float[]{Mth.lerp(snap, was[0], now[0]), Mth.lerp(snap, was[1], now[1])};
    }

    /** Most recent cell at or before the given one where a new fixation starts. */
    private static int fixationAt(int id, int cell) {
        for (int back = 0; back < DART_LOOKBACK; back++) {
            if (unit(id, cell - back, 0) < DART_CHANCE) return cell - back;
        }
        // If no start is found within 16 cells, the cell 16 back is used, so the search always
        // ends.
        return cell - DART_LOOKBACK;
    }

    private static float[] fixation(int id, int cell) {
        // 40% of fixations rest at centre. The rest are uniform within ±18° yaw and ±10° pitch.
        if (unit(id, cell, 1) < DART_REST_SHARE) return new float[]{0.0f, 0.0f};
        return new float[]{(unit(id, cell, 2) * 2.0f - 1.0f) * DART_YAW, (unit(id, cell, 3) * 2.0f - 1.0f) * DART_PITCH};
    }

    /** Deterministic hash of (id, cell, salt) into [0, 1). */
    private static float unit(int id, int cell, int salt) {
        long h = id * -7046029254386353131L + cell * -4417276706812531889L + salt * 1609587929392839161L;
        h = (h ^ h >>> 33) * -49064778989728563L;
        h = (h ^ h >>> 33) * -4265267296055464877L;
        h ^= h >>> 33;
        // Keeps the top 24 bits and divides by 2^24, so the result lies in [0, 1). The same inputs
        // always give the same value, so darts need no stored state.
        return (h >>> 40) / 16777216.0f;
    }

    /** Rotation product of the pupil's ancestors, excluding the pupil itself. */
    private static double[] toModel(AzBakedModel model, AzBone pupil) {
        List<AzBone> chain = BoneFk.ancestorsTopDown(pupil, model);
        double[] product = LookFrame.IDENTITY;
        // Stops before the last entry, the pupil itself.
        for (int i = 0; i < chain.size() - 1; i++) {
            AzBone b = chain.get(i);
            product = LookFrame.mul(product, LookFrame.of(b.getRotX(), b.getRotY(), b.getRotZ()));
        }
        return product;
    }

    record Eye(String pupil, int out, float outSign, int width, int length,
               float[] half, float[] lo, float[] hi, float[] middle) {}

    private record Shape(EyesSpec spec, List<Eye> eyes) {}

    /**
     * Weak keys let entries go once a baked model is no longer held elsewhere.
     */
    private static final Map<AzBakedModel, Shape> SHAPES = Collections.synchronizedMap(
            new WeakHashMap<>());

    private static final float DART_CELL_TICKS = 8.0f;
    private static final float DART_CHANCE = 0.35f;
    private static final int DART_LOOKBACK = 16;
    private static final float DART_REST_SHARE = 0.4f;
    private static final float DART_YAW = 18.0f;
    private static final float DART_PITCH = 10.0f;
    private static final float DART_SNAP_TICKS = 2.0f;
    private static final float DART_FOCUSED = 0.25f;

    /** Memoised per baked model; measured again when the spec changes. */
    private static List<Eye> shape(RigFrame frame, EyesSpec spec) {
        Shape known = SHAPES.get(frame.model);
        // The spec is compared by identity, so a new spec object is measured again even if it is
        // equal.
        if (known != null && known.spec == spec) return known.eyes;
        List<Eye> eyes = new ArrayList<>();
        for (String name : spec.pupils()) {
            AzBone pupil = frame.model.getBoneOrNull(name);
            Eye eye = pupil == null ? null : measure(pupil, frame.model);
            if (eye != null) eyes.add(eye);
        }
        SHAPES.put(frame.model, new Shape(spec, List.copyOf(eyes)));
        return eyes;
    }

    /** Measures a pupil against its parent's cubes; null when either has no geometry. */
    private static Eye measure(AzBone pupil, AzBakedModel model) {
        AzBone parent = pupil.getParent() == null ? null : model.getBoneOrNull(pupil.getParent().getName());
        List<float[]> cubes = parent == null ? List.of() : boxes(parent);
        List<float[]> own = boxes(pupil);
        if (cubes.isEmpty() || own.isEmpty()) return null;
        float[] dot = union(own);
        float[] ball = union(cubes);
        // The outward axis is the one where the pupil sticks out furthest past the parent's bounds.
        int out = 0;
        float outSign = 1.0f;
        float best = -Float.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            float above = dot[3 + axis] - ball[3 + axis];
            float below = ball[axis] - dot[axis];
            // Strict comparisons let ties keep the earlier axis, and "above" wins over "below".
            if (above > best) { best = above; out = axis; outSign = 1.0f; }
            if (below > best) { best = below; out = axis; outSign = -1.0f; }
        }
        float[] centre = new float[3];
        float[] half = new float[3];
        for (int a = 0; a < 3; a++) { centre[a] = (dot[a] + dot[3 + a]) / 2; half[a] = (dot[3 + a] - dot[a]) / 2; }
        int a = (out + 1) % 3, b = (out + 2) % 3;
        // The narrower planar axis is the width; for a square pupil the non-vertical axis is.
        int width = Math.abs(half[a] - half[b]) < 1e-4f ? (a == 1 ? b : a)
                : (half[a] < half[b] ? a : b);
        int length = width == a ? b : a;
        float[] lo = new float[3];
        float[] hi = new float[3];
        opening(cubes, ball, centre, half, a, b, lo, hi);
        opening(cubes, ball, centre, half, b, a, lo, hi);
        float[] middle = {
                centre[0] - pupil.getPivotX() / 16.0f,
                centre[1] - pupil.getPivotY() / 16.0f,
                centre[2] - pupil.getPivotZ() / 16.0f
        };
        return new Eye(pupil.getName(), out, outSign, width, length, half, lo, hi, middle);
    }

    /** The span, relative to the pupil's centre, that the pupil may reach along the given axis: the extent of cubes holding the centre, else the nearest cube faces on either side, else the parent's whole bounds. */
    static void opening(List<float[]> cubes, float[] ball, float[] centre, float[] half,
                        int axis, int across, float[] lo, float[] hi) {
        float c = centre[axis];
        // Equal to -Float.MAX_VALUE; it marks "no face found below".
        float low = -3.4028235E38f;
        float high = Float.MAX_VALUE;
        boolean on = false;
        boolean any = false;
        float onLow = Float.MAX_VALUE;
        float onHigh = -3.4028235E38f;
        for (float[] box : cubes) {
            // Only cubes whose span on the other planar axis contains the pupil's centre bound the
            // opening.
            if (centre[across] < box[across] || centre[across] > box[3 + across]) continue;
            any = true;
            if (c >= box[axis] && c <= box[3 + axis]) {
                on = true;
                onLow = Math.min(onLow, box[axis]);
                onHigh = Math.max(onHigh, box[3 + axis]);
            }
            else if (box[3 + axis] < c) low = Math.max(low, box[3 + axis]);
            else high = Math.min(high, box[axis]);
        }
        if (on) { low = onLow; high = onHigh; }
        else if (!any) { low = ball[axis]; high = ball[3 + axis]; }
        // The sentinel means no cube face on that side. The pupil's own half extent is used
        // instead, leaving no spare room there.
        lo[axis] = (low == -3.4028235E38f ? c - half[axis] : low) - c;
        hi[axis] = (high == Float.MAX_VALUE ? c + half[axis] : high) - c;
    }

    private static List<float[]> boxes(AzBone bone) {
        List<float[]> out = new ArrayList<>();
        Vector3f min = new Vector3f();
        Vector3f max = new Vector3f();
        for (GeoCube cube : bone.getCubes()) {
            min.set(Float.MAX_VALUE);
            max.set(-Float.MAX_VALUE);
            CubeMesh.of(cube).bounds(min, max);
            // Skip cubes that produced no bounds.
            if (min.x > max.x) continue;
            out.add(new float[]{min.x, min.y, min.z, max.x, max.y, max.z});
        }
        return out;
    }

    private static float[] union(List<float[]> boxes) {
        float[] u = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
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
