// Stand-in for AzureLib's animation context (mod.azure.azurelib.common.animation): what an animator animates.
package mod.azure.azurelib.common.animation;

import mod.azure.azurelib.common.animation.cache.AzBoneCache;

/** The animatable an animator works on, its bone cache and its clock. */
public class AzAnimationContext<T> {
    private final AzAnimatorConfig config;
    private final AzBoneCache boneCache = new AzBoneCache();
    private final AzAnimationTimer timer = new AzAnimationTimer();
    private T animatable;

    public AzAnimationContext(AzAnimatorConfig config) {
        this.config = config;
    }

    public T animatable() {
        return animatable;
    }

    public void setAnimatable(T animatable) {
        this.animatable = animatable;
    }

    public AzBoneCache boneCache() {
        return boneCache;
    }

    public AzAnimationTimer timer() {
        return timer;
    }

    public AzAnimatorConfig config() {
        return config;
    }
}
