package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.behavior.Wander;
import net.lannefen.liberanimalium.fauna.know.Herd;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.move.MoveTuning;

/**
 * Configures {@link Wander} from the context, the body's size, and the known
 * herd: its heading and the share of its members seen moving.
 */
public final class WanderHandoff implements Handoff {
    private final Wander wander;

    public WanderHandoff(Wander wander) {
        this.wander = wander;
    }

    @Override
    public void brief(HandoffContext ctx) {
        AnimalHandle handle = ctx.handle();
        Iterable<Representation> known = ctx.knowledge().all();
        // Clearance and ceiling both scale from body width. Herd heading and moving share read the
        // same known set, at the same age, with the same 0.05 argument.
        wander.configure(
                ctx.regard(),
                ctx.ambientRange(), ctx.aloft(),
                MoveTuning.skyClearance(handle.bounds().getXsize()),
                MoveTuning.cruiseCeiling(handle.bounds().getXsize()),
                ctx.withinReach(),
                Herd.heading(known, ctx.age(), 0.05), Herd.movingShare(known, ctx.age(), 0.05));
    }
}
