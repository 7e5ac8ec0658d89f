// Stand-in for AzureLib's mod.azure.azurelib.common.animation.AzAnimatorConfig: only what this project calls.
package mod.azure.azurelib.common.animation;

/** Animator settings: how many ticks an undriven bone takes to return to its rest pose. */
public class AzAnimatorConfig {
    private final double boneResetTime;

    private AzAnimatorConfig(double boneResetTime) {
        this.boneResetTime = boneResetTime;
    }

    public static AzAnimatorConfig defaultConfig() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public double boneResetTime() {
        return boneResetTime;
    }

    public static class Builder {
        private double boneResetTime = 1;

        public Builder withBoneResetTime(double ticks) {
            this.boneResetTime = ticks;
            return this;
        }

        public AzAnimatorConfig build() {
            return new AzAnimatorConfig(boneResetTime);
        }
    }
}
