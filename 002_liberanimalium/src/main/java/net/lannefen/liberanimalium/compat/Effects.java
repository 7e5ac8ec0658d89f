package net.lannefen.liberanimalium.compat;

import java.util.Optional;

import net.lannefen.liberanimalium.compat.v21.EffectsImpl;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Consultas y altas del sistema de efectos de estado, delegadas a la
 * implementación de la rama; los efectos se piden como {@link RegEntry}.
 */
public final class Effects {

    private Effects() {}

    /** ¿La entidad viva tiene el efecto dado? */
    public static boolean has(LivingEntity entity, RegEntry<MobEffect> effect) {
        // Effects are taken as registry entries, not raw MobEffect objects, so an effect must be
        // registered before it can be asked about.
        return EffectsImpl.has(entity, effect);
    }

    /** ¿La instancia de efecto corresponde al registro dado? */
    public static boolean is(MobEffectInstance instance, RegEntry<MobEffect> effect) {
        return EffectsImpl.is(instance, effect);
    }

    /** Quita el efecto dado de la entidad viva. Devuelve si quitó algo. */
    public static boolean remove(LivingEntity entity, RegEntry<MobEffect> effect) {
        return EffectsImpl.remove(entity, effect);
    }

    /** Construye una instancia del efecto dado con las propiedades dadas. */
    public static MobEffectInstance instance(RegEntry<MobEffect> effect,
                                             int durationTicks, int amplifier,
                                             boolean ambient, boolean visible, boolean showIcon) {
        // durationTicks is in game ticks, 20 per second, so 200 lasts ten seconds. amplifier is
        // zero-based: 0 is level I.
        return EffectsImpl.instance(effect, durationTicks, amplifier, ambient, visible, showIcon);
    }

    /** Instancia de un efecto por su id; vacío si no se resuelve. */
    public static Optional<MobEffectInstance> instance(ResourceLocation id,
                                                       int durationTicks,
                                                       int amplifier) {
        // Use this form for ids that may not be registered. It yields empty instead of failing,
        // and it takes no ambient, visible or icon flags.
        return EffectsImpl.instance(id, durationTicks, amplifier);
    }
}
