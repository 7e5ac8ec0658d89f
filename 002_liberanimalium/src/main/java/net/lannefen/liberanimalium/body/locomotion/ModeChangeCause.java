/*
 * Labels passed along with mode, transition and wall-hit requests to say why the change was asked
 * for.
 */
package net.lannefen.liberanimalium.body.locomotion;

/**
 * Why a mode change was requested.
 */
public enum ModeChangeCause {
    AI_ARRIVE,
    AI_FAIL,
    AI_STUCK,
    AI_TAKEOFF,

    LANDING,
    WATER_ENTER,
    WATER_EXIT,
    SPLASH_DOWN,

    DAMAGE,
    TAKEOFF,
    WHISTLE,
    ROOST,
    FALL,
    WALL_HIT,

    SPAWN,
    GROUNDED,

    CLIMB_ON,
    CLIMB_OFF
}
