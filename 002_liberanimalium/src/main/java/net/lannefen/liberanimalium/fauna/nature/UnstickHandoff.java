/*
 * On each brief, tells Unstick whether the route failed. On debrief, if the behavior yields a
 * mark, the current body position is marked at the current age in the Places faculty, when that
 * faculty is present.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Unstick;
import net.lannefen.liberanimalium.fauna.know.Places;

public final class UnstickHandoff implements Handoff {
    private final Unstick unstick;

    public UnstickHandoff(Unstick unstick) {
        this.unstick = unstick;
    }

    @Override
    public void brief(HandoffContext ctx) {
        unstick.noteFailure(ctx.routeFailed());
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // It freed itself — that spot is jammed
        if (unstick.takeMark())
            ctx.knowledge().faculty(Places.class).ifPresent(
                    p -> p.mark(ctx.handle().bodyPosition(), 1f, ctx.age()));
    }
}
