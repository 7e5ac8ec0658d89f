package net.lannefen.liberanimalium.chassis.component.qte;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.chassis.FaunaBase;
import net.lannefen.liberanimalium.chassis.component.IFaunaComponent;
import net.lannefen.liberanimalium.network.FaunaNetwork;
import net.lannefen.liberanimalium.network.SyncQtePacket;
import net.lannefen.liberanimalium.qte.QteMinigame;
import net.lannefen.liberanimalium.qte.QteOutcome;

/**
 * The QTE primitive: wraps any {@link QteMinigame}, ticks it server side
 * against the rider's routed input, syncs the session visual to tracking
 * clients, and hands the settled {@link QteOutcome} (plus its score) to a
 * captured {@link QteHandler}.
 */
public class FaunaQteComponent implements IFaunaComponent {
    /**
     * Set in onAttach. begin and tick use it without a null check, so the component must be
     * attached first.
     */
    private FaunaBase body;
    @Nullable private QteMinigame session;
    @Nullable private QteHandler handler;

    @Override
    public void onAttach(FaunaBase host) {
        this.body = host;
    }

    public boolean isActive() {
        return session != null;
    }

    /**
     * Start a minigame server side, replacing any running one. The minigame's
     * {@code start} is given the body's RNG.
     */
    public void begin(QteMinigame minigame, QteHandler onSettled) {
        // Sessions exist only on the server. A client-side call is ignored, and the handler is
        // never stored.
        if (body.level().isClientSide()) return;
        // A running session is replaced silently, and its handler is dropped without ever being
        // called.
        this.session = minigame;
        this.handler = onSettled;
        minigame.start(body.getRandom());
        body.setQteActive(true);
        sync();
    }

    @Override
    public void serverTick() {
        QteMinigame current = session;
        if (current == null) return;
        QteOutcome outcome = current.tick(QteInputSource.read(body));
        sync(); // sends the settled frame before the session is ended below
        if (outcome != QteOutcome.RUNNING) {
            // The handler and score are read before end() clears the fields. The handler runs
            // after end(), so it can start a new minigame without that one being wiped.
            QteHandler onSettled = this.handler;
            float score = current.score();
            end();
            if (onSettled != null) onSettled.accept(outcome, score);
        }
    }

    private void end() {
        session = null;
        handler = null;
        body.setQteActive(false);
        // A null render state paired with false tells tracking clients the session is over.
        FaunaNetwork.sendToClientsTracking(
                new SyncQtePacket(body.getId(), false, null), body);
    }

    private void sync() {
        QteMinigame current = session;
        if (current != null) {
            FaunaNetwork.sendToClientsTracking(new SyncQtePacket(
                    body.getId(), true, current.renderState()), body);
        }
    }
}
