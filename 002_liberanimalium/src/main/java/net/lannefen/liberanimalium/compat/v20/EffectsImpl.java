package net.lannefen.liberanimalium.compat.v20;

import java.util.Optional;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Status-effect access. The effect type arrives as a platform {@link RegEntry} and is
 * unwrapped to the MC effect here.
 */
public final class EffectsImpl {
    private EffectsImpl() {}

    public static boolean has(LivingEntity entity, RegEntry<MobEffect> effect) {
        return entity.m_21023_(effect.get());
    }

    /**
     * Compares by reference, so this is true only when the instance holds the very effect object
     * the entry resolves to.
     */
    public static boolean is(MobEffectInstance instance, RegEntry<MobEffect> effect) {
        return instance.m_19544_() == effect.get();
    }

    public static boolean remove(LivingEntity entity, RegEntry<MobEffect> effect) {
        return entity.m_21195_(effect.get());
    }

    /**
     * The entry is resolved on every call rather than held here.
     */
    public static MobEffectInstance instance(RegEntry<MobEffect> effect, int duration,
            int amplifier, boolean ambient, boolean visibleParticles, boolean visibleIcon) {
        return new MobEffectInstance(effect.get(), duration, amplifier, ambient,
                visibleParticles, visibleIcon);
    }

    /** Resolve an effect instance by registry id, empty when the id is not registered. */
    public static Optional<MobEffectInstance> instance(ResourceLocation id, int duration, int amplifier) {
        // An unregistered id gives an empty Optional instead of throwing. The shorter constructor
        // is used here, so no ambient or visibility flags are set.
        return Optional.ofNullable(BuiltInRegistries.f_256974_.m_7745_(id))
                .map(effect -> new MobEffectInstance(effect, duration, amplifier));
    }
}
