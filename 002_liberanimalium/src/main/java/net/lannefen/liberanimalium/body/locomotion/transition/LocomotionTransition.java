package net.lannefen.liberanimalium.body.locomotion.transition;

/**
 * Names the transitions between locomotion modes.
 */
public enum LocomotionTransition {
    /** WALK -> FLY: a short leap, handed off once the body leaves the ground. */
    TAKEOFF,

    /** FLY -> WALK: a descent, handed off once the body is on the ground. */
    LAND,

    /** Entering water into SWIM. */
    WATER_ENTER,

    /** Leaving water out of SWIM. */
    WATER_EXIT,

    /** FLY -> SWIM: a flier coming down onto water. */
    SPLASH_DOWN,

    /** A flier hitting a wall: a hold, then a push-off along a chosen heading. */
    WALL_HIT
}
