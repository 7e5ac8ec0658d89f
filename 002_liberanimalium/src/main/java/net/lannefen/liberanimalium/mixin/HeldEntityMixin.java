/*
 * Gives every entity a holder field and a pin object so it satisfies Held, and stops a held entity
 * from moving itself. While a FaunaBase is set as holder, move calls of type SELF are cancelled,
 * while moves of other types still run.
 */
package net.lannefen.liberanimalium.mixin;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.body.grip.Held;
import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class HeldEntityMixin implements Held {

    /**
     * This is null while no FaunaBase holds the entity, and liberanimalium$setHolder replaces it,
     * including with null.
     */
    @Unique @Nullable
    private FaunaBase liberanimalium$heldBy;
    /**
     * It is created once per entity, so each liberanimalium$pin call returns the same instance.
     */
    @Unique
    private final Held.Pin liberanimalium$pinned = new Held.Pin();

    @Override
    @Nullable
    public FaunaBase liberanimalium$holder() {
        return liberanimalium$heldBy;
    }

    @Override
    public void liberanimalium$setHolder(@Nullable FaunaBase holder) {
        liberanimalium$heldBy = holder;
    }

    @Override
    public Held.Pin liberanimalium$pin() {
        return liberanimalium$pinned;
    }

    @Inject(method = "move", at = @At("HEAD"), cancellable = true)
    private void liberanimalium$heldDoesNotMoveItself(MoverType type, Vec3 movement, CallbackInfo ci) {
        if (type == MoverType.SELF && liberanimalium$heldBy != null) {
            ci.cancel();
        }
    }
}
