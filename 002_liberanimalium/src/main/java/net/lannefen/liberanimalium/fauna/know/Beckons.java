package net.lannefen.liberanimalium.fauna.know;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Beckoned;
import net.lannefen.liberanimalium.fauna.api.Halter;

/**
 * The holder-side ledger of {@link Beckoned} calls.
 *
 * <p>A call is honoured only from the body's owner, and only while the body is not perched. An
 * invitation arms rather than acts; a further call while one stands, or while perched, clears it.
 * It is also cleared when the body stops being perched, and when it has stood unanswered for more
 * than 200 ticks.
 */
public final class Beckons implements Faculty {

    /** The armed invitation's summoner. */
    @Nullable private UUID invitedBy;

    /** When the invitation armed ({@link Long#MIN_VALUE} before any has). */
    private long invitedAt = Long.MIN_VALUE;

    /** Last tick's perch state, to detect the body getting down. */
    private boolean wasPerched;

    @Override
    public String id() {
        return "beckons";
    }

    @Override
    public void integrate(FacultyContext ctx) {
        boolean perched = Halter.of(ctx.handle()).perched();
        for (Beckoned beck : ctx.stimuli(Beckoned.class)) {
            // Calls from anyone but the owner are skipped entirely and never clear a standing
            // invitation.
            if (!Halter.of(ctx.handle()).ownedBy(beck.by())) continue;
            // Calls toggle: a second call clears the invitation and a third arms it again, even
            // within one tick.
            if (invitedBy != null || perched) {
                // A second call, or a call while perched: no invitation stands.
                invitedBy = null;
                continue;
            }
            invitedBy = beck.by();
            invitedAt = ctx.now();
        }
        // A call arriving on the tick the body gets down is dropped too.
        if (wasPerched && !perched) invitedBy = null;
        // invitedAt is always set whenever invitedBy is non-null, so the Long.MIN_VALUE start
        // never enters this subtraction. The timeout pauses while perched.
        if (invitedBy != null && !perched && ctx.now() - invitedAt > KnowTuning.PERCH_INVITE_TICKS) {
            invitedBy = null; // unanswered for too long
        }
        // Must run last, so the next tick compares against this tick's perch state.
        wasPerched = perched;
    }

    /** The armed summoner, or {@code null} when no invitation stands. */
    @Nullable public UUID invitation() {
        return invitedBy;
    }

    /** Forgets the armed invitation. */
    public void declined() {
        invitedBy = null;
    }
}
