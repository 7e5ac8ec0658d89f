package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.ride.render.RiderAnimator;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** After vanilla poses a player model, a rider whose pose is owned by {@link RiderAnimator} is posed by it. */
@Mixin(PlayerModel.class)
public abstract class RiderModelMixin {

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void liberanimalium$poseRider(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                          float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (RiderAnimator.wants(entity)) RiderAnimator.apply((PlayerModel<?>) (Object) this, entity, netHeadYaw, headPitch);
    }
}
