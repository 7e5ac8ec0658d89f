package net.lannefen.liberanimalium.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.anim.core.model.Helpers;
import net.lannefen.liberanimalium.anim.core.rig.Bone;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;
import net.lannefen.liberanimalium.anim.rig.BoneMatrices;
import net.lannefen.liberanimalium.util.PerfClock;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Per-entity per-frame bone palettes.
 *
 * <p>Each entity keeps a {@link BoneMatrices} layout for its current
 * skeleton, the bone palette computed once per frame, helper
 * transforms, and the model-to-world matrix given to
 * {@link #update}. Bone points are placed as
 * {@code modelToWorld * palette[bone] * point}.</p>
 */
public final class BonePalettes {

    private BonePalettes() {}

    /** Last evaluated palette state per entityId. */
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    /**
     * All state for one entity. Arrays are reused across frames and reallocated only when the
     * skeleton changes.
     */
    private static final class State {
        Skeleton forModel; // the skeleton the layout was built for
        BoneMatrices layout;
        Matrix4f[] palette = new Matrix4f[0];
        // Normal matrices, computed only on demand in frame().
        Matrix3f[] normals = new Matrix3f[0];
        // Normal matrices of the helper transforms.
        Matrix3f[] helperNormals = new Matrix3f[0];
        // Helper transforms, one per rig helper.
        Matrix4f[] helpers = new Matrix4f[0];
        Matrix4f[] byIndex = new Matrix4f[0]; // palette entries by bone index, for helpers
        // Frame id of the last palette computation.
        int frame = Integer.MIN_VALUE;
        // Frame id of the last normals computation.
        int normalsFrame = Integer.MIN_VALUE;
        // The last model-to-world matrix given to update().
        Matrix4f modelToWorld = new Matrix4f();
    }

    /**
     * One frame of an entity. The arrays are the cached state's own
     * and are overwritten by the next frame's {@link #update}.
     *
     * @param pose the layout's bone palette
     * @param normals the palette's normal matrices
     */
    public record Frame(BoneMatrices layout, Matrix4f[] pose, Matrix3f[] normals,
                        Matrix4f[] helpers, Matrix3f[] helperNormals) {
    }

    /**
     * The current frame of {@code entityId}, or null when it has not
     * been evaluated this frame. Normals are computed lazily on the
     * first request per frame.
     */
    public static Frame frame(int entityId) {
        State state = STATES.get(entityId);
        if (state == null || state.layout == null
                || state.frame != PerfClock.frameId()) {
            return null;
        }
        // Normals are computed at most once per frame, on the first request.
        if (state.normalsFrame != state.frame) {
            // Handles a palette whose length changed after a layout rebuild.
            if (state.normals.length != state.palette.length) {
                state.normals = state.layout.newNormals();
            }
            state.layout.computeNormals(state.normals);
            state.normalsFrame = state.frame;
        }
        return new Frame(state.layout, state.palette, state.normals, state.helpers,
                state.helperNormals);
    }

    /**
     * Evaluate this entityId's bone palette if not already done this
     * frame against the given skeleton, and store the model-to-world
     * matrix.
     */
    public static void update(int entityId, Skeleton skeleton, Matrix4f modelToWorld) {
        if (skeleton == null) return;
        int frame = PerfClock.frameId();
        State state = STATES.computeIfAbsent(entityId, k -> new State());
        // Compared by identity, so any new skeleton instance rebuilds the layout.
        if (state.forModel != skeleton) {
            // New skeleton (or first sight): rebuild the layout and buffers.
            state.forModel = skeleton;
            state.layout = BoneMatrices.of(skeleton);
            state.palette = state.layout.newPalette();
            int helpers = skeleton.rig().helpers().size();
            state.helpers = new Matrix4f[helpers];
            state.helperNormals = new Matrix3f[helpers];
            for (int h = 0; h < helpers; h++) {
                state.helpers[h] = new Matrix4f();
                state.helperNormals[h] = new Matrix3f();
            }
            state.byIndex = new Matrix4f[state.palette.length];
            state.normalsFrame = Integer.MIN_VALUE;
            // Forces a recompute even when this frame's palette was already built for the old
            // skeleton.
            state.frame = Integer.MIN_VALUE; // force first compute
        }
        // The matrix is stored even when the palette is already current, so the last caller this
        // frame sets the matrix readers use.
        state.modelToWorld.set(modelToWorld);
        if (state.frame == frame) return;

        long t0 = CLOCK.start();
        try {
            state.layout.compute(state.palette);
            if (state.helpers.length > 0) helpers(state, skeleton);
            // The frame is marked only after a successful compute, so a throw leaves the next call
            // to retry.
            state.frame = frame;
        } finally {
            CLOCK.end(t0);
        }
    }

    /**
     * Computes the helper transforms from the palette and their normal
     * matrices.
     */
    private static void helpers(State state, Skeleton skeleton) {
        for (int i = 0; i < state.palette.length; i++) {
            // Layout order differs from bone index, and the helpers look bones up by bone index.
            state.byIndex[state.layout.bone(i).index()] = state.palette[i];
        }
        Helpers.compute(
                skeleton.rig(), skeleton.pose(), state.byIndex, state.helpers);
        for (int h = 0; h < state.helpers.length; h++) {
            state.helpers[h].normal(state.helperNormals[h]);
        }
    }

    /**
     * World position of a bone pivot for this entity: the
     * entity-local offset plus {@code entityWorldPos}.
     */
    public static Vec3 worldPosition(int entityId, String boneName, Vec3 entityWorldPos) {
        Vec3 local = localOffset(entityId, boneName);
        return local == null ? null : local.add(entityWorldPos);
    }

    /** Entity-local offset of a bone's pivot. */
    public static Vec3 localOffset(int entityId, String boneName) {
        return localOffset(entityId, boneName, null);
    }

    /**
     * Entity-local offset of a point in model units (sixteenths), or of
     * the bone's pivot when {@code localPoint} is null.
     */
    public static Vec3 localOffset(int entityId, String boneName, @Nullable Vector3f localPoint) {
        State state = STATES.get(entityId);
        // Unlike frame(), these readers accept a palette from an earlier frame once one exists.
        if (state == null || state.layout == null
                || state.frame == Integer.MIN_VALUE) return null;
        int index = state.layout.indexOf(boneName);
        if (index < 0) return null;

        Bone bone = state.layout.bone(index);
        // Model units are sixteenths of a block. A pivot at (8, 24, 0) becomes (0.5, 1.5, 0).
        Vector3f src = localPoint != null
                ? new Vector3f(localPoint.x() / 16f, localPoint.y() / 16f, localPoint.z() / 16f)
                : new Vector3f(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        Vector3f modelLocal = state.palette[index].transformPosition(src);
        Vector3f world = state.modelToWorld.transformPosition(modelLocal);
        return new Vec3(world.x(), world.y(), world.z());
    }

    /** Full bone transform: {@code modelToWorld * palette[bone]}. */
    public static Matrix4f worldMatrix(int entityId, String boneName) {
        State state = STATES.get(entityId);
        if (state == null || state.layout == null
                || state.frame == Integer.MIN_VALUE) return null;
        int index = state.layout.indexOf(boneName);
        if (index < 0) return null;
        // Returns a new matrix, so callers may modify it.
        return new Matrix4f(state.modelToWorld).mul(state.palette[index]);
    }

    /** A copy of the last model-to-world matrix given to {@link #update}. */
    @Nullable
    public static Matrix4f modelToWorld(int entityId) {
        State state = STATES.get(entityId);
        if (state == null || state.layout == null
                || state.frame == Integer.MIN_VALUE) return null;
        return new Matrix4f(state.modelToWorld);
    }

    /** Whether {@code entityId} has been evaluated at least once. */
    public static boolean ready(int entityId) {
        State state = STATES.get(entityId);
        return state != null && state.frame != Integer.MIN_VALUE;
    }

    /**
     * Drops the entity's state. The next update() starts from a fresh layout.
     */
    public static void forget(int entityId) {
        STATES.remove(entityId);
    }

    /** Clears all cached state. */
    public static void clear() {
        STATES.clear();
    }

    /** Number of tracked entities (debug readout). */
    public static int tracked() {
        return STATES.size();
    }

    public static final PerfClock.Section CLOCK = PerfClock.client("rig.fk");
}
