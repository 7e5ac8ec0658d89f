package net.lannefen.liberanimalium.render;

/**
 * Workbench switch for chain forces; defaults to NONE.
 */
public final class ChainForceSwitch {

    private ChainForceSwitch() {
    }

    /**
     * Volatile, so changes from the workbench thread are visible to readers.
     */
    private static volatile ChainForce force = ChainForce.NONE;

    public static ChainForce get() {
        return force;
    }

    public static void set(ChainForce value) {
        // Passing null resets the switch to NONE, so get() never returns null.
        force = (value == null) ? ChainForce.NONE : value;
    }
}
