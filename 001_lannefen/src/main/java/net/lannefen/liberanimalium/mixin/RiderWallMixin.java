/*
 * Makes Entity.isInWall answer false for any entity riding a FaunaBase, skipping the normal wall
 * check.
 */
package net.lannefen.liberanimalium.mixin;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class RiderWallMixin {

    @Inject(method = "isInWall", at = @At("HEAD"), cancellable = true)
    private void liberanimalium$riderIsNotInWall(CallbackInfoReturnable<Boolean> cir) {
        // The cast through Object lets the mixin treat itself as the Entity it is applied to.
        if (((Entity) (Object) this).getVehicle() instanceof FaunaBase) {
            cir.setReturnValue(false);
        }
    }
}
