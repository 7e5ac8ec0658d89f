/*
 * Points Investigate at the Noises faculty's point on each brief, and clears that faculty after
 * the tick once Investigate reports it looked.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Investigate;
import net.lannefen.liberanimalium.fauna.know.Noises;

public final class InvestigateHandoff implements Handoff {

    private final Investigate investigate;

    public InvestigateHandoff(Investigate investigate) {
        this.investigate = investigate;
    }

    @Override
    public void brief(HandoffContext ctx) {
        // An animal with no Noises faculty is told to look at null.
        investigate.lookAt(ctx.knowledge().faculty(Noises.class)
                .map(Noises::point).orElse(null));
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // Noises is cleared only when takeLooked returns true.
        if (investigate.takeLooked()) {
            ctx.knowledge().faculty(Noises.class).ifPresent(Noises::cleared);
        }
    }
}
