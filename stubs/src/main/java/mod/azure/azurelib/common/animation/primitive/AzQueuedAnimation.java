// Stand-in for AzureLib's mod.azure.azurelib.common.animation.primitive.AzQueuedAnimation: only what this project calls.
package mod.azure.azurelib.common.animation.primitive;

import mod.azure.azurelib.common.animation.play_behavior.AzPlayBehavior;

/** An animation waiting in, or playing from, a controller's queue. */
public record AzQueuedAnimation(AzBakedAnimation animation, AzPlayBehavior playBehavior) {
}
