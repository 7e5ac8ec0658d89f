// Stand-in for the host API type mod.azure.azurelib.common.animation.AzAnimatorAccessor (skeleton; no registry serves it).
package mod.azure.azurelib.common.animation;

public interface AzAnimatorAccessor {
}
