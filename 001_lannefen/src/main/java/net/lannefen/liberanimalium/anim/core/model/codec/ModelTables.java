package net.lannefen.liberanimalium.anim.core.model.codec;

import net.lannefen.liberanimalium.anim.core.model.Model;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigHelper;

/**
 * A compiled model as the tables the file stores: corners as quantized offsets from the resting
 * pivot of the joint they follow, eight welded corners per cube, fixed-point UVs and normals.
 * (Not the GPU upload of the same name in render.gpu, which is built from a read {@link Model}.)
 */
public record ModelTables(
        String id, long rigHash, int mark, int bones, int textureWidth, int textureHeight,
        float[] bounds, float[] extents,
        int[] cornerFollow, int[] cornerOffset, int[] cubeCorner,
        byte[] cubeFlags, byte[] faceMask, int[] cubeUv, short[] cubeNormal,
        byte[] material, byte[] range, byte[] subdivision,
        Model.Profile[] profiles, Model.Material[] materials) {

    /** Corner offsets are stored in steps of 1/QUANTUM block. */
    public static final float QUANTUM = 4096f;

    /**
     * The resting pivot, in blocks, of every joint a corner may follow: the bones in order, then
     * one entry per helper (at its bone's pivot), three floats each.
     */
    public static float[] followPivots(Rig rig) {
        int bones = rig.size();
        int helpers = rig.helpers().size();
        float[] out = new float[(bones + helpers) * 3];
        for (RigBone b : rig.bones()) {
            out[b.index() * 3] = b.pivotX() / 16f;
            out[b.index() * 3 + 1] = b.pivotY() / 16f;
            out[b.index() * 3 + 2] = b.pivotZ() / 16f;
        }
        for (int h = 0; h < helpers; h++) {
            RigHelper helper = rig.helpers().get(h);
            RigBone b = rig.bone(helper.bone());
            int at = (bones + h) * 3;
            out[at] = b.pivotX() / 16f;
            out[at + 1] = b.pivotY() / 16f;
            out[at + 2] = b.pivotZ() / 16f;
        }
        return out;
    }

    /** An offset in blocks, quantized. */
    public static int corner(float offset) {
        return Math.round(offset * QUANTUM);
    }

    /** The point a quantized offset from {@code pivot} stands for. */
    public static float corner(float pivot, int offset) {
        return pivot + offset / QUANTUM;
    }

    /** A texture coordinate (0..1) as 16.16 fixed point. */
    public static int uv(float value) {
        return Math.round(value * 65536f);
    }

    /** A normal component (-1..1) as a signed short. */
    public static short normal(float value) {
        float v = Math.max(-1f, Math.min(1f, value));
        return (short) Math.round(v * 32767f);
    }
}
