package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Flee;
import net.lannefen.liberanimalium.fauna.drive.ThreatDrive;

/** Passes current threat points and the dominant threat to the flight behavior. */
public final class FleeHandoff implements Handoff {
    private final Flee flee;

    public FleeHandoff(Flee flee) {
        this.flee = flee;
    }

    @Override
    public void brief(HandoffContext ctx) {
        // Both values are read from the drives on each brief; this handoff holds no state.
        flee.avoid(ThreatDrive.threatPoints(ctx.drives()), ThreatDrive.leadThreat(ctx.drives()));
    }
}
