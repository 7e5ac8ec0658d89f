/*
 * Adapts an AzureLib baked model to BoneSink: bind stores the model, and has, read and write each
 * look the named bone up again on every call, then map the BoneAxis to that bone's matching getter
 * or setter. Before any bind, after binding null, or for a name the model lacks, has is false,
 * read gives 0 and write does nothing.
 */
package net.lannefen.liberanimalium.anim.rig;

import mod.azure.azurelib.common.model.AzBakedModel;
import mod.azure.azurelib.common.model.AzBone;

/** Reads and writes bones of an AzureLib baked model, looked up by name. */
public final class AzBoneSink implements BoneSink {
    /**
     * Replaced on each bind; null until the first one, which the three lookups check before
     * touching it.
     */
    private AzBakedModel model;

    @Override
    public void bind(AzBakedModel model) {
        this.model = model;
    }

    @Override
    public boolean has(String bone) {
        return model != null && model.getBoneOrNull(bone) != null;
    }

    @Override
    public float read(String bone, BoneAxis axis) {
        AzBone bakedBone = model == null ? null : model.getBoneOrNull(bone);
        if (bakedBone == null) {
            return 0;
        }
        // Exhaustive over all nine axes, so no default branch is needed.
        return switch (axis) {
            case ROT_X -> bakedBone.getRotX();
            case ROT_Y -> bakedBone.getRotY();
            case ROT_Z -> bakedBone.getRotZ();
            case POS_X -> bakedBone.getPosX();
            case POS_Y -> bakedBone.getPosY();
            case POS_Z -> bakedBone.getPosZ();
            case SCALE_X -> bakedBone.getScaleX();
            case SCALE_Y -> bakedBone.getScaleY();
            case SCALE_Z -> bakedBone.getScaleZ();
        };
    }

    @Override
    public void write(String bone, BoneAxis axis, float value) {
        AzBone b = model == null ? null : model.getBoneOrNull(bone);
        if (b == null) {
            return;
        }
        switch (axis) {
            case ROT_X -> b.setRotX(value);
            case ROT_Y -> b.setRotY(value);
            case ROT_Z -> b.setRotZ(value);
            case POS_X -> b.setPosX(value);
            case POS_Y -> b.setPosY(value);
            case POS_Z -> b.setPosZ(value);
            case SCALE_X -> b.setScaleX(value);
            case SCALE_Y -> b.setScaleY(value);
            case SCALE_Z -> b.setScaleZ(value);
        }
    }
}
