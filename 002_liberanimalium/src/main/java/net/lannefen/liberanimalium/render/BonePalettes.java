package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Live forward-kinematics bone palettes, one per rendered entity, computed in
 * model pose space at render time.
 */
public final class BonePalettes {
    private BonePalettes() {
    }

    /** Timing section for the per-frame FK pass. */
    public static final PerfClock.Section CLOCK = PerfClock.client("rig.fk");

    /**
     * Per-entity state, rebuilt only when the baked model changes: compute
     * writes the matrices in place, and normals are reused between frames.
     */
    private static final class State {
        AzBakedModel forModel;
        BoneMatrices layout;
        Matrix4f[] palette = new Matrix4f[0];
        Matrix3f[] normals = new Matrix3f[0];
        /**
         * MIN_VALUE means no palette has been computed; the accessors and ready() test for it.
         */
        int frame = Integer.MIN_VALUE;
        int normalsFrame = Integer.MIN_VALUE;
        /** Model-to-world the palette was built under. The pose-space matrices
         *  never see the body transform, so worldMatrix combines the two. */
        Matrix4f toWorld = new Matrix4f();
    }

    /**
     * Entries are keyed by entity id and stay until forget or clear removes them.
     */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    /**
     * Values for one completed frame.
     *
     * <p>Both arrays live in entity state and are reused; they are valid for
     * THIS frame only. Do not retain them.
     *
     * @param pose per-bone pose matrices
     * @param normals normal matrices derived from the pose
     */
    public record Frame(BoneMatrices layout, Matrix4f[] pose, Matrix3f[] normals) {
    }

    /**
     * The matrices computed for the current frame, or null when there are none.
     *
     * <p>Normals are computed from the palette on first request in a frame,
     * not on every update.
     */
    public static Frame frame(int entityId) {
        State state = STATES.get(entityId);
        // A palette from an earlier frame gives null here, unlike the accessors below, which
        // accept any computed frame.
        if (state == null || state.layout == null || state.frame != PerfClock.frameId()) return null;
        if (state.normalsFrame != state.frame) {
            // Normals are reallocated only when their length no longer matches the palette, for
            // example after the model changed.
            if (state.normals.length != state.palette.length) state.normals = state.layout.newNormals();
            state.layout.computeNormals(state.normals);
            state.normalsFrame = state.frame;
        }
        return new Frame(state.layout, state.palette, state.normals);
    }

    /**
     * Recompute the render frame for this entity. The model-to-world matrix is
     * always stored; the palette is computed at most once per frame.
     */
    public static void update(int entityId, AzBakedModel model, Matrix4f modelToWorld) {
        if (model == null) return;
        int frame = PerfClock.frameId();
        State state = STATES.computeIfAbsent(entityId, id -> new State());
        // This is an identity check: any new baked model instance rebuilds the layout and palette,
        // and resetting the frame forces a recompute even within the same frame.
        if (state.forModel != model) {
            state.forModel = model;
            state.layout = BoneMatrices.of(model);
            state.palette = state.layout.newPalette();
            state.normalsFrame = Integer.MIN_VALUE;
            state.frame = Integer.MIN_VALUE;
        }
        // The transform is stored before the early return, so a second update in the same frame
        // still moves the world placement while the palette stays as computed.
        state.toWorld.set(modelToWorld);
        if (state.frame == frame) return;
        long t0 = CLOCK.start();
        try {
            state.layout.compute(state.palette);
            // The frame is stamped only after compute returns; if compute throws, the next update
            // in this frame tries again.
            state.frame = frame;
        } finally {
            CLOCK.end(t0);
        }
    }

    /**
     * A bone's position in world space for the last computed frame, or null.
     *
     * @param body the position the offset is relative to
     */
    public static Vec3 worldPosition(int entityId, String boneName, Vec3 body) {
        Vec3 offset = localOffset(entityId, boneName);
        return offset == null ? null : offset.add(body);
    }

    /**
     * A bone's position as an offset: the bone's model pivot carried through
     * the palette and the stored model-to-world matrix, or null.
     */
    public static Vec3 localOffset(int entityId, String boneName) {
        return localOffset(entityId, boneName, null);
    }

    /**
     * The same offset, with the point given by the caller (in model units)
     * instead of the bone's own pivot when {@code pivot} is not null.
     */
    public static Vec3 localOffset(int entityId, String boneName, @Nullable Vector3f pivot) {
        State state = STATES.get(entityId);
        // This checks only that some frame was computed, so the offset may come from an earlier
        // frame's palette.
        if (state == null || state.layout == null || state.frame == Integer.MIN_VALUE) return null;
        int i = state.layout.indexOf(boneName);
        if (i < 0) return null;
        AzBone bone = state.layout.bone(i);
        // Model units are divided by 16 to get blocks: a pivot y of 24 gives 1.5.
        Vector3f local = pivot != null
                ? new Vector3f(pivot.x() / 16f, pivot.y() / 16f, pivot.z() / 16f)
                : new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        // The palette gives a pose-space point, and toWorld then applies the body transform; these
        // two steps must run in this order.
        Vector3f model = state.palette[i].transformPosition(local);
        Vector3f world = state.toWorld.transformPosition(model);
        return new Vec3(world.x(), world.y(), world.z());
    }

    /**
     * A bone's bone-to-world matrix for the last computed frame, or null.
     */
    public static Matrix4f worldMatrix(int entityId, String boneName) {
        State state = STATES.get(entityId);
        if (state == null || state.layout == null || state.frame == Integer.MIN_VALUE) return null;
        int i = state.layout.indexOf(boneName);
        if (i < 0) return null;
        // This is toWorld times the palette, so the palette applies first. A new matrix is
        // returned, so the stored state is never exposed.
        return new Matrix4f(state.toWorld).mul(state.palette[i]);
    }

    /** The model-to-world matrix the palette was built under. */
    @Nullable
    public static Matrix4f modelToWorld(int entityId) {
        State state = STATES.get(entityId);
        if (state == null || state.layout == null || state.frame == Integer.MIN_VALUE) return null;
        // A copy is returned, so callers cannot change the stored transform.
        return new Matrix4f(state.toWorld);
    }

    /** Whether a palette exists for this entity. */
    public static boolean ready(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.frame != Integer.MIN_VALUE;
    }

    public static void forget(int entityId) {
        // Removing the entry makes the next update rebuild the layout from scratch.
        STATES.remove(entityId);
    }

    public static void clear() {
        STATES.clear();
    }

    /** How many entities currently have a palette. */
    public static int tracked() {
        return STATES.size();
    }
}
