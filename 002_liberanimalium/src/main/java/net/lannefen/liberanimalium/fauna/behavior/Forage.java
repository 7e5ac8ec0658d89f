package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Gullet;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Walk to a dropped stack and deal with it on arrival: carry a wanted one,
 * eat an edible one, or stand alert over anything else until patience runs
 * out. A stack that can't be reached or dealt with is reported once through
 * {@link #takeRefused}.
 */
public final class Forage implements Behavior {
    @Nullable
    private UUID lead;
    @Nullable
    private Vec3 itemAt;
    @Nullable
    private Vec3 pileAt;
    private boolean edible;
    private int dwell;
    @Nullable
    private UUID refused;
    private boolean routeFailed;
    /** Wanted stacks are carried, not eaten. */
    private boolean wanted;

    /** Aim at the stack {@code id} lying at {@code at}, walking toward
     *  {@code pile} while it is out of reach. */
    public void fetch(@Nullable UUID id, @Nullable Vec3 at, @Nullable Vec3 pile,
            boolean isFood) { fetch(id, at, pile, isFood, false); }

    /** {@link #fetch} with the carry/eat distinction: a {@code wanted} stack
     *  is taken, never eaten. */
    public void fetch(@Nullable UUID id, @Nullable Vec3 at, @Nullable Vec3 pile,
            boolean isFood, boolean wanted) {
        // Re-fetching the same id keeps the dwell count; only a different or null id restarts it.
        if (id == null || !id.equals(lead)) dwell = 0; // a new stack restarts the patience clock
        this.lead = id;
        this.itemAt = at;
        this.pileAt = pile;
        this.edible = isFood;
        this.wanted = wanted;
    }

    /** Report whether the walk toward the pile failed. */
    public void noteFailure(boolean failed) { this.routeFailed = failed; }

    /** The stack refused since the last call (unreachable, not taken, or
     *  not food), cleared on read; null when none was. */
    @Nullable
    public UUID takeRefused() { UUID was = refused; refused = null; return was; }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        if (lead == null || itemAt == null || pileAt == null) return;
        // Reach is twice the body width: a 0.6-wide body is in reach within 1.2 blocks.
        double reach = h.bounds().getXsize() * 2.0;
        if (itemAt.distanceTo(h.bodyPosition()) > reach) {
            // routeFailed stays set until noteFailure(false), so the refusal is re-posted every
            // tick while out of reach.
            if (routeFailed) {
                refused = lead;   // unreachable: a refusal, not a deadlock
                return;
            }
            move.goTo(BlockPos.containing(pileAt), BehaviorTuning.FORAGE_URGENCY);
            return;
        }
        h.applyLook(itemAt);
        // A wanted stack is handled before the edible check, so it is never eaten even when it is
        // food.
        if (wanted) {
            // A wanted stack is CARRIED, not eaten — and if the animal can't take
            // it, it is refused rather than looped on forever.
            boolean taken = h.endowed(Gullet.class)
                .map(gullet -> gullet.takeItem(lead)).orElse(false);
            move.stop();
            if (!taken) refused = lead;
            return;
        }
        // An edible stack is never refused here, whether or not a Gullet is present.
        if (edible) {
            h.endowed(Gullet.class).ifPresent(gullet -> gullet.eatItem(lead));
            move.stop();
            return;
        }
        // Not food: stand alert over it, and refuse it after 150 ticks so it
        // can't hold the animal here forever.
        h.setPose(PoseFlag.ALERT, true);
        move.stop();
        // dwell counts only ticks spent standing over a non-food stack; the 150th such tick posts
        // the refusal.
        if (++dwell >= BehaviorTuning.CURIOSITY_DWELL_TICKS) refused = lead;
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        // refused and routeFailed survive stop, so a pending refusal can still be taken
        // afterwards.
        h.setPose(PoseFlag.ALERT, false); h.applyLook(null); this.lead = null; this.itemAt = null; this.pileAt = null; this.dwell = 0;
    }
}
