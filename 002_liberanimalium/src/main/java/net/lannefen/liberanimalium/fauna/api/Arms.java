package net.lannefen.liberanimalium.fauna.api;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public interface Arms {

    /// @param handle the body to read
    /// @return the body's endowed weapon faculty, or [#UNARMED] when it endows none
    static Arms of(AnimalHandle handle) {
        // Falls back to the one shared UNARMED instance, so the result is never null.
        return handle.endowed(Arms.class).orElse(UNARMED);
    }

    double strikeRange();

    boolean strike(UUID targetId);

    /**
     * Bodies that cannot shove need not override this, since the default refuses.
     */
    default boolean shove(UUID targetId) {
        return false;
    }

    /// @return a snapshot of the body's weapon; [#UNARMED] reports [Armament#NONE]
    Armament armament();

    void holdTrigger(boolean held);

    default void dropTrigger() {
        // Releasing is just holdTrigger(false). Override holdTrigger to react to a release.
        holdTrigger(false);
    }

    boolean canAimAt(Vec3 aboveTarget);

    /// Elect and drive one weapon ability.
    ///
    /// @return whether an ability drove this tick
    boolean electAbility(@Nullable UUID engagedWith, boolean spent, boolean fleeing, int committedTicks);

    /// An [Arms] for a body carrying no weapon: no range, no strike, [Armament#NONE],
    /// and every action refused.
    Arms UNARMED = new Arms() {
        @Override
        public double strikeRange() {
            return 0;
        }

        @Override
        public boolean strike(UUID targetId) {
            return false;
        }

        @Override
        public Armament armament() {
            return Armament.NONE;
        }

        // Ignores the call, so dropTrigger on an unarmed body also does nothing.
        @Override
        public void holdTrigger(boolean held) {
        }

        @Override
        public boolean canAimAt(Vec3 aboveTarget) {
            return false;
        }

        @Override
        public boolean electAbility(@Nullable UUID engagedWith, boolean spent, boolean fleeing, int committedTicks) {
            return false;
        }
    };
}
