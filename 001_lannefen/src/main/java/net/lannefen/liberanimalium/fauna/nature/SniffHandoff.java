package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.behavior.Solicit;
import net.lannefen.liberanimalium.fauna.debug.MindLog;
import net.lannefen.liberanimalium.fauna.drive.ComfortTuning;
import net.lannefen.liberanimalium.fauna.drive.SniffDrive;
import net.lannefen.liberanimalium.fauna.know.Crowding;
import net.lannefen.liberanimalium.fauna.know.Knowledge;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Sends the {@link Solicit} behavior to a stranger's standoff spot; once there, tells the owner and, every 60 ticks,
 * lets the animal take a look at the stranger.
 */
public final class SniffHandoff implements Handoff {

    private final Solicit solicit;

    /** The stranger currently being approached. */
    @Nullable private UUID stranger;

    /** When the animal last arrived at or looked at the stranger, or -1 while not there. */
    private long arrivedAt = -1;

    public SniffHandoff(Solicit solicit) { this.solicit = solicit; }

    @Override
    public void brief(HandoffContext ctx) {
        Representation rep = SniffDrive.subject(ctx.drives());
        UUID id = rep == null ? null : rep.id();
        // A new subject starts its approach over.
        if (id == null || !id.equals(stranger)) arrivedAt = -1;
        stranger = id;
        // The pose is chosen from temper on every brief.
        solicit.carry(SniffDrive.prowls(ctx.temper()) ? PoseFlag.STALKING : PoseFlag.POSTURING);
        solicit.ask(id, rep == null ? null : ctx.knowledge().estimate(rep, ctx.age(), ctx.handle().species()),
                rep == null ? 0.0 : ctx.standoffFor(rep));
    }

    @Override
    public void debrief(HandoffContext ctx) {
        Representation rep = stranger == null ? null : ctx.knowledge().about(stranger);
        if (rep != null && atIt(ctx, rep)) {
            // On first arrival the owner is told once, and the arrival time is recorded.
            if (arrivedAt < 0) {
                arrivedAt = ctx.age();
                Halter.of(ctx.handle()).tellSniff(stranger);
                log(ctx, "SNIFF at it");
            } else if (ctx.age() - arrivedAt >= ComfortTuning.SNIFF_LOOK_TICKS) {
                ctx.knowledge().lookedAt(rep);
                arrivedAt = ctx.age();
                log(ctx, String.format("SNIFF look fam=%.2f curiosity=%.2f",
                        ctx.knowledge().social().of(stranger).familiarity(), SniffDrive.curiosity(ctx.drives(), rep)));
            }
            return;
        }
        // Leaving range, or losing the representation, resets the approach, so the next arrival
        // tells the owner again.
        arrivedAt = -1;
    }

    private void log(HandoffContext ctx, String what) {
        MindLog.event(Knowledge.speciesName(ctx.handle()), ctx.handle().faunaId(),
                stranger, what, ctx.handle().gameTime());
    }

    /**
     * Whether the stranger's estimated position is within the standoff distance plus the crowding band for our width.
     */
    private static boolean atIt(HandoffContext ctx, Representation rep) {
        double gap = ctx.knowledge().estimate(rep, ctx.age(), ctx.handle().species())
                .distanceTo(ctx.handle().bodyPosition());
        // With a standoff of 3.0, the stranger counts as reached within 3.0 plus the band.
        return gap <= ctx.standoffFor(rep) + Crowding.band(ctx.handle().bounds().getXsize());
    }

    @Override
    public void collectYield(HandoffContext ctx) {
        // After a yield, the next arrival tells the owner again.
        arrivedAt = -1;
    }

    @Nullable @Override
    public UUID subject() { return stranger; }

    @Override
    public void forget(UUID id) {
        // arrivedAt is left as is. The next brief resets it, because the subject is then null or
        // different.
        if (id.equals(stranger)) stranger = null;
    }
}
