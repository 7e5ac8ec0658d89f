package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sneaking while on a mount is not a request to get off it.
 *
 * <p>Vanilla ends a ride when {@code wantsToStopRiding()} is true; on a
 * {@link FaunaBase} it always returns {@code false}.
 */
@Mixin(Player.class)
public abstract class PlayerDismountMixin {

  /**
   * HEAD cancel, so vanilla's sneak check never runs while on a FaunaBase.
   */
  @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
  private void liberanimalium$shiftIsNotADismountOnAMount(CallbackInfoReturnable<Boolean> cir) {
    Player self = (Player) (Object) this;
    // Any other vehicle, or none, gets vanilla's result.
    if (self.getVehicle() instanceof FaunaBase) {
      cir.setReturnValue(false);
    }
  }
}
