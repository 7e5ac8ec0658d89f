package net.lannefen.liberanimalium.render;

/**
 * Workbench for the spine cascade: whether the cascade drives chained bones
 * while chains are active.
 *
 * <p>ON lets the cascade write every bone. OFF skips chained bones. GROUND
 * skips chained bones only while grounded or climbing.
 */
public enum CascadeSwitch {
    ON,
    OFF,
    GROUND;

    /**
     * Volatile, so a change made from another thread is seen by the render pass. The default is
     * GROUND.
     */
    private static volatile CascadeSwitch mode = GROUND;

    public static CascadeSwitch get() {
        return mode;
    }

    public static void set(CascadeSwitch value) {
        // Passing null resets the switch to GROUND instead of storing null.
        mode = (value == null) ? GROUND : value;
    }
}
