package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A player held in a hand has no collision physics, so they simply follow the hand.
 */
@Mixin(Player.class)
public abstract class PlayerHeldMixin {

  @Inject(method = "tick", at = @At("TAIL"))
  private void liberanimalium$heldPassesThrough(CallbackInfo ci) {
    Player self = (Player) (Object) this;
    if (Grip.held(self)) {
      // Set at the end of every tick while held. Nothing here clears it afterwards.
      self.noPhysics = true;
    }
  }
}
