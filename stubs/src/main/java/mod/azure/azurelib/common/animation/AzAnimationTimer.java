// Stand-in for AzureLib's animation clock (mod.azure.azurelib.common.animation): the time animators run on.
package mod.azure.azurelib.common.animation;

/** The animation time (in ticks) of the frame being animated, and its partial tick. */
public class AzAnimationTimer {
    private double animTime;
    private float partialTick;

    public double getAnimTime() {
        return animTime;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** Moves the clock to this frame's time. */
    public void tick(double animTime, float partialTick) {
        this.animTime = animTime;
        this.partialTick = partialTick;
    }
}
