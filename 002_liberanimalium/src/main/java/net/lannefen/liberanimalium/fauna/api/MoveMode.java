package net.lannefen.liberanimalium.fauna.api;

/**
 * The locomotion modes the fauna engine can drive a subject in.
 */
public enum MoveMode {
    /** Walks/runs/jumps on solid ground. */
    GROUND,
    /** Free 3D flight. */
    AIR,
    /** Free 3D travel in fluid. */
    WATER,
    /** Vertical travel along a surface. */
    CLIMB
}
