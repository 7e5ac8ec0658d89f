package net.lannefen.bookofdragons.effect;

import net.lannefen.bookofdragons.compat.Stillness;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Paralysis: a harmful effect that holds the entity still. The catch itself is handled in
 * {@link Paralysis}; this class never moves the body.
 */
public final class ParalysisEffect extends MobEffect {
    public ParalysisEffect() {
        // Harmful category; the second argument is the effect's display colour.
        super(MobEffectCategory.HARMFUL, 0xC9B03A);
        Stillness.addTo(this, "paralysis");
    }
}
