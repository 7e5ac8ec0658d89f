package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.compat.ClientFrame;
import net.lannefen.liberanimalium.ride.touch.TouchEase;
import net.lannefen.liberanimalium.ride.touch.TouchGestures;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Raises the player's main arm into a reaching pose while the touch gesture is
 * eased in.
 */
@Mixin(PlayerRenderer.class)
public abstract class PlayerArmPoseMixin {

  /**
   * Override the arm pose model properties injection at the very end of the setup. This allows
   * letting the rest of vanilla's logic happen and then overriding the arm pose with our own.
   */
  @Inject(method = "setModelProperties", at = @At("TAIL"))
  private void liberanimalium$touchGesture(AbstractClientPlayer player, CallbackInfo ci) {
    // At or below zero the gesture is not eased in, and vanilla's arm pose is kept. The partial
    // tick makes the check per frame.
    if (TouchEase.step(player, ClientFrame.partialTick()) <= 0.0f) {
      return;
    }

    // The same pose is used whichever arm is the main one.
    HumanoidModel.ArmPose pose = TouchGestures.REACHING_POSE;
    PlayerModel<AbstractClientPlayer> model =
        ((PlayerRenderer) (Object) this).getModel();

    // Pose the main arm.
    if (player.getMainArm() == HumanoidArm.RIGHT) {
      // Only the main arm is posed: the right arm for right-handed players, the left otherwise.
      // The off arm keeps vanilla's pose.
      model.rightArmPose = pose;
    } else {
      model.leftArmPose = pose;
    }
  }
}
