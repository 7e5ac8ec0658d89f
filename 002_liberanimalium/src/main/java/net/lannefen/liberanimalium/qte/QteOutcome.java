package net.lannefen.liberanimalium.qte;

/**
 * Result of one minigame tick.
 */
public enum QteOutcome {
    /**
     * RUNNING means keep ticking; WON and LOST end the minigame.
     */
    RUNNING,
    WON,
    LOST
}
