package net.lannefen.liberanimalium.fauna.behavior;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.minecraft.core.BlockPos;

/**
 * When movement has stalled, climb a ladder of remedies, one rung at a time:
 *
 * <ol>
 * <li>nudge ourselves ({@link MoveVerbs#unstick});</li>
 * <li>change movement mode ({@link MoveVerbs#changeMode});</li>
 * <li>mark this place and go somewhere else nearby.</li>
 * </ol>
 *
 * <p>A rung is given 40 ticks, or less if a failure is reported, before the next one is tried.
 */
public final class Unstick implements Behavior {

    private int rung;
    private boolean rungTried;
    private long rungStartedAt;
    /** Set when the last rung fires; taken once by {@link #takeMark()}. */
    private boolean markHere;

    /** Whether the last rung fired since the mark was last taken; clears it. */
    public boolean takeMark() {
        if (!markHere) return false;
        markHere = false;
        return true;
    }

    /** Current rung: 0=nudge, 1=change mode, 2=go elsewhere. */
    public int rung() {
        return rung;
    }

    @Override
    public void start(AnimalHandle h, MoveVerbs m, long now) {
        rung = 0;
        rungStartedAt = now;
        rungTried = false;
        markHere = false;
    }

    /** Whether the last attempt failed; a failure moves to the next rung without waiting out the rung. */
    private boolean failedAgain;

    public void noteFailure(boolean failed) {
        this.failedAgain = failed;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        // failedAgain is not cleared here. It stays set until noteFailure(false), and while it is
        // set each tick climbs a rung.
        boolean failed = failedAgain;
        if (rungTried) {
            // Each rung gets 40 ticks before the next is tried.
            boolean timedOut = now - rungStartedAt >= SurvivalTuning.STUCK_RUNG_TICKS;
            if (!timedOut && !failed) return;   // still trying
            rung++;
        }
        rungTried = true;
        rungStartedAt = now;

        switch (rung) {
            case 0 -> m.unstick();
            case 1 -> m.changeMode();
            default -> {
                // Somewhere else to be, picked without any regard.
                markHere = true;
                // The span of 16 gives distances of 8..23 blocks.
                BlockPos there = Roam.pick(h, now, SurvivalTuning.UNSTICK_RANGE_MIN, SurvivalTuning.UNSTICK_RANGE_MAX);
                if (there != null) m.goTo(there, SurvivalTuning.UNSTICK_URGENCY);
                // The rung is pinned at 2, so later timeouts or failures re-pick a place and set
                // the mark again.
                rung = 2;
            }
        }
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        rung = 0;
        rungTried = false;
        markHere = false;
    }
}
