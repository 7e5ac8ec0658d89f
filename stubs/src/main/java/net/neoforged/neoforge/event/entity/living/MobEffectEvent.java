// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobEffectEvent: effect applied, added, expired or removed.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class MobEffectEvent extends LivingEvent {
    @Nullable
    protected final MobEffectInstance effectInstance;

    protected MobEffectEvent(LivingEntity living, @Nullable MobEffectInstance effectInstance) {
        super(living);
        this.effectInstance = effectInstance;
    }

    @Nullable
    public MobEffectInstance getEffectInstance() {
        return effectInstance;
    }

    /** Before an effect is removed; cancel to keep it. */
    public static class Remove extends MobEffectEvent implements ICancellableEvent {
        /**
         * Takes only an instance; NeoForge's Remove can also be built from an effect alone, with
         * no instance.
         */
        public Remove(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }

    /** Decides whether an effect may be applied at all. */
    public static class Applicable extends MobEffectEvent {
        public enum Result {
            APPLY,
            DEFAULT,
            DO_NOT_APPLY
        }

        private Result result = Result.DEFAULT;

        /**
         * Takes no effect source, unlike NeoForge's Applicable, which also carries the entity
         * causing the effect.
         */
        public Applicable(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }

        public void setResult(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        // True when the effect goes on: APPLY always, DEFAULT when the vanilla check says so.
        public boolean getApplicationResult(boolean vanillaCanBeAffected) {
            return result == Result.APPLY || (result == Result.DEFAULT && vanillaCanBeAffected);
        }
    }

    /** After an effect was added or replaced an older one. */
    public static class Added extends MobEffectEvent {
        @Nullable
        private final MobEffectInstance oldEffectInstance;
        @Nullable
        private final Entity source;

        public Added(LivingEntity living, @Nullable MobEffectInstance oldEffectInstance, MobEffectInstance newEffectInstance, @Nullable Entity source) {
            super(living, newEffectInstance);
            this.oldEffectInstance = oldEffectInstance;
            this.source = source;
        }

        @Override
        public MobEffectInstance getEffectInstance() {
            return super.getEffectInstance();
        }

        @Nullable
        public MobEffectInstance getOldEffectInstance() {
            return oldEffectInstance;
        }

        @Nullable
        public Entity getEffectSource() {
            return source;
        }
    }

    /** An effect ran out. */
    public static class Expired extends MobEffectEvent {
        public Expired(LivingEntity living, MobEffectInstance effectInstance) {
            super(living, effectInstance);
        }
    }
}
