package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.world.phys.Vec3;

/**
 * Keep ourselves clear of a body that is crowding us, climbing a ladder of answers the longer the
 * crowding holds: step off, then warn, then (if allowed) escalate.
 */
public final class Shoo implements Behavior, Laddered {

    /** What the answer to the crowder currently is; reported through {@link Laddered#rungName()}. */
    public enum Rung {
        IDLE,
        /** Give ground without a word. */
        STEP_OFF,
        /** Stand still, posture and look at the crowder. */
        WARN,
        /** Warn, and record the crowder as rebuffed. */
        ESCALATE
    }

    private @Nullable UUID crowderId;
    private @Nullable Vec3 estimate;
    private float crowding;
    private float tolerance;
    private double space;
    private boolean mayEscalate;

    private Rung rung = Rung.IDLE;
    private long rungStart = Long.MIN_VALUE;
    /** Drained on read: whom we escalated against this tick. */
    private @Nullable UUID rebuffed;

    /**
     * What is crowding and how hard. A different (or no) crowder resets the ladder. {@code mayEscalate}
     * false stops the ladder at {@link Rung#WARN}.
     */
    public void objectTo(@Nullable UUID crowder, @Nullable Vec3 at, float crowding, float patience,
                         double halt, boolean mayEscalate) {
        // The same crowder keeps its rung and timer. A new crowder starts the ladder over; a null one
        // is brought back to idle (posture included) by idle() on the next tick.
        if (crowder != null && !crowder.equals(crowderId)) {
            rung = Rung.IDLE;
            rungStart = Long.MIN_VALUE;
        }
        this.crowderId = crowder;
        this.estimate = at;
        this.crowding = crowding;
        this.tolerance = patience;
        this.space = halt;
        this.mayEscalate = mayEscalate;
    }

    @Override
    public void start(AnimalHandle h, MoveVerbs m, long now) {
        rung = Rung.IDLE;
        rungStart = Long.MIN_VALUE;
        rebuffed = null;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        // Cleared each tick so rebuffed() names only this tick's escalation.
        rebuffed = null;
        if (crowderId == null || estimate == null) {
            idle(h, m);
            return;
        }
        // Entering sets rungStart to now, so climbing cannot happen on the first crowded tick.
        if (rung == Rung.IDLE) enter(Rung.STEP_OFF, now);
        // Easing never drops below STEP_OFF. The ladder only returns to IDLE through idle(), once
        // the crowder is cleared.
        if (crowding < release()) {
            // Crowding has eased: come down one rung.
            descend(now);
        } else if (rungStart != Long.MIN_VALUE && now - rungStart >= dwell()) {
            climb(now);
        }
        switch (rung) {
            case STEP_OFF -> stepOff(h, m);
            case WARN -> warn(h, m);
            case ESCALATE -> escalate(h, m);
            default -> idle(h, m);
        }
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        h.setPose(PoseFlag.POSTURING, false);
        rung = Rung.IDLE;
        rungStart = Long.MIN_VALUE;
        rebuffed = null;
    }

    /** Opening a gap: backing off, no posture. */
    private void stepOff(AnimalHandle h, MoveVerbs m) {
        h.setPose(PoseFlag.POSTURING, false);
        m.back(crowderId, space, space + h.bounds().getXsize(), BehaviorTuning.SHOO_URGENCY);
    }

    /** Stand still, posture and look at the crowder. */
    private void warn(AnimalHandle h, MoveVerbs m) {
        m.stop();
        h.setPose(PoseFlag.POSTURING, true);
        h.applyLook(estimate);
    }

    private void escalate(AnimalHandle h, MoveVerbs m) {
        warn(h, m);
        rebuffed = crowderId;
    }

    private void idle(AnimalHandle h, MoveVerbs m) {
        if (rung != Rung.IDLE) {
            // Drop any posture left over from the ladder.
            h.setPose(PoseFlag.POSTURING, false);
            rung = Rung.IDLE;
            rungStart = Long.MIN_VALUE;
        }
    }

    private void climb(long now) {
        Rung up = switch (rung) {
            case STEP_OFF -> Rung.WARN;
            // Without mayEscalate the rung stays WARN and its start time is not reset.
            case WARN -> mayEscalate ? Rung.ESCALATE : Rung.WARN;
            default -> rung;
        };
        if (up != rung) enter(up, now);
    }

    private void descend(long now) {
        Rung down = switch (rung) {
            case ESCALATE -> Rung.WARN;
            case WARN -> Rung.STEP_OFF;
            default -> rung;
        };
        if (down != rung) enter(down, now);
    }

    private void enter(Rung next, long now) {
        rung = next;
        rungStart = now;
    }

    /** Ticks spent on a rung before climbing is considered. */
    private int dwell() {
        // With 40 ticks on STEP_OFF and 80 on WARN, steady crowding reaches WARN after 40 ticks
        // and ESCALATE 80 ticks later.
        return rung == Rung.STEP_OFF ? BehaviorTuning.SHOO_STEP_TICKS : BehaviorTuning.SHOO_WARN_TICKS;
    }

    /**
     * Where the crowding has to fall below before the ladder comes down. Below the tolerance, not equal
     * to it, so a body holding at the line does not bounce between rungs.
     */
    private float release() {
        // Tolerance 0.5 gives a release level of 0.33.
        return tolerance * BehaviorTuning.SHOO_RELEASE_SHARE;
    }

    @Override
    public String rungName() {
        return rung.name();
    }

    public Rung rung() {
        return rung;
    }

    /** Drained on read. */
    public @Nullable UUID rebuffed() {
        UUID r = rebuffed;
        rebuffed = null;
        return r;
    }

    public @Nullable UUID crowder() {
        return crowderId;
    }
}
