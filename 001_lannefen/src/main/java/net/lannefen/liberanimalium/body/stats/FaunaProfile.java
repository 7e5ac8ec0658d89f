package net.lannefen.liberanimalium.body.stats;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

/**
 * What a species CAN DO - its capability flags, the {@link LocomotionMode}s it
 * uses with a proficiency each, and the damage-type tags it is immune to.
 */
public final class FaunaProfile {

    /**
     * armed and eats default to true in the builder, and the other flags default to false.
     */
    public final boolean canFly, canBeRidden, canJump, opensDoors, canPerch, tameable, armed, eats;
    private final EnumMap<LocomotionMode, Float> locomotion;
    private final List<TagKey<DamageType>> immunities;

    private FaunaProfile(Builder b) {
        this.canFly = b.canFly; this.canBeRidden = b.canBeRidden; this.canJump = b.canJump;
        this.opensDoors = b.opensDoors; this.canPerch = b.canPerch;
        this.tameable = b.tameable; this.armed = b.armed; this.eats = b.eats;
        this.locomotion = new EnumMap<>(b.locomotion);
        this.immunities = List.copyOf(b.immunities);
    }

    /** True if this species is immune to the given damage source. */
    public boolean immuneTo(DamageSource source) {
        // Tags are scanned in the order they were added. A duplicate tag only costs an extra
        // check.
        for (TagKey<DamageType> tag : immunities) if (source.is(tag)) return true;
        return false;
    }

    /** Does the species use {@code mode} at all? */
    public boolean hasMode(LocomotionMode mode) { return locomotion.containsKey(mode); }

    /** Proficiency multiplier for {@code mode};
     *  0 when the mode is not in the profile. */
    public float proficiency(LocomotionMode mode) {
        // A mode listed with proficiency 0 also returns 0 here. Use hasMode to tell it apart from
        // an absent mode.
        Float v = locomotion.get(mode);
        return v != null ? v : 0f;
    }

    public static Builder builder() { return new Builder(); }

    /** Builder; {@code build()} fills in default {@link LocomotionMode}s. */
    public static final class Builder {
        private boolean canFly = false, canBeRidden = false, canJump = false,
                opensDoors = false, canPerch = false, tameable = false,
                armed = true, eats = true;
        private final Map<LocomotionMode, Float> locomotion = new EnumMap<>(LocomotionMode.class);
        private final List<TagKey<DamageType>> immunities = new ArrayList<>();

        private Builder() {}

        public Builder canFly(boolean v) { this.canFly = v; return this; }
        public Builder canBeRidden(boolean v) { this.canBeRidden = v; return this; }
        public Builder canJump(boolean v) { this.canJump = v; return this; }
        public Builder opensDoors(boolean v) { this.opensDoors = v; return this; }
        public Builder canPerch(boolean v) { this.canPerch = v; return this; }
        public Builder tameable(boolean v) { this.tameable = v; return this; }
        public Builder armed(boolean v) { this.armed = v; return this; }
        public Builder eats(boolean v) { this.eats = v; return this; }

        /** Immune to this damage-type tag. */
        public Builder immuneTo(TagKey<DamageType> damage) { this.immunities.add(damage); return this; }

        /** A LOCOMOTION mode the species uses, with its proficiency. */
        public Builder locomotion(LocomotionMode mode, float proficiency) {
            locomotion.put(mode, proficiency);
            return this;
        }

        /** Build. The proficiency keys are authoritative - a missing mode is one
         *  the species does not use at all. Only with no locomotion listed at
         *  all does it fall back to walk plus a half-proficiency swim. */
        public FaunaProfile build() {
            // This check must run before the FLY step. Otherwise a flyer with no listed modes
            // would get FLY alone instead of walk and swim.
            if (locomotion.isEmpty()) {
                locomotion.put(LocomotionMode.WALK, 1.0f);
                locomotion.put(LocomotionMode.SWIM, 0.5f);
            }
            // A flyer always has a FLY mode.
            if (canFly) locomotion.putIfAbsent(LocomotionMode.FLY, 1.0f);
            // A diver can also swim; an unlisted swim takes the dive proficiency.
            if (locomotion.containsKey(LocomotionMode.DIVE)) {
                // The defaults above never list DIVE, so this only applies to an explicit DIVE.
                // Example: DIVE 0.8 with no SWIM gives SWIM 0.8, while an explicit SWIM is kept.
                locomotion.putIfAbsent(LocomotionMode.SWIM, locomotion.get(LocomotionMode.DIVE));
            }
            // build() writes its defaults into the builder's own map, so a builder reused after
            // build keeps them. The profile takes its own copy.
            return new FaunaProfile(this);
        }
    }
}
