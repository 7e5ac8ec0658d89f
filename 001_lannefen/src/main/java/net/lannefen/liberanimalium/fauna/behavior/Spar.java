package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.minecraft.world.phys.Vec3;

/**
 * Play-sparring: a display phase circling the partner, then a bout that runs
 * the hunt's pursuit against the partner's believed position. The bout is
 * tracked as a "spar" {@link PairSession}; it ends when the session is gone
 * or changes kind, when blows stop coming, or when it runs too long.
 */
public final class Spar implements Behavior {

    /**
     * Circling radius during display, in blocks. The outer bound passed is 2 more.
     */
    private static final double SPAR_RING = 6.0;

    private final Hunt fight = new Hunt();
    private @Nullable UUID partnerId;
    private @Nullable Vec3 estimate;
    private @Nullable Fighter self;
    private @Nullable Bout bout;
    private int blows;
    private int seenBlows;
    private boolean open;
    /** When the display stance began. */
    private long displayStart = Long.MIN_VALUE;
    /** When the bout began exchanging blows. */
    private long boutStart = Long.MIN_VALUE;
    /** Tick of the last new blow. */
    private long lastBlow = Long.MIN_VALUE;

    public void bout(@Nullable UUID partnerId, @Nullable Vec3 estimate, int blows,
                     @Nullable Fighter self, @Nullable Bout bout) {
        this.partnerId = partnerId;
        this.estimate = estimate;
        this.blows = blows;
        this.self = self;
        this.bout = bout;
    }

    public boolean open() {
        return open;
    }

    /** An open session past its display phase. */
    @Override
    public boolean romping() {
        return open && boutStart != Long.MIN_VALUE;
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        open = false;
        seenBlows = 0;
        displayStart = Long.MIN_VALUE;
        boutStart = Long.MIN_VALUE;
        lastBlow = Long.MIN_VALUE;
        fight.start(handle, move, now);
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        if (partnerId == null || estimate == null || self == null || bout == null) {
            return;
        }
        // Session records use game time, while display and bout timers use now.
        long atGameTime = handle.gameTime();
        PairSession session = PairSession.find(handle.faunaId(), partnerId);
        boolean spar = session != null && "spar".equals(session.kind());
        if (open && !spar) {
            // The session was closed or taken over by another kind.
            end(handle, atGameTime);
            return;
        }
        if (!open) {
            // Another kind of session already joins the pair: wait without opening a spar.
            if (session != null && !spar) {
                return;
            }
            session = PairSession.open(handle.faunaId(), partnerId, "spar", atGameTime);
            open = true;
            displayStart = now;
            boutStart = Long.MIN_VALUE;
            seenBlows = blows; // only blows after opening count
        }
        // Refreshed on every tick the session is open.
        session.noteProgress(atGameTime);
        session.join(handle.faunaId());
        // Display until the first new blow or 200 ticks have passed; the bout's
        // time limits are measured from boutStart, not displayStart.
        if (boutStart == Long.MIN_VALUE) {
            if (blows != seenBlows || now - displayStart >= SocialTuning.SPAR_DISPLAY_TICKS) {
                handle.setPose(PoseFlag.POSTURING, false);
                boutStart = now;
                lastBlow = now;
            } else {
                handle.setPose(PoseFlag.POSTURING, true);
                handle.applyLook(estimate);
                move.display(partnerId, SPAR_RING, SPAR_RING + 2.0, 1.0F);
                return;
            }
        }
        // End the bout after 240 ticks without a new blow or 1200 ticks in total.
        if (blows != seenBlows) {
            seenBlows = blows;
            lastBlow = now;
        }
        // For example, a bout starting at tick 1000 ends by tick 2201 at the latest.
        if (now - lastBlow > SocialTuning.SPAR_IDLE_TICKS || now - boutStart > SocialTuning.SPAR_MAX_TICKS) {
            end(handle, atGameTime);
            return;
        }
        // Pursues the believed position, not the partner's actual one.
        fight.pursue(partnerId, estimate, self, bout, false);
        fight.tick(handle, move, now);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        handle.setPose(PoseFlag.POSTURING, false);
        if (open) {
            end(handle, handle.gameTime());
        }
        fight.stop(handle, move, now);
    }

    /** Closes the spar session, if still open, and records it as settled. */
    private void end(AnimalHandle handle, long atGameTime) {
        open = false;
        if (partnerId == null) { return; }
        PairSession current = PairSession.find(handle.faunaId(), partnerId);
        // Closes the session only if it is still a spar, so another kind's session is left open.
        // Settlement is recorded either way.
        if (current != null && "spar".equals(current.kind())) {
            PairSession.close(handle.faunaId(), partnerId);
        }
        PairSession.noteSettled(handle.faunaId(), partnerId, "spar", atGameTime);
    }
}
