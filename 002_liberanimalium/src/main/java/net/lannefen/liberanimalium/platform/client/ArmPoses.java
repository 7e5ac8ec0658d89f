/*
 * Builds custom humanoid arm poses for client rendering by passing a name, a two-handed flag and a
 * transform callback to the active loader's client services, so callers never name a loader.
 */
package net.lannefen.liberanimalium.platform.client;

import net.lannefen.liberanimalium.platform.Services;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Client arm-pose factory facade; {@link Services} resolves the loader behaviour beneath it. */
public final class ArmPoses {

    private ArmPoses() {}

    @FunctionalInterface
    public interface Transform {
        void apply(
                HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
    }

    /**
     * Each call goes through Services to the loader's client helpers and returns whatever armPose
     * yields; nothing here caches the result.
     */
    public static HumanoidModel.ArmPose custom(
            String name, boolean twoHanded, Transform transform) {
        return Services.client().armPose(name, twoHanded, transform);
    }
}
