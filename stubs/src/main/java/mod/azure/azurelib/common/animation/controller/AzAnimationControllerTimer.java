// Stand-in for AzureLib's mod.azure.azurelib.common.animation.controller.AzAnimationControllerTimer: only what this project calls.
package mod.azure.azurelib.common.animation.controller;

/**
 * A controller's position in its current animation, in ticks: advanced by the elapsed animation
 * time times the animation speed, held at the freeze offset when one is set.
 */
public class AzAnimationControllerTimer {
    private final AzAnimationController<?> animationController;
    private double adjustedTick;
    private double lastAnimTime;

    public AzAnimationControllerTimer(AzAnimationController<?> animationController) {
        this.animationController = animationController;
    }

    public void update() {
        double animTime = animationController.animTime();
        double delta = Math.max(0, animTime - lastAnimTime);
        lastAnimTime = animTime;
        double speed = animationController.animationProperties().animationSpeed();
        adjustedTick += delta * speed;
        double freeze = animationController.effectiveFreezeTickOffset();
        if (freeze > 0 && adjustedTick >= freeze) {
            adjustedTick = freeze;
        }
    }

    public void reset() {
        lastAnimTime = animationController.animTime();
        adjustedTick = animationController.animationProperties().startTickOffset();
    }

    public double getAdjustedTick() {
        return adjustedTick;
    }

    void setAdjustedTick(double tick) {
        this.adjustedTick = tick;
    }
}
