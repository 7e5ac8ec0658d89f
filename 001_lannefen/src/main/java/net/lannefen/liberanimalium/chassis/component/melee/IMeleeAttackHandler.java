package net.lannefen.liberanimalium.chassis.component.melee;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.component.ranged.IPrimaryAttackHandler;
import net.minecraft.world.entity.LivingEntity;

/**
 * A species' melee attack: its reach, the blow itself, an optional shove, and the
 * victim it is committed to.
 */
public interface IMeleeAttackHandler extends IPrimaryAttackHandler {

    /** Melee reach. */
    double meleeReach();

    /**
     * Delivers the blow. Returns whether a strike landed.
     */
    boolean attack(@Nullable LivingEntity victim);

    /**
     * Pushes the victim without harming it. Returns whether it shoved; none by default.
     */
    default boolean shove(LivingEntity victim) { return false; }

    /** Whether a blow may be delivered now. */
    default boolean ready() { return true; }

    /** The victim currently engaged, if any. */
    @Nullable LivingEntity committedVictim();
}
