package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.core.PairSession;
import net.lannefen.liberanimalium.fauna.drive.SocialTuning;
import net.minecraft.world.phys.Vec3;

/**
 * Play-fighting with a partner. Composes {@link Hunt} for the strikes and coordinates the bout through
 * a {@link PairSession} of kind "spar": a display phase first, then the bout itself, which ends after
 * a stretch without blows or when it has run too long.
 */
public final class Spar implements Behavior {

    private static final double SPAR_RING = 6.0;

    private final Hunt fight = new Hunt();

    private @Nullable UUID partnerId;
    private @Nullable Vec3 estimate;
    private @Nullable Fighter self;
    private @Nullable Bout bout;
    private int blows;

    /** Blow count last seen; a change means a new blow landed. */
    private int seenBlows;
    private boolean open;
    private long displayStart = Long.MIN_VALUE;
    private long boutStart = Long.MIN_VALUE;
    /** Latest blow seen in the bout. */
    private long lastBlow = Long.MIN_VALUE;

    public void bout(@Nullable UUID partnerId, @Nullable Vec3 believedPosition, int blows, @Nullable Fighter self, @Nullable Bout bout) {
        this.partnerId = partnerId;
        this.estimate = believedPosition;
        this.blows = blows;
        this.self = self;
        this.bout = bout;
    }

    public boolean open() {
        return open;
    }

    /** True once the session is open and the display phase has given way to the bout. */
    @Override
    public boolean romping() {
        return open && boutStart != Long.MIN_VALUE;
    }

    @Override
    public void start(AnimalHandle h, MoveVerbs m, long now) {
        open = false;
        seenBlows = 0;
        displayStart = Long.MIN_VALUE;
        boutStart = Long.MIN_VALUE;
        lastBlow = Long.MIN_VALUE;
        fight.start(h, m, now);
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        // Any missing input skips the tick and leaves the session and the timers untouched.
        if (partnerId == null || estimate == null || self == null || bout == null) return;
        // Session calls are stamped with the game time; the display and bout timers use now.
        long shared = h.gameTime();

        // Our spar session is gone or was replaced by another kind: end the bout.
        PairSession p = PairSession.find(h.faunaId(), partnerId);
        boolean kindChanged = p == null || !"spar".equals(p.kind());
        if (open && kindChanged) {
            end(h, shared);
            return;
        }

        if (!open) {
            if (p != null) return;    // the pair is already in a session
            p = PairSession.open(h.faunaId(), partnerId, "spar", shared);
            open = true;
            displayStart = now;
            boutStart = Long.MIN_VALUE;
            seenBlows = blows;    // earlier blows do not count
        }
        p.noteProgress(shared);
        p.join(h.faunaId());

        if (boutStart == Long.MIN_VALUE) {
            // The bout begins on the first new blow or after 200 ticks of display.
            if (blows != seenBlows || now - displayStart >= SocialTuning.SPAR_DISPLAY_TICKS) {
                h.setPose(PoseFlag.POSTURING, false);
                boutStart = now;
                // The no-blow timer starts from the bout's opening, not from the last blow seen
                // before it.
                lastBlow = now;
            } else {
                h.setPose(PoseFlag.POSTURING, true);
                h.applyLook(estimate);
                // Display phase: hold a ring around the partner before the first blow.
                m.display(partnerId, SPAR_RING, SPAR_RING + 2.0, 1.0f);
                return;
            }
        }
        if (blows != seenBlows) {
            seenBlows = blows;
            lastBlow = now;
        }
        // The bout ends after more than 240 ticks without a blow, or more than 1200 ticks in all.
        if (now - lastBlow > SocialTuning.SPAR_IDLE_TICKS || now - boutStart > SocialTuning.SPAR_MAX_TICKS) {
            end(h, shared);
            return;
        }

        fight.pursue(partnerId, estimate, self, bout, false);
        fight.tick(h, m, now);
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        h.setPose(PoseFlag.POSTURING, false);
        if (open) end(h, h.gameTime());
        fight.stop(h, m, now);
    }

    private void end(AnimalHandle h, long shared) {
        open = false;
        // Open is cleared even when there is no partner to close a session with.
        if (partnerId == null) return;
        // Close only a spar session; a session of another kind is not ours to close.
        PairSession mine = PairSession.find(h.faunaId(), partnerId);
        if (mine != null && "spar".equals(mine.kind())) PairSession.close(h.faunaId(), partnerId);
        // Settling is recorded whether or not a spar session was found to close.
        PairSession.noteSettled(h.faunaId(), partnerId, "spar", shared);
    }

}
