/*
 * Adapts the project's registry entries for mob effects to the holder-based effect API. Each
 * method hands the entry's holder to the matching entity, instance or constructor call, and the
 * id-based overload resolves the holder from the built-in registry instead.
 */
package net.lannefen.liberanimalium.compat.v21;

import java.util.Optional;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class EffectsImpl {

    private EffectsImpl() {}

    public static boolean has(LivingEntity entity, RegEntry<MobEffect> effect) {
        return entity.hasEffect(effect.holder());
    }

    public static boolean is(MobEffectInstance instance, RegEntry<MobEffect> effect) {
        return instance.is(effect.holder());
    }

    public static boolean remove(LivingEntity entity, RegEntry<MobEffect> effect) {
        return entity.removeEffect(effect.holder());
    }

    /**
     * Passes duration, amplifier and the ambient, particle-visibility and icon flags straight
     * through.
     */
    public static MobEffectInstance instance(RegEntry<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean shown, boolean icon) {
        return new MobEffectInstance(effect.holder(), duration, amplifier, ambient, shown, icon);
    }

    /**
     * An id with no registered effect gives an empty Optional instead of an error. A found effect
     * gets the constructor's default flags.
     */
    public static Optional<MobEffectInstance> instance(ResourceLocation id, int duration, int amplifier) {
        return BuiltInRegistries.MOB_EFFECT.getHolder(id).map(holder -> new MobEffectInstance(holder, duration, amplifier));
    }
}
