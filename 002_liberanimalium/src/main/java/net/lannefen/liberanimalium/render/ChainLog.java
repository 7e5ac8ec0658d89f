package net.lannefen.liberanimalium.render;

/**
 * Workbench: start chain logging for one entity over the given number of ticks.
 */
public final class ChainLog {

    private ChainLog() {
    }

    public static void start(int entityId, int ticks) {
        // This only forwards to ChainPass.log; ticks is passed through unchanged.
        ChainPass.log(entityId, ticks);
    }
}
