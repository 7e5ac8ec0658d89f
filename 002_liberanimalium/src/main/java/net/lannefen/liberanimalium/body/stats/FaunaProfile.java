/*
 * Holds an immutable set of creature capabilities: boolean flags plus a map from locomotion mode
 * to proficiency, assembled through a fluent Builder. build() fills default and implied locomotion
 * entries, then the private constructor copies the builder's map into its own EnumMap, so later
 * builder calls leave a built profile unchanged. Queries treat a mode missing from the map as
 * unavailable.
 */
package net.lannefen.liberanimalium.body.stats;

import java.util.EnumMap;
import java.util.Map;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;

public final class FaunaProfile {

    public final boolean canFly, canBeRidden, canJump, opensDoors, canPerch;
    public final boolean tameable, armed, eats;

    /**
     * Only keys present here count as available modes; values are the proficiencies set on or
     * implied by the builder.
     */
    private final EnumMap<LocomotionMode, Float> locomotion;

    private FaunaProfile(Builder b) {
        this.canFly = b.canFly;
        this.canBeRidden = b.canBeRidden;
        this.canJump = b.canJump;
        this.opensDoors = b.opensDoors;
        this.canPerch = b.canPerch;

        this.tameable = b.tameable;
        this.armed = b.armed;
        this.eats = b.eats;

        this.locomotion = new EnumMap<>(b.locomotion);
    }

    public boolean hasMode(LocomotionMode mode) {
        return locomotion.containsKey(mode);
    }

    /**
     * A mode the profile lacks gives 0, so callers can scale by this without checking hasMode
     * first.
     */
    public float proficiency(LocomotionMode mode) {
        Float v = locomotion.get(mode);
        return v != null ? v : 0f;
    }

    public static Builder builder() { 
        return new Builder(); 
    }

    public static final class Builder {
        private boolean canFly = false;
        private boolean canBeRidden = false;
        private boolean canJump = false;
        private boolean opensDoors = false;
        private boolean canPerch = false;
        private boolean tameable = false;
        /**
         * Unlike every other flag, armed and eats start true and must be switched off explicitly.
         */
        private boolean armed = true;
        private boolean eats = true;

        private final Map<LocomotionMode, Float> locomotion = new EnumMap<>(LocomotionMode.class);

        private Builder() {}

        public Builder canFly(boolean v) {
            canFly = v;
            return this;
        }

        public Builder canBeRidden(boolean v) {
            canBeRidden = v;
            return this;
        }

        public Builder canJump(boolean v) {
            canJump = v;
            return this;
        }

        public Builder opensDoors(boolean v) {
            opensDoors = v;
            return this;
        }

        public Builder canPerch(boolean v) {
            canPerch = v;
            return this;
        }

        public Builder tameable(boolean v) {
            tameable = v;
            return this;
        }

        public Builder armed(boolean v) {
            armed = v;
            return this;
        }

        public Builder eats(boolean v) {
            eats = v;
            return this;
        }

        /**
         * A repeated call for the same mode overwrites the earlier value, so the last proficiency
         * wins.
         */
        public Builder locomotion(LocomotionMode mode, float proficiency) {
            locomotion.put(mode, proficiency);
            return this;
        }

        public FaunaProfile build() {
            // The emptiness check runs before FLY is implied, so a flyer with no explicit modes
            // still gets WALK 1.0 and SWIM 0.5, plus FLY 1.0 from the next step.
            if (locomotion.isEmpty()) {
                locomotion.put(LocomotionMode.WALK, 1.0f);
                locomotion.put(LocomotionMode.SWIM, 0.5f);
            }
            if (canFly) {
                // putIfAbsent keeps an explicit value, so a FLY proficiency of 0.3 set on the
                // builder stays 0.3.
                locomotion.putIfAbsent(LocomotionMode.FLY, 1.0f);
            }
            // Diving implies swimming at the same proficiency unless SWIM was set: DIVE 0.8 alone
            // yields SWIM 0.8, and no WALK, because the map was not empty.
            if (locomotion.containsKey(LocomotionMode.DIVE)) {
                locomotion.putIfAbsent(LocomotionMode.SWIM,
                        locomotion.get(LocomotionMode.DIVE));
            }
            return new FaunaProfile(this);
        }
    }
}
