package net.lannefen.liberanimalium.fauna.sense;

import net.lannefen.liberanimalium.fauna.api.Hurt;
import net.minecraft.util.Mth;

/**
 * Touch, as a transducer: how much a body damaged says how hard it hurt.
 */
public final class TouchSense {
    private TouchSense() {
    }

    /**
     * The transducer. A body that was never given maximum health has no defined
     * wound and is met as a hard one.
     */
    public static float severity(Hurt hurt, float maxHealth) {
        // Also guards the division below against zero max health.
        if (maxHealth <= 0F) {
            return 1F;
        }
        float fraction = hurt.amount() / maxHealth;
        // Example: 2 damage of 20 max health gives 0.4, and 5 or more reaches 1. A negative amount
        // clamps to 0.
        return Mth.clamp(fraction / SenseTuning.HURT_FULL_STRENGTH_FRACTION, 0F, 1F);
    }
}
