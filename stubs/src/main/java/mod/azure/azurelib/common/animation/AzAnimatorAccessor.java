// Stand-in for AzureLib's mod.azure.azurelib.common.animation.AzAnimatorAccessor: only what this project calls.
package mod.azure.azurelib.common.animation;

/** Implemented by animatables that carry their own animator. */
public interface AzAnimatorAccessor<K, T> {
    AzAnimator<K, T> getAnimatorOrNull();

    void setAnimator(AzAnimator<K, T> animator);
}
