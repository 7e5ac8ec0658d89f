/*
 * Defines a cooldown-limited, animated action that a FaunaBase body can perform, started either by
 * a player or by the body's own AI at an AbilityMoment. Implementations keep their active state
 * and their remaining cooldown.
 */
package net.lannefen.liberanimalium.chassis.ability;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public interface FaunaAbility {

    String getId();

    int getCooldownTicks();

    float getExhaustionCost();

    String getActivationAnimation();


    int getAnimationLengthTicks();

    default boolean bypassesAffectionRequirement() {
        return false;
    }

    /** Real charges left to commit; {@code -1} when only cooldown/exhaustion apply. */
    default int getCharges(FaunaBase body) {
        return -1;
    }

    boolean canActivate(FaunaBase body);

    void onActivate(FaunaBase body, @Nullable Player activator);

    void onTick(FaunaBase body);

    void onDeactivate(FaunaBase body);

    boolean isActive();


    int getRemainingCooldown();

    void setRemainingCooldown(int cooldown);

    default void tickCooldown() {
        // The guard stops the count at zero, so a cooldown of 3 reaches 0 after three calls and
        // stays there.
        if (getRemainingCooldown() > 0) {
            setRemainingCooldown(getRemainingCooldown() - 1);
        }
    }


    default boolean isAIEnabled() {
        return true;
    }


    boolean shouldAIActivate(FaunaBase body, AbilityMoment moment);


    /**
     * Unless this is overridden, the AI never ends an ability early.
     */
    default boolean shouldAIDeactivate(FaunaBase body, AbilityMoment moment) {
        return false;
    }
}
