/*
 * Melee contract layered on the primary attack handler: how far to approach, starting a strike
 * with an optional intended target, an optional non-damaging shove, and the victim a running
 * strike is committed to.
 */
package net.lannefen.liberanimalium.chassis.component.melee;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.component.ranged.IPrimaryAttackHandler;
import net.minecraft.world.entity.LivingEntity;

public interface IMeleeAttackHandler extends IPrimaryAttackHandler {
    
    double meleeReach();

    boolean attack(@Nullable LivingEntity intended);

    /**
     * Shoving is opt-in; by default it is refused.
     */
    default boolean shove(LivingEntity victim) {
        return false;
    }

    @Nullable
    LivingEntity committedVictim();
}
