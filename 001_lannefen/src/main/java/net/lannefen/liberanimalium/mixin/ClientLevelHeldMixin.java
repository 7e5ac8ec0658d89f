package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.body.grip.Grip;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After each non-passenger entity ticks in the client's level, pins it to whatever holds it.
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelHeldMixin {

    /**
     * Runs at TAIL, so the pin overrides this tick's own movement. Passengers do not tick through
     * this method.
     */
    @Inject(method = "tickNonPassenger", at = @At("TAIL"))
    private void liberanimalium$pinHeld(Entity entity, CallbackInfo ci) {
        Grip.pin(entity);
    }
}
