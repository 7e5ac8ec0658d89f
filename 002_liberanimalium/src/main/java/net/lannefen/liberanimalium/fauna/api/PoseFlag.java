package net.lannefen.liberanimalium.fauna.api;

/** Transient postural/affective states a brain reports for cosmetic animation. */
public enum PoseFlag {
    SPRINTING, STALKING, ALERT, EATING, SLEEPING, POSTURING, STARTLED, INVITING, BUCKING, GLIDING, WALL_HIT,
    /** Settled and resting. */
    LOAFING,
    /** Perched up off the ground. */
    PERCHED,
    /** Mid-play; kept apart from {@link #SPRINTING} so play is not read as charging. */
    PLAYFUL
}
