package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.drive.BegDrive;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * {@link Solicit}'s briefing: turn the just-refreshed knowledge into the facts
 * it engages on — the chosen offer, the stalking pose, the standoff, and
 * whether the holder is close enough to mount.
 */
public final class SolicitHandoff implements Handoff {

    private final Solicit solicit;

    /**
     * The chosen offer's holder. Kept under the handoff and passed back into the
     * offer choice so the pick does not flip between near-equal offers.
     */
    @Nullable
    private UUID offerTarget;

    public SolicitHandoff(Solicit solicit) {
        this.solicit = solicit;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge knowledge = ctx.knowledge();
        // The previous holder goes back in so the pick does not flip between near-equal offers.
        // With no offer the target is cleared, so subject() then returns null.
        Larder.Offer offer = BegDrive.bestOffer(ctx.drives(), offerTarget);
        offerTarget = offer == null ? null : offer.holder();
        // Null when an offer exists but knowledge holds nothing about its holder. Every fact below
        // then falls back to "no holder".
        Representation holder = offerTarget == null ? null : knowledge.about(offerTarget);
        boolean asked = holder != null && BegDrive.asksFor(holder, offer);

        // Stalk only toward an asked holder that must be touched and has not been touched yet.
        solicit.carry(asked && holder.asked().engages() == Check.Engagement.TOUCH
                && !knowledge.courtship().touched(holder.id())
                ? PoseFlag.STALKING : null);
        // Standoff is 0.0 with no holder and a fixed 4.0 once the holder is asked; otherwise it is
        // the context's own standoff. The mount flag is always false without a holder.
        solicit.ask(
                holder == null ? null : holder.id(),
                holder == null ? null : knowledge.estimate(holder, ctx.age(), ctx.handle().species()),
                holder == null ? 0.0 : asked
                        ? 4.0
                        : ctx.standoffFor(holder),
                // Close enough to mount.
                holder != null
                        && knowledge.courting(ctx.handle(), holder)
                        && knowledge.courtship()
                                .atMount(holder.id(), Halter.of(ctx.handle()).rideable()));
    }

    @Override
    @Nullable
    public UUID subject() {
        return offerTarget;
    }

    @Override
    public void forget(UUID id) {
        // id must be non-null. A null offerTarget simply compares unequal.
        if (id.equals(offerTarget)) {
            offerTarget = null;
        }
    }
}
