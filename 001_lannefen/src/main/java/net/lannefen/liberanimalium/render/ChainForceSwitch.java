package net.lannefen.liberanimalium.render;

import net.lannefen.liberanimalium.anim.core.axial.stage.ChainForce;

/**
 * The chain stepper's force setting, switchable at run time. Defaults to
 * {@code NONE}.
 */
public final class ChainForceSwitch {
    /**
     * Volatile, so a value set on one thread is seen by the next get on another.
     */
    private static volatile ChainForce force = ChainForce.NONE;

    private ChainForceSwitch() {
    }

    /**
     * The current force setting.
     */
    public static ChainForce get() {
        return force;
    }

    /**
     * Sets the force setting; null resets it to {@code NONE}.
     */
    public static void set(ChainForce value) {
        // The stored value is never null.
        force = value == null ? ChainForce.NONE : value;
    }
}
