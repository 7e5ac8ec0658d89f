/*
 * Named poses an animal can switch on or off with AnimalHandle.setPose and query with hasPose.
 */
package net.lannefen.liberanimalium.fauna.api;

/** Poses an animal can show. */
public enum PoseFlag {
    SPRINTING,
    STALKING,
    ALERT,
    EATING,
    SLEEPING,
    POSTURING,
    STARTLED,
    INVITING,
    BUCKING,
    GLIDING,
    WALL_HIT,
    LOAFING,
    PERCHED,
    PLAYFUL,
    FLEEING
}
