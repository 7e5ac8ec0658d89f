// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: an effect with duration and amplifier that counts down.
package net.minecraft.world.effect;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = Math.max(0, Math.min(255, amplifier));
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public boolean is(Holder<MobEffect> other) {
        return other != null && other.value() == effect.value();
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public String getDescriptionId() {
        return effect.value().getDescriptionId();
    }

    /** Takes over a stronger or longer instance of the same effect; true if anything changed. */
    public boolean update(MobEffectInstance other) {
        // This stub keeps no hidden effect. If an instance at amplifier 0 with 600 ticks takes an
        // update at amplifier 1 with 200 ticks, it becomes 1/200 and the longer weaker effect is
        // lost. A longer but weaker update is simply ignored. Minecraft keeps either of these
        // aside as a hidden effect to resume later.
        if (!is(other.effect)) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            }
        }
        if (other.ambient != ambient) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !isInfiniteDuration() && (duration < other.duration || other.isInfiniteDuration());
    }

    /** Runs one tick: applies the effect when due and counts down; false once it has run out. */
    public boolean tick(LivingEntity entity, Runnable onUpdate) {
        // onUpdate is never run in this stub. Minecraft calls it when a hidden effect takes over
        // after this one runs out.
        if (hasRemainingDuration()) {
            int left = isInfiniteDuration() ? entity.tickCount : duration;
            if (effect.value().shouldApplyEffectTickThisTick(left, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
                entity.removeEffect(effect);
            }
            if (!isInfiniteDuration()) duration--;
        }
        return hasRemainingDuration();
    }

    private boolean hasRemainingDuration() {
        return isInfiniteDuration() || duration > 0;
    }

    public void onEffectStarted(LivingEntity entity) {
        effect.value().onEffectStarted(entity, amplifier);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        String id = MobEffects.nameOf(effect.value());
        if (id == null) {
            try {
                ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(effect.value());
                if (key != null && BuiltInRegistries.MOB_EFFECT.get(key) == effect.value()) id = key.toString();
            } catch (RuntimeException ignored) {
                id = null;
            }
        }
        tag.putString("id", id == null ? "" : id);
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        String id = tag.getString("id");
        if (id.isEmpty()) return null;
        Holder<MobEffect> holder = MobEffects.byName(id);
        if (holder == null) {
            try {
                MobEffect effect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.parse(id));
                if (effect != null) holder = Holder.direct(effect);
            } catch (RuntimeException ignored) {
                holder = null;
            }
        }
        if (holder == null) return null;
        return new MobEffectInstance(holder, tag.getInt("duration"), tag.getByte("amplifier"),
                tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Instances are ordered by duration alone, longest first: 600 comes before 200, and an
        // infinite -1 comes after both. Minecraft's ordering also weighs ambient, infinite
        // duration and colour.
        return Integer.compare(other.duration, duration);
    }

    @Override
    public String toString() {
        return getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
