package net.lannefen.bookofdragons.effect;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.compat.Effects;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * Paralysis helpers: rooting a target in place, pausing a plain mob's AI while it is held, and an
 * immunity window of twice the effect's length, recorded when the catch lands and checked before a
 * second one is taken.
 */
public final class Paralysis {
    private Paralysis() {}

    /** Entity types that can never be paralysed. */
    public static final TagKey<EntityType<?>> IMMUNE =
        TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("bookofdragons", "paralysis_immune"));
    private static final String IMMUNE_UNTIL = "bookofdragons:paralysis_immune_until";
    private static final String HELD_AI = "bookofdragons:paralysis_held_ai";

    public static boolean is(LivingEntity e) {
        return Effects.has(e, ModEffects.PARALYSIS);
    }

    public static boolean is(@Nullable MobEffectInstance instance) {
        return instance != null && Effects.is(instance, ModEffects.PARALYSIS);
    }

    /** Not immune by type and no immunity window from a prior catch in force. */
    public static boolean mayTake(LivingEntity e) {
        if (e.getType().is(IMMUNE)) return false;
        // A missing key reads as 0, so an entity that was never caught may always take it.
        return e.level().getGameTime() >= e.getPersistentData().getLong(IMMUNE_UNTIL);
    }

    /** Root {@code e}: record the immunity window, stop its horizontal motion and any rise, stop item use,
     *  and pause the AI of a plain mob that still had it. */
    public static void take(LivingEntity e, int duration) {
        CompoundTag tag = e.getPersistentData();
        // For example, caught at tick 1000 for 100 ticks, it is immune until tick 1200. That
        // leaves 100 free ticks after the effect ends.
        tag.putLong(IMMUNE_UNTIL, immuneUntil(e.level().getGameTime(), duration));
        Vec3 m = e.getDeltaMovement();
        // Downward speed is kept so a target caught in the air still falls; only the horizontal
        // motion and any rise are cut.
        e.setDeltaMovement(0, Math.min(m.y, 0), 0);
        // Marks the entity so the new motion is sent to clients, which stops a player as well.
        e.hurtMarked = true;
        e.stopUsingItem();
        // FaunaBase entities keep their AI. A mob that already had no AI gets no flag, so release
        // never turns its AI on.
        if (e instanceof Mob mob && !(e instanceof FaunaBase) && !mob.isNoAi()) {
            mob.setNoAi(true);
            tag.putBoolean(HELD_AI, true);
        }
    }

    /** Give back the AI paused by {@link #take}; only a catch that paused it is given back. */
    public static void release(LivingEntity e) {
        CompoundTag tag = e.getPersistentData();
        // Without the flag from take, the entity's AI state is left alone.
        if (!tag.getBoolean(HELD_AI)) return;
        tag.remove(HELD_AI);
        if (e instanceof Mob mob) mob.setNoAi(false);
    }

    /** Give back the AI only once the effect has run out. */
    public static void releaseIfOver(LivingEntity e) {
        // Call this once the effect has run out, so the paused AI comes back.
        if (!is(e)) release(e);
    }

    /** When a caught victim may be caught again: twice the effect's length out. */
    static long immuneUntil(long now, int duration) {
        // 2L widens to long before the multiply, so a large duration cannot overflow int.
        return now + 2L * duration;
    }

    /** Damage whose causing entity is paralysed. */
    public static boolean byParalysed(DamageSource source) {
        return source.getEntity() instanceof LivingEntity cause && is(cause);
    }

    /** A projectile whose owner is paralysed. */
    public static boolean sentByParalysed(Entity e) {
        return e instanceof Projectile shot && shot.getOwner() instanceof LivingEntity owner && is(owner);
    }

    /** Wipes any upward motion, keeping the horizontal. */
    public static void stopJump(LivingEntity e) {
        Vec3 m = e.getDeltaMovement();
        e.setDeltaMovement(m.x, Math.min(m.y, 0), m.z);
    }
}
