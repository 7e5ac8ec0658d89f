package net.lannefen.liberanimalium.fauna.api;

import net.minecraft.world.phys.Vec3;

/**
 * A requested direction of travel, already translated by the brain.
 *
 * @param direction  world-space direction of movement; {@link Vec3#ZERO} when idle
 * @param speed      desired speed
 * @param mode       locomotion mode the brain wants the body in
 * @param running    whether the movement is a run
 */
public record MoveIntent(Vec3 direction, float speed, MoveMode mode, boolean running) {
    /** No movement wanted this tick, in the given mode. */
    public static MoveIntent hold(MoveMode mode) {
        return new MoveIntent(Vec3.ZERO, 0f, mode, false);
    }

    /** True when the brain actually wants to go somewhere this tick. */
    public boolean moving() {
        // The squared-length threshold 1.0e-6 means a length of 0.001. Zero speed or a near-zero
        // direction counts as idle.
        return speed > 0f && direction.lengthSqr() > 1.0e-6;
    }
}
