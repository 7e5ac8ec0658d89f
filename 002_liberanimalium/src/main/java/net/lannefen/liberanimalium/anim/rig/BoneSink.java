package net.lannefen.liberanimalium.anim.rig;

import mod.azure.azurelib.common.model.AzBakedModel;

/**
 * The seam between the rig and the rendered model: a named-bone, named-axis float cell.
 */
public interface BoneSink {
    float read(String bone, BoneAxis axis);

    void write(String bone, BoneAxis axis, float value);

    /** Whether the named bone currently resolves. */
    boolean has(String bone);

    /**
     * Does nothing by default; a sink that resolves bones against a model can override it.
     */
    default void bind(AzBakedModel model) {
    }
}
