package net.lannefen.liberanimalium.body.locomotion.transition;

import net.lannefen.liberanimalium.body.locomotion.LocomotionMode;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * One transition primitive: runs a {@link LocomotionTransition} through a begin/tick/interrupt contract.
 *
 * <p>A transition names the mode to fall back to, and may take over the physics and attitude drives
 * via {@link #ownsPhysics()} and {@link #ownsAttitude()}.
 */
public interface TransitionPrimitive {

    /** Whether the transition can begin for this body. */
    boolean precondition(FaunaBase body);

    /** Start the transition. */
    void begin(FaunaBase body);

    /**
     * Advance one tick. Returns {@code true} when finished.
     */
    boolean tick(FaunaBase body);

    /** Abort mid-transition. */
    void interrupt(FaunaBase body);

    /** The animation signal this transition plays. */
    String animSignal();

    /**
     * The mode the body falls back to.
     */
    LocomotionMode fallbackMode();

    /**
     * Whether this transition drives the body's physics itself. Default {@code false}.
     */
    default boolean ownsPhysics() {
        // Returning true means the transition sets velocity and moves the body itself, as the
        // landing and wall-hit transitions do.
        return false;
    }

    /**
     * Whether this transition drives the body's attitude itself. Default {@code false}.
     */
    default boolean ownsAttitude() {
        // Returning true means the transition sets pitch or yaw itself, as the landing and
        // wall-hit transitions do.
        return false;
    }
}
