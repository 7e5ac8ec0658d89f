package net.lannefen.liberanimalium.anim.rig;

import net.lannefen.liberanimalium.anim.core.rig.BoneAxis;
import net.lannefen.liberanimalium.anim.core.rig.BoneSink;
import net.lannefen.liberanimalium.anim.core.rig.Skeleton;

/**
 * The sink the live game writes through: the {@link BoneSink} bound to the {@link Skeleton} it drives, resolving each bone name to its index in the skeleton's rig.
 *
 * <p>The skeleton is bound per frame.
 */
public final class PoseSink implements BoneSink {

    private Skeleton skeleton;

    /** The pose channels are addressed by {@link BoneAxis} ordinal; fail fast if the channel order drifts. */
    static {
        // Checked when the class loads, so a reordered BoneAxis fails loudly instead of writing
        // into the wrong pose channel.
        if (BoneAxis.ROT_X.ordinal() != 0
                || BoneAxis.POS_X.ordinal() != 3
                || BoneAxis.SCALE_Z.ordinal() != 8
                || BoneAxis.COUNT != 9) {
            throw new IllegalStateException("BoneAxis and Pose disagree on the channel order");
        }
    }

    /** Bind the skeleton the next reads and writes address. */
    @Override
    public void bind(Skeleton skeleton) {
        this.skeleton = skeleton;
    }

    @Override
    public boolean has(String bone) {
        // An unbound sink has no bones.
        return skeleton != null && skeleton.rig().indexOf(bone) >= 0;
    }

    @Override
    public float read(String bone, BoneAxis axis) {
        int index = skeleton == null ? -1 : skeleton.rig().indexOf(bone);
        // Reading an unknown bone, or reading with no skeleton bound, returns 0.
        return index < 0 ? 0F : skeleton.pose().get(index, axis.ordinal());
    }

    @Override
    public void write(String bone, BoneAxis axis, float value) {
        int index = skeleton == null ? -1 : skeleton.rig().indexOf(bone);
        // Writes to an unknown bone, or with no skeleton bound, are dropped.
        if (index >= 0) {
            skeleton.pose().set(index, axis.ordinal(), value);
        }
    }
}
