/*
 * Passes the warn drive's subject to the Warn behavior to face up to, along with knowledge's
 * estimate of it for the current age and species. With no subject, both arguments are null.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Warn;
import net.lannefen.liberanimalium.fauna.drive.WarnDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

public final class WarnHandoff implements Handoff {
    private final Warn warn;

    public WarnHandoff(Warn warn) {
        this.warn = warn;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Representation subject = WarnDrive.subject(ctx.drives());
        warn.faceUp(subject == null ? null : subject.id(),
                subject == null ? null : ctx.knowledge().estimate(subject, ctx.age(), ctx.handle().species()));
    }
}
