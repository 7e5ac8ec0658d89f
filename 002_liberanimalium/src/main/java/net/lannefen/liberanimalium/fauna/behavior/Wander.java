package net.lannefen.liberanimalium.fauna.behavior;

import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.lannefen.liberanimalium.fauna.core.Seeds;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Drift between spots when nothing else wants the entity, pausing between stretches rather than
 * marching away.
 *
 * <p>Destinations come from {@link Roam}, optionally scored by a {@code regard}, filtered, and steered
 * by a herd heading. Bodies configured {@code aloft} cruise a few legs through the air before
 * alighting.
 *
 * <p>Movement is brief: it sets a destination and yields, and after arriving waits a while before the
 * next pick.
 */
public final class Wander implements Behavior {

    private long nextDecisionAt;        // tick from which we may pick a new destination
    private boolean wasMoving;
    private @Nullable ToDoubleFunction<Vec3> regard;
    private int maxRange = BehaviorTuning.WANDER_RANGE_MAX;
    /** Whether to cruise aloft, and the band of heights above the ground the cruise is drawn from. */
    private boolean aloft;
    private int floor;
    private int ceiling;
    /** Destination filter. Null admits anywhere the pick can stand. */
    private @Nullable Predicate<BlockPos> filter;
    /** The way the herd is moving, if any. */
    private @Nullable Vec3 heading;
    private float herdMoving;
    /** Flight legs left before alighting. */
    private int legsLeft;

    public void configure(@Nullable ToDoubleFunction<Vec3> regard, int maxRange) {
        configure(regard, maxRange, false, 0, 0);
    }

    /**
     * As above, for bodies that move through the air: the cruise height is drawn per decision from
     * {@code [floorAbove, ceilingAbove]} blocks above the picked ground.
     */
    public void configure(@Nullable ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floorAbove, int ceilingAbove) {
        configure(regard, maxRange, aloft, floorAbove, ceilingAbove, null);
    }

    /** As above, and a destination must pass {@code filter} — see {@link Roam#pick}. */
    public void configure(@Nullable ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floorAbove, int ceilingAbove,
                          @Nullable Predicate<BlockPos> filter) {
        configure(regard, maxRange, aloft, floorAbove, ceilingAbove, filter, null, 0f);
    }

    /**
     * As above, with the herd's heading and how much the herd is moving (clamped to 0..1); a moving
     * herd shortens the pause between picks.
     */
    public void configure(@Nullable ToDoubleFunction<Vec3> regard, int maxRange,
                          boolean aloft, int floorAbove, int ceilingAbove,
                          @Nullable Predicate<BlockPos> filter,
                          @Nullable Vec3 heading, float herdMoving) {
        this.heading = heading;
        this.herdMoving = Math.max(0, Math.min(1, herdMoving));
        this.regard = regard;
        // chooseDestination always uses a minimum of 6. At 7 the only distance is 6; higher values
        // widen the range.
        this.maxRange = Math.max(7, maxRange);
        this.aloft = aloft;
        this.floor = floorAbove;
        // The ceiling is kept no lower than the floor, so the height band is never empty.
        this.ceiling = Math.max(floorAbove, ceilingAbove);
        this.filter = filter;
    }

    private static final float WANDER_URGENCY = 1f;

    @Override
    public void start(AnimalHandle h, MoveVerbs m, long now) {
        nextDecisionAt = now;   // consider moving right away
        wasMoving = false;
        // A body already flying gets three legs, unless legs remain from before.
        if (h.currentMode() == MoveMode.AIR && legsLeft <= 0) legsLeft = 3;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        if (!m.idle()) {
            wasMoving = true;
            return;
        }
        boolean flying = h.currentMode() == MoveMode.AIR;
        if (wasMoving && !flying) {
            // Just arrived on the ground: pause before the next pick, shorter when the herd is moving.
            wasMoving = false;
            // The pause is 40 plus 0..119 ticks, scaled by the herd. A still herd waits 40..159
            // ticks; a fully moving herd waits 40..70.
            nextDecisionAt = now + BehaviorTuning.WANDER_PAUSE_MIN + Math.round(Math.floorMod(Seeds.mix(h.faunaId(), now), BehaviorTuning.WANDER_PAUSE_SPREAD)
                * (1f - BehaviorTuning.HERD_SYNC * herdMoving));
            return;
        }
        wasMoving = false;
        if (flying && (!aloft || legsLeft <= 0)) {
            // Out of legs, or not meant to be aloft: come down.
            m.alight(WANDER_URGENCY);
            // Marked as moving so the first idle tick on the ground takes the arrival pause.
            wasMoving = true;
            return;
        }
        BlockPos dest = chooseDestination(h, now);
        // When no destination is found, chooseDestination has already pushed the next try 20 ticks
        // out.
        if (dest == null) return;   // not this tick
        if (aloft) {
            // A cruise launched from the ground refills three legs. Each cruise spends one, and at
            // zero the body alights.
            if (!flying) legsLeft = BehaviorTuning.FLIGHT_LEGS;
            m.cruise(dest, WANDER_URGENCY);
            legsLeft--;
        }
        else m.goTo(dest, WANDER_URGENCY);
        wasMoving = true;
    }

    /** Ticks remaining before the next decision is due. */
    public long waitRemaining(long now) {
        return Math.max(0, nextDecisionAt - now);
    }

    /** The next destination once the timer is up, or null if not yet due or nothing was found. */
    public @Nullable BlockPos chooseDestination(AnimalHandle h, long now) {
        // The pick uses a fixed minimum distance of 6 blocks.
        if (now < nextDecisionAt) return null;
        BlockPos dest = aloft
            ? Roam.pickAloft(h, now, BehaviorTuning.WANDER_RANGE_MIN, maxRange, heading, filter, regard, floor, ceiling)
            : Roam.pick(h, now, BehaviorTuning.WANDER_RANGE_MIN, maxRange, heading, filter, regard);
        if (dest == null) {            // nothing found; try again soon
            nextDecisionAt = now + BehaviorTuning.WANDER_RETRY_TICKS;
            return null;
        }
        return dest;
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        // Only regard, heading and herd movement are cleared; range, filter, aloft band and legs
        // persist. Configure again to restore the heading and regard.
        wasMoving = false;
        regard = null;
        heading = null;
        herdMoving = 0f;
    }
}
