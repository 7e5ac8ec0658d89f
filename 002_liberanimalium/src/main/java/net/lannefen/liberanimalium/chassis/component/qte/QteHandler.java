package net.lannefen.liberanimalium.chassis.component.qte;

import net.lannefen.liberanimalium.qte.QteOutcome;

/** Fired once when a started {@link FaunaQteComponent} minigame settles. */
@FunctionalInterface
public interface QteHandler {
    /**
     * Runs on the server after the session has been cleared, with the score read at the moment it
     * settled.
     */
    void accept(QteOutcome outcome, float score);
}
