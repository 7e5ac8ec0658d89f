package net.lannefen.liberanimalium.debug.client;

/**
 * Grip debug state, kept separately from the Fauna-Debug overlay.
 */
public final class GripWatch {
    /**
     * Volatile so a change made on one thread is seen by the others.
     */
    public static volatile boolean watching;

    private GripWatch() {}

    /**
     * Virtual weight. NaN = disarmed.
     */
    public static volatile float weight = Float.NaN;
}
