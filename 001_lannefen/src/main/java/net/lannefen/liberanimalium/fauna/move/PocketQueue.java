package net.lannefen.liberanimalium.fauna.move;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

/**
 * Runs pocket fills one at a time (they share one seen-set) on a fixed node budget per game
 * tick, so many suspect pockets never cost more than one fill's step per tick.
 */
public final class PocketQueue {

    /** Expansions spent per game tick on the active fill. */
    static final int BUDGET_PER_TICK = 256;

    private static final Deque<Pocket> WAITING = new ArrayDeque<>();
    @Nullable
    private static PocketFill active;
    private static long pumpedAt = Long.MIN_VALUE;

    private PocketQueue() {}

    /** Queue a fill of {@code pocket}, unless one is already waiting or running. */
    static synchronized void request(Pocket pocket) {
        if (active != null && active.pocket == pocket) return;
        if (WAITING.contains(pocket)) return;
        WAITING.addLast(pocket);
    }

    /** Advance the active fill; runs at most once per game tick however many callers pump. */
    static synchronized void pump(long gameTime) {
        if (gameTime == pumpedAt) return;
        pumpedAt = gameTime;
        while (active == null && !WAITING.isEmpty()) {
            Pocket next = WAITING.pollFirst();
            active = PocketFill.begin(next.handle, next);
        }
        if (active == null) return;
        PocketFill.Verdict verdict = active.step(BUDGET_PER_TICK);
        if (verdict == PocketFill.Verdict.MORE) return;
        PocketFill done = active;
        active = null;
        // The cells are packed into their own set, so they outlive the shared search state.
        PocketFill.Cells cells = done.cells();
        done.release();
        done.pocket.settle(verdict == PocketFill.Verdict.TRAPPED, cells);
    }

    /** Drop every waiting and running fill, e.g. when the server stops. */
    public static synchronized void clear() {
        if (active != null) {
            active.release();
            active = null;
        }
        WAITING.clear();
        pumpedAt = Long.MIN_VALUE;
    }
}
