/*
 * Picks the best offer from the beg drive, keeps its holder across briefs, and asks the Solicit
 * behavior to beg from that holder. subject exposes the kept target, and forget drops it when that
 * id goes.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.drive.BegDrive;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;

public final class SolicitHandoff implements Handoff {
    private final Solicit solicit;
    /** The holder of the offer currently pursued, passed back when choosing the next best offer. */
    @Nullable private UUID offerTarget;

    public SolicitHandoff(Solicit solicit) {
        this.solicit = solicit;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge know = ctx.knowledge();
        Larder.Offer offer = BegDrive.bestOffer(ctx.drives(), offerTarget);
        // The holder is kept so the next brief can pass it back to bestOffer; no offer clears it
        // to null.
        offerTarget = offer == null ? null : offer.holder();
        Representation holder = offerTarget == null ? null : know.about(offerTarget);
        // The last argument is true only when the holder is being courted and courtship is at the
        // mount stage, given whether this animal's halter reports it rideable.
        solicit.ask(holder == null ? null : holder.id(),
                holder == null ? null : know.estimate(holder, ctx.age(), ctx.handle().species()),
                holder == null ? 0 : ctx.standoffFor(holder),
                holder != null && know.courting(ctx.handle(), holder)
                        && know.courtship().atMount(holder.id(),
                                Halter.of(ctx.handle()).rideable()));
    }

    @Override
    @Nullable public UUID subject() { return offerTarget; }

    @Override
    public void forget(UUID id) {
        // Calling equals on id copes with a null offerTarget; any other id leaves the target
        // untouched.
        if (id.equals(offerTarget)) offerTarget = null;
    }
}
