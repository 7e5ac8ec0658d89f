/*
 * Feeds the Hunt behavior its quarry on each brief, and lets go of that quarry when told to forget
 * its id. The chosen Representation stays in huntTarget between briefs, so PreyDrive.bestPrey can
 * weigh the previous choice. subject and forget read and clear that same field.
 */
package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Hunt;
import net.lannefen.liberanimalium.fauna.drive.PreyDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

/** {@link Hunt}'s carry with subject stickiness over the returned target — the incumbent quarry
 *  is passed back to {@link PreyDrive#bestPrey} on every brief. */
public final class HuntHandoff implements Handoff {

    private final Hunt hunt;
    @Nullable private Representation huntTarget;

    public HuntHandoff(Hunt hunt) {
        this.hunt = hunt;
    }

    @Override
    public void brief(HandoffContext ctx) {
        huntTarget = PreyDrive.bestPrey(ctx.drives(), huntTarget);
        // With no target, both the id and the estimate go to Hunt as null, and boutAgainst is
        // still asked with that null target.
        hunt.pursue(huntTarget == null ? null : huntTarget.id(),
                huntTarget == null ? null : ctx.knowledge()
                        .estimate(huntTarget, ctx.age(), ctx.handle().species()),
                ctx.fighter(), ctx.boutAgainst(huntTarget));
        hunt.patrolWithin(ctx.withinReach());
    }

    @Override
    public @Nullable UUID subject() {
        return huntTarget == null ? null : huntTarget.id();
    }

    @Override
    public void forget(UUID id) {
        // Only the held quarry's id clears the field; any other id leaves it, so the next brief
        // keeps it as incumbent.
        if (huntTarget != null && huntTarget.id().equals(id)) {
            huntTarget = null;
        }
    }
}
