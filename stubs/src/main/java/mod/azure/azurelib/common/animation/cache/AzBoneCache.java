// Stand-in for AzureLib's bone cache (mod.azure.azurelib.common.animation.cache): the model an animator poses.
package mod.azure.azurelib.common.animation.cache;

import mod.azure.azurelib.common.model.AzBakedModel;

/** Holds the baked model an animator currently poses. */
public class AzBoneCache {
    private AzBakedModel bakedModel;

    public AzBakedModel getBakedModel() {
        return bakedModel;
    }

    /** Switches the posed model; returns true when it changed. */
    public boolean setActiveModel(AzBakedModel model) {
        boolean changed = model != bakedModel;
        bakedModel = model;
        return changed;
    }
}
