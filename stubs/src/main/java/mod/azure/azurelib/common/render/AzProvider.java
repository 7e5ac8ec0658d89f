// Stand-in for AzureLib's animator provider (mod.azure.azurelib.common.render): hands each animatable its animator.
package mod.azure.azurelib.common.render;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import mod.azure.azurelib.common.animation.AzAnimator;
import mod.azure.azurelib.common.animation.AzAnimatorAccessor;

/**
 * Gives out one animator per animatable, made by the renderer config's animator supplier. An
 * animatable implementing {@link AzAnimatorAccessor} keeps its animator itself.
 */
public class AzProvider<K, T> {
    private final Supplier<? extends AzAnimator<K, T>> animatorSupplier;
    private final Map<T, AzAnimator<K, T>> animators = Collections.synchronizedMap(new WeakHashMap<>());

    public AzProvider(Supplier<? extends AzAnimator<K, T>> animatorSupplier) {
        this.animatorSupplier = animatorSupplier;
    }

    /** The animator for {@code animatable} ({@code key} is unused for entities and may be null). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public AzAnimator<K, T> provideAnimator(Object key, T animatable) {
        if (animatable == null || animatorSupplier == null) return null;
        if (animatable instanceof AzAnimatorAccessor accessor) {
            AzAnimator<K, T> animator = (AzAnimator<K, T>) accessor.getAnimatorOrNull();
            if (animator == null) {
                animator = animatorSupplier.get();
                if (animator == null) return null;
                animator.context().setAnimatable(animatable);
                accessor.setAnimator(animator);
            }
            return animator;
        }
        return animators.computeIfAbsent(animatable, a -> {
            AzAnimator<K, T> animator = animatorSupplier.get();
            if (animator != null) animator.context().setAnimatable(a);
            return animator;
        });
    }
}
