package net.lannefen.liberanimalium.compat;

import java.util.Optional;

import net.lannefen.liberanimalium.compat.v21.EffectsImpl;
import net.lannefen.liberanimalium.platform.registry.RegEntry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Version-independent operations on {@link MobEffect}s: presence checks, removal,
 * instance creation and amplifier lookup by registry id.
 * <p>
 * Operations here never mutate the registry.
 */
public final class Effects {
    /**
     * Static-only class; it has no instances.
     */
    private Effects() {}

    // ═══════════════════════════════════════════════════════════════════════════
    // Status checks and removal
    // ═══════════════════════════════════════════════════════════════════════════

    /** Whether {@code entity} currently has the given effect. */
    public static boolean has(LivingEntity entity, RegEntry<MobEffect> effect) {
        return EffectsImpl.has(entity, effect);
    }

    /** Whether the instance is of the given effect. */
    public static boolean is(MobEffectInstance instance, RegEntry<MobEffect> effect) {
        return EffectsImpl.is(instance, effect);
    }

    /** Removes the effect; returns whether it was present. */
    public static boolean remove(LivingEntity entity, RegEntry<MobEffect> effect) {
        return EffectsImpl.remove(entity, effect);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Instances
    // ═══════════════════════════════════════════════════════════════════════════

    /** A fresh instance of the effect with the given parameters. */
    public static MobEffectInstance instance(RegEntry<MobEffect> effect, int duration,
            int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        // Arguments pass through in the same order, so ambient, visible and showIcon must stay in
        // this order to keep their meaning.
        return EffectsImpl.instance(effect, duration, amplifier, ambient, visible, showIcon);
    }

    /**
     * A fresh instance of the effect registered under {@code id}.
     * Empty when {@code id} is not registered.
     */
    public static Optional<MobEffectInstance> instance(ResourceLocation id, int duration, int amplifier) {
        // An unregistered id gives an empty Optional, not an exception, so callers must handle
        // absence.
        return EffectsImpl.instance(id, duration, amplifier);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // Queries
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * The current amplifier of the effect registered under {@code id} on
     * {@code entity}, or {@code -1} when the id is unregistered or the effect is
     * absent. Only a present effect holds a level, so a negative result always
     * means "does not hold it".
     */
    public static int levelOf(LivingEntity entity, ResourceLocation id) {
        // Amplifier 0 is the effect's first level, so callers test presence with a result of 0 or
        // more, not above 0.
        return EffectsImpl.levelOf(entity, id);
    }
}
