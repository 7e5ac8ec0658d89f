package net.lannefen.liberanimalium.fauna.nature;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.behavior.Investigate;
import net.lannefen.liberanimalium.fauna.debug.MindLog;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Noises;
import net.minecraft.world.phys.Vec3;

/** Hands the point of the last heard noise to the {@link Investigate} behavior and clears it once looked at or found unreachable. */
public final class InvestigateHandoff implements Handoff {

    private final Investigate investigate;

    /** The noise point handed over on the previous brief, so only a new point is logged. */
    @Nullable private Vec3 point;

    public InvestigateHandoff(Investigate investigate) { this.investigate = investigate; }

    @Override
    public void brief(HandoffContext ctx) {
        Noises noises = ctx.knowledge().faculty(Noises.class).orElse(null);
        Vec3 next = noises == null ? null : noises.point();
        // Only a point different from the one handed over last brief is logged.
        if (next != null && !next.equals(point)) {
            log(ctx, String.format("NOISE investigate %.0f %.0f %.0f count=%.1f",
                    next.x, next.y, next.z, noises.count()));
        }
        point = next;
        // Called every brief, with null when there is no Noises faculty or no point.
        investigate.lookAt(next);
    }

    @Override
    public void debrief(HandoffContext ctx) {
        // A completed look takes precedence. Only when there was no look, and the route was proven
        // unreachable rather than merely failed, is the noise marked out of reach.
        if (investigate.takeLooked()) {
            ctx.knowledge().faculty(Noises.class).ifPresent(Noises::cleared);
            log(ctx, "NOISE looked");
        } else if (ctx.routeProvedUnreachable()) {
            ctx.knowledge().faculty(Noises.class).ifPresent(noises -> noises.unreachable(9.0));
            log(ctx, "NOISE out of reach, known");
        }
    }

    private static void log(HandoffContext ctx, String what) {
        MindLog.event(Knowledge.speciesName(ctx.handle()), ctx.handle().faunaId(), null, what,
                ctx.handle().gameTime());
    }
}
