package net.lannefen.liberanimalium.fauna.core;

/**
 * The ordered phases of one tick.
 */
public enum Phase {

    /** Refresh who and what this agent is right now. */
    IDENTITY,
    /** Gather raw percepts. */
    SENSE,
    /** Turn percepts into knowledge. */
    KNOW,
    /** Update the reservoirs. */
    RESERVOIR,
    /** Score the drives. */
    DRIVE,
    /** Arbitrate between the drives. */
    ARBITER,
    /** Run the active behavior. */
    BEHAVIOR,
    /** Run maneuvers. */
    MANEUVER,
    /** Plan movement. */
    MOVE,
    /** Shape the movement by steering. */
    STEER,
    /** Apply the result to the world. */
    ACTUATE
}
