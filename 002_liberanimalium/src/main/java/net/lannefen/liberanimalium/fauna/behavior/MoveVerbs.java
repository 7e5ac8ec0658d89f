package net.lannefen.liberanimalium.fauna.behavior;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The movement commands a behaviour issues. Arguments say *where to go*,
 * never *how* — pathing stays in the implementation.
 */
public interface MoveVerbs {
    /** Walk to within reach of {@code destination} at the given speedModifier. Default gait. */
    void goTo(BlockPos destination, float speedModifier);

    /** Non-urgent approach. Defaults to {@link #goTo}. */
    default void cruise(BlockPos destination, float speedModifier) {
        // Unless overridden, a cruise is an ordinary goTo at the same speed.
        goTo(destination, speedModifier);
    }

    /** Sprint to {@code target}. */
    void bolt(BlockPos target, float speedModifier);

    /** Move away from {@code from}. */
    void flee(List<Vec3> from, float speedModifier);

    /** Name who is being fled from, and how afraid; ignored by default. */
    default void fleeing(UUID from, float fear) {}

    /**
     * Close with a foe, holding a gap between minGap and maxGap; Hunt passes the band picked by
     * Engage.
     */
    void engage(UUID target, double minGap, double maxGap, float speedModifier);

    /** Chase {@code target}, keeping within the gap band. */
    void chase(UUID target, double minGap, double maxGap, float speedModifier);

    /** Stalk {@code target} within the gap band. */
    void stalk(UUID target, double minGap, double maxGap, float speedModifier);

    /** Display at {@code target} within the gap band. */
    void display(UUID target, double minGap, double maxGap, float speedModifier);

    /** Back away from {@code target} within the gap band. */
    void back(UUID target, double minGap, double maxGap, float speedModifier);

    /** Come down to land. */
    void alight(float speedModifier);

    /** Escort {@code target} within the gap band. */
    void escort(UUID target, double minGap, double maxGap, float speedModifier);

    /** Keep near {@code target}, within {@code radius}. */
    void standBy(UUID target, double radius);

    /** Try to get free when stuck. */
    void unstick();

    /** Switch movement mode. */
    void changeMode();

    /**
     * Behaviours call this every tick while holding position.
     */
    void stop();

    /**
     * Behaviours read this to decide when to re-aim, patrol, alight, settle or give up.
     */
    boolean idle();

    /** Whether the current move failed. */
    boolean failed();

    /** Distance remaining to the current goal. */
    double remaining();

    /**
     * {@code true} when a closed door lies ahead on the current path; false by
     * default.
     */
    default boolean doorAhead() { return false; }
}
