package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each non-passenger entity ticks, {@link Grip} pins it in place if it is held.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelHeldMixin {

  /**
   * TAIL, so the pin applies after the entity's own tick has moved it. Every entity is passed in,
   * and Grip decides whether it is held.
   */
  @Inject(method = "tickNonPassenger", at = @At("TAIL"))
  private void liberanimalium$pinHeld(Entity entity, CallbackInfo ci) {
    Grip.pin(entity);
  }
}
