package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.behavior.Bring;

/**
 * Hands the owner's position ({@link Halter#ownerPosition()}) to the {@link Bring} behavior so it knows where to carry the item.
 */
public final class BringHandoff implements Handoff {

    private final Bring bring;

    public BringHandoff(Bring bring) { this.bring = bring; }

    @Override
    public void brief(HandoffContext ctx) {
        // Sent again on every brief, so Bring carries toward wherever the owner is now.
        bring.owner(Halter.of(ctx.handle()).ownerPosition());
    }
}
