package net.lannefen.liberanimalium.body.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * The Injury effect. Harmful, with no attribute changes of its own.
 */
public class InjuryEffect extends MobEffect {
    public InjuryEffect() {
        // 0x8B1A1A is the RGB colour the effect's particles are drawn in.
        super(MobEffectCategory.HARMFUL, 0x8B1A1A);
    }
}
