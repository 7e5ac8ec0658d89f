package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Held creatures push nothing and are not pushed.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityHeldMixin {

  /** A living entity is normally pushable. Not while in a hand. */
  @Inject(method = "isPushable", at = @At("RETURN"), cancellable = true)
  private void liberanimalium$heldIsNotPushed(CallbackInfoReturnable<Boolean> cir) {
    // Only a held entity is changed; otherwise the value vanilla computed at RETURN stands.
    if (Grip.held((Entity) (Object) this)) {
      cir.setReturnValue(false);
    }
  }

  /** Held creatures shove nothing - in particular not their carrier. */
  @Inject(method = "pushEntities", at = @At("HEAD"), cancellable = true)
  private void liberanimalium$heldPushesNothing(CallbackInfo ci) {
    // Cancelling at HEAD skips the whole push pass for this entity.
    if (Grip.held((Entity) (Object) this)) {
      ci.cancel();
    }
  }
}
