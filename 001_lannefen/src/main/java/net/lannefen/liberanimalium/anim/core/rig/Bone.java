package net.lannefen.liberanimalium.anim.core.rig;

import java.util.List;

/**
 * One bone during evaluation: a {@linkplain #rig() rig bone} bound to the {@linkplain
 * #skeleton() skeleton} whose pose it reads and writes.
 *
 * <p>Parent and children resolve through {@link Skeleton#bone(int)}.
 *
 * <p>The bone is read and written channel by channel: {@link #getRotX}/{@link #setRotX},
 * {@link #getPosX}/{@link #setPosX} and scale, each a {@code float}.
 */
public final class Bone {

    private final Skeleton skeleton;
    private final RigBone rig;

    /** The children as bones, built on first query and cached. */
    private List<Bone> children;

    /**
     * Holds no channel values of its own; every read and write goes through the skeleton's pose.
     */
    Bone(Skeleton skeleton, RigBone rig) {
        this.skeleton = skeleton;
        this.rig = rig;
    }

    /** The immutable definition behind this bone. */
    public RigBone rig() {
        return rig;
    }

    /** The skeleton this bone belongs to. */
    public Skeleton skeleton() {
        return skeleton;
    }

    public int index() {
        return rig.index();
    }

    public String getName() {
        return rig.name();
    }

    public Bone getParent() {
        // A negative parent index marks a root, so roots return null.
        return rig.parent() < 0 ? null : skeleton.bone(rig.parent());
    }

    /** Built from the rig's children on first query, then cached. */
    public List<Bone> getChildBones() {
        // Built once and kept, so it reflects the rig's children at the first call only; List.of
        // makes the cached list unmodifiable.
        if (children == null) {
            Bone[] out = new Bone[rig.children().length];
            for (int i = 0; i < out.length; i++) {
                out[i] = skeleton.bone(rig.children()[i]);
            }
            children = List.of(out);
        }
        return children;
    }

    /** The rig bone's cubes. */
    public List<RigCube> getCubes() {
        return rig.cubes();
    }

    /**
     * The pivot - where the bone rotates, in rig units (16 per block).
     */
    public float getPivotX() {
        return rig.pivotX();
    }

    public float getPivotY() {
        return rig.pivotY();
    }

    public float getPivotZ() {
        return rig.pivotZ();
    }

    public float restX() {
        return rig.restX();
    }

    public float restY() {
        return rig.restY();
    }

    public float restZ() {
        return rig.restZ();
    }

    /** The pose this bone reads: the skeleton's. */
    Pose pose() {
        return skeleton.pose();
    }

    /* -------------------------------------------------------------- state */

    /** Whether this bone is hidden. */
    public boolean isHidden() {
        return skeleton.hidden(rig.index());
    }

    public void setHidden(boolean hidden) {
        // a hidden bone also hides its children
        skeleton.hidden(rig.index(), hidden);
        // Also sets the children-hidden flag to the same value, so un-hiding a bone clears that
        // flag too.
        setChildrenHidden(hidden);
    }

    public boolean isHidingChildren() {
        return skeleton.childrenHidden(rig.index());
    }

    public void setChildrenHidden(boolean hidden) {
        skeleton.childrenHidden(rig.index(), hidden);
    }

    /** What changed on it - {@code CHANGED_*} bits, set by writing its channels. */
    public int changed() {
        // Reads skeleton.pose() on each call, so it always reflects whichever pose the skeleton
        // holds now.
        return skeleton.pose().changed(rig.index());
    }

    public void changed(int bits) {
        // Replaces the whole mask rather than adding bits; pass 0 to clear it.
        skeleton.pose().changed(rig.index(), bits);
    }

    /* -------------------------------------------------------- raw access */

    /** The rotation on the {@linkplain BoneAxis#ROT_X x axis}, radians. */
    public float getRotX() {
        return channel(Pose.ROT_X);
    }

    /** The rotation on the {@linkplain BoneAxis#ROT_Y y axis}, radians. */
    public float getRotY() {
        return channel(Pose.ROT_Y);
    }

    /** The rotation on the {@linkplain BoneAxis#ROT_Z z axis}, radians. */
    public float getRotZ() {
        return channel(Pose.ROT_Z);
    }

    /** The translation along {@linkplain BoneAxis#POS_X x}, rig units (16 per block). */
    public float getPosX() {
        return channel(Pose.POS_X);
    }

    /** The translation along {@linkplain BoneAxis#POS_Y y}, rig units (16 per block). */
    public float getPosY() {
        return channel(Pose.POS_Y);
    }

    /** The translation along {@linkplain BoneAxis#POS_Z z}, rig units (16 per block). */
    public float getPosZ() {
        return channel(Pose.POS_Z);
    }

    /** The scale on the {@linkplain BoneAxis#SCALE_X x axis}. */
    public float getScaleX() {
        return channel(Pose.SCALE_X);
    }

    /** The scale on the {@linkplain BoneAxis#SCALE_Y y axis}. */
    public float getScaleY() {
        return channel(Pose.SCALE_Y);
    }

    /** The scale on the {@linkplain BoneAxis#SCALE_Z z axis}. */
    public float getScaleZ() {
        return channel(Pose.SCALE_Z);
    }

    /** A write marks {@link BoneAxis#ROT_X} written and the rotation changed. */
    public void setRotX(float value) {
        set(Pose.ROT_X, value);
    }

    /** A write marks {@link BoneAxis#ROT_Y} written and the rotation changed. */
    public void setRotY(float value) {
        set(Pose.ROT_Y, value);
    }

    /** A write marks {@link BoneAxis#ROT_Z} written and the rotation changed. */
    public void setRotZ(float value) {
        set(Pose.ROT_Z, value);
    }

    /** A write marks {@link BoneAxis#POS_X} written and the position changed. */
    public void setPosX(float value) {
        set(Pose.POS_X, value);
    }

    /** A write marks {@link BoneAxis#POS_Y} written and the position changed. */
    public void setPosY(float value) {
        set(Pose.POS_Y, value);
    }

    /** A write marks {@link BoneAxis#POS_Z} written and the position changed. */
    public void setPosZ(float value) {
        set(Pose.POS_Z, value);
    }

    /** A write marks {@link BoneAxis#SCALE_X} written and the scale changed. */
    public void setScaleX(float value) {
        set(Pose.SCALE_X, value);
    }

    /** A write marks {@link BoneAxis#SCALE_Y} written and the scale changed. */
    public void setScaleY(float value) {
        set(Pose.SCALE_Y, value);
    }

    /** A write marks {@link BoneAxis#SCALE_Z} written and the scale changed. */
    public void setScaleZ(float value) {
        set(Pose.SCALE_Z, value);
    }

    /**
     * Resolved through skeleton.pose() on each call rather than cached here.
     */
    private float channel(int channel) {
        return skeleton.pose().get(rig.index(), channel);
    }

    private void set(int channel, float value) {
        // Goes through Pose.set, so every setter marks the channel written and sets the change
        // bit; Pose.put would do neither.
        skeleton.pose().set(rig.index(), channel, value);
    }

    @Override
    public String toString() {
        return rig.name();
    }
}
