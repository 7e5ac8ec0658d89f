package net.lannefen.liberanimalium.compat.v21;

import java.util.Optional;

import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Holder-based implementation of the effect helpers.
 * <p>
 * Effect presence, removal and instance creation are keyed by the effect's registry
 * {@link Holder}; lookups by id go through {@code BuiltInRegistries.MOB_EFFECT}.
 */
public final class EffectsImpl {
    private EffectsImpl() {}

    // ═══════════════════════════════════════════════════════════════════════════
    // Status checks and removal
    // ═══════════════════════════════════════════════════════════════════════════

    /** Whether {@code entity} currently has the given effect. */
    public static boolean has(LivingEntity entity, RegEntry<MobEffect> effect) {
        // Every effect operation here goes through the entry's registry holder, not the raw
        // MobEffect.
        return entity.hasEffect(effect.holder());
    }

    /** Whether the instance is of the given effect. */
    public static boolean is(MobEffectInstance instance, RegEntry<MobEffect> effect) {
        return instance.is(effect.holder());
    }

    /** Removes the effect; returns whether it was present. */
    public static boolean remove(LivingEntity entity, RegEntry<MobEffect> effect) {
        return entity.removeEffect(effect.holder());
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Instances
    // ═══════════════════════════════════════════════════════════════════════════

    /** A fresh instance of the effect with the given parameters. */
    public static MobEffectInstance instance(RegEntry<MobEffect> effect, int duration,
            int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        return new MobEffectInstance(effect.holder(), duration, amplifier, ambient, visible, showIcon);
    }

    /**
     * A fresh instance of the effect registered under {@code id} in
     * {@code BuiltInRegistries.MOB_EFFECT}. Empty when {@code id} is not registered.
     */
    public static Optional<MobEffectInstance> instance(ResourceLocation id, int duration, int amplifier) {
        // The three-argument constructor leaves the ambient, particle and icon flags at the
        // library's defaults. No instance is built for an unknown id.
        return BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .map(holder -> new MobEffectInstance(holder, duration, amplifier));
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Queries
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * The current amplifier of the effect registered under {@code id} on
     * {@code entity}; {@code -1} when the id is unregistered or the effect is absent.
     */
    public static int levelOf(LivingEntity entity, ResourceLocation id) {
        // getEffect gives null when the entity lacks the effect, and map turns that null into an
        // empty Optional. So an unregistered id and an absent effect both end at -1, while a
        // level-one effect returns 0.
        return BuiltInRegistries.MOB_EFFECT.getHolder(id)
                .map(entity::getEffect)
                .map(MobEffectInstance::getAmplifier)
                .orElse(-1);
    }
}
