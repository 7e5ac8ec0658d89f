package net.lannefen.liberanimalium.anim.core.model;

import net.lannefen.liberanimalium.anim.core.rig.Pose;
import net.lannefen.liberanimalium.anim.core.rig.Rig;
import net.lannefen.liberanimalium.anim.core.rig.RigBone;
import net.lannefen.liberanimalium.anim.core.rig.RigHelper;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;

/**
 * The model-space transforms of a rig's {@linkplain Rig#helpers() helper bones}.
 *
 * <p>A helper follows its bone at a fraction of the bone's own transform: translation scaled by the factor, rotation slerped from rest toward the posed
 * rotation, and scale's deviation from one scaled by the factor. Pivots do not scale.
 */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Parent for root bones, whose parent index is negative.
     */
    private static final Matrix4fc IDENTITY = new Matrix4f();

    /**
     * Fill {@code out} (length {@link Rig#helpers()}) with every helper's model-space transform.
     *
     * @param boneModel the model-space transforms of the rig's bones, indexed by bone; a helper is composed onto its bone's parent entry
     */
    public static void compute(Rig rig, Pose pose, Matrix4fc[] boneModel, Matrix4f[] out) {
        // Each entry of out must already be allocated, and every parent's entry in boneModel must
        // already be filled.
        for (int h = 0; h < rig.helpers().size(); h++) {
            RigHelper helper = rig.helpers().get(h);
            RigBone bone = rig.bone(helper.bone());
            // The helper is composed onto the parent because half builds the bone's own local
            // transform itself.
            Matrix4fc parent = bone.parent() < 0 ? IDENTITY : boneModel[bone.parent()];
            half(parent, bone, pose, helper.factor(), out[h]);
        }
    }

    /** The bone's own transform at fraction {@code factor} of the way from rest to posed, composed onto {@code parent} — {@code dest} may alias it. */
    public static Matrix4f half(Matrix4fc parent, RigBone bone, Pose pose, float factor, Matrix4f dest) {
        int b = bone.index();
        // Pose channels 0..2 are rotation x, y and z, 3..5 are position, and 6..8 are scale.
        Quaternionf rest = REST.rotationZYX(bone.restZ(), bone.restY(), bone.restX());
        Quaternionf posed = POSED.rotationZYX(pose.get(b, 2), pose.get(b, 1), pose.get(b, 0));
        // A factor of 0 gives the rest rotation and a factor of 1 gives the posed rotation.
        Quaternionf turn = rest.slerp(posed, factor, TURN);
        // Example: a posed scale of 1.5 at factor 0.5 gives 1.25.
        float sx = 1.0F + (pose.get(b, 6) - 1.0F) * factor;
        float sy = 1.0F + (pose.get(b, 7) - 1.0F) * factor;
        float sz = 1.0F + (pose.get(b, 8) - 1.0F) * factor;
        // Pivots and positions are divided by 16 into the units the matrices use.
        float px = bone.pivotX() / 16.0F;
        float py = bone.pivotY() / 16.0F;
        float pz = bone.pivotZ() / 16.0F;
        // The position channel's x is negated.
        float tx = px - pose.get(b, 3) / 16.0F * factor;
        float ty = py + pose.get(b, 4) / 16.0F * factor;
        float tz = pz + pose.get(b, 5) / 16.0F * factor;
        // The bone moves to its pivot, rotates and scales, then moves back, so rotation and scale
        // act about the pivot and leave the pivot itself unscaled.
        LOCAL.translation(tx, ty, tz).rotate(turn).scale(sx, sy, sz).translate(-px, -py, -pz);
        // Parent is copied into dest before LOCAL is multiplied on, which is why dest may be the
        // same object as parent.
        return dest.set(parent).mul(LOCAL);
    }

    // Shared scratch; not safe to use from more than one thread at a time.
    private static final Quaternionf REST = new Quaternionf();
    private static final Quaternionf POSED = new Quaternionf();
    private static final Quaternionf TURN = new Quaternionf();
    private static final Matrix4f LOCAL = new Matrix4f();
}
