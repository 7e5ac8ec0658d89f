/*
 * Hands the spar drive's partner to the Spar behavior for a bout, with knowledge's estimate of it
 * and the hits courtship counts by it. With no partner these pass as null, null and 0, while
 * fighter and boutAgainst(mate) are always passed.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Spar;
import net.lannefen.liberanimalium.fauna.drive.SparDrive;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;

public final class SparHandoff implements Handoff {
    private final Spar spar;

    public SparHandoff(Spar spar) {
        this.spar = spar;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Knowledge know = ctx.knowledge();
        Representation mate = SparDrive.partner(ctx.drives());
        spar.bout(mate == null ? null : mate.id(),
                mate == null ? null : know.estimate(mate, ctx.age(), ctx.handle().species()),
                mate == null ? 0 : know.courtship().hitsBy(mate.id()),
                ctx.fighter(),
                ctx.boutAgainst(mate));
    }
}
