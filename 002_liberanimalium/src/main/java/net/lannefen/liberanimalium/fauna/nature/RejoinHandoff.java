/*
 * Points Rejoin at the pack's centroid from the drives, gathering within the drives' flock radius;
 * the class keeps no state but the behavior.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Rejoin;
import net.lannefen.liberanimalium.fauna.drive.PackDrive;

public final class RejoinHandoff implements Handoff {
    private final Rejoin rejoin;

    public RejoinHandoff(Rejoin rejoin) {
        this.rejoin = rejoin;
    }

    @Override
    public void brief(HandoffContext ctx) {
        rejoin.gatherAt(PackDrive.centroid(ctx.drives()), ctx.drives().flockRadius());
    }
}
