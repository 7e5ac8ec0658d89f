package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pursuit of a target through the {@link Engage} loop, in one of two forms. The
 * <em>hunting</em> form (the default) stalks its target and patrols when it has
 * none; the <em>fighting</em> form ({@link
 * #pursue(UUID, Vec3, Fighting.Fighter, Fighting.Bout, boolean) pursue} with
 * {@code asPrey} false) engages its target and stands still when it has none.
 * <p>
 * While contact is lost the body walks to the last estimate and waits there,
 * alert, until contact returns.
 */
public final class Hunt implements Behavior, Fighting {

    /**
     * Owned by this procedure alone and reset on both start and stop, so no engagement state
     * carries from one run into the next.
     */
    private final Engage engage = new Engage();

    /** Whether the target is in contact, and whether the body is searching for it. */
    private boolean inContact = true;
    /**
     * True only between losing contact and regaining it. It records that this procedure raised the
     * alert pose, and only then is the pose lowered again.
     */
    private boolean searching;

    @Nullable
    private UUID targetId;
    @Nullable
    private Vec3 estimate;
    /** What this body is pursuing by and the situation it is in. */
    private Fighter self = Fighter.NONE;
    private Bout bout = Bout.NONE;
    /** The hunt form flag: {@code true} is the predator hunting for food,
     *  {@code false} is the fighter answering a threat. */
    private boolean asPrey = true;
    /** When the idle patrol may next pick a destination, and the wander parameters
     *  granted by {@link #patrolWithin patrolWithin}. */
    private long nextPatrolAt;
    @Nullable
    private Predicate<BlockPos> patrolFilter;
    @Nullable
    private Vec3 patrolHeading;
    @Nullable
    private ToDoubleFunction<Vec3> patrolRegard;

    /**
     * Sets the filter, heading and regard the idle patrol hands to {@link Roam#pick}.
     */
    public void patrolWithin(@Nullable Predicate<BlockPos> filter,
                             @Nullable Vec3 herd,
                             @Nullable ToDoubleFunction<Vec3> regard) {
        this.patrolFilter = filter;
        this.patrolHeading = herd;
        this.patrolRegard = regard;
    }

    /**
     * Point the procedure at a target in the hunting form.
     */
    public void pursue(@Nullable UUID targetId, @Nullable Vec3 position,
                       Fighter self, Bout bout) {
        pursue(targetId, position, self, bout, true);
    }

    /**
     * Point the procedure at a target in either form: {@code asPrey} true hunts,
     * false fights.
     */
    public void pursue(@Nullable UUID targetId, @Nullable Vec3 position,
                       Fighter self, Bout bout, boolean asPrey) {
        this.targetId = targetId;
        this.estimate = position;
        this.self = self;
        this.bout = bout;
        this.asPrey = asPrey;
    }

    /**
     * Whether the target is currently in contact; without contact the body
     * searches at the last estimate.
     */
    public void contact(boolean onContact) {
        this.inContact = onContact;
    }

    /** Contact holds while the subject is unknown, visible, or seen within the
     *  last 80 ticks. */
    public static boolean inContact(@Nullable Representation seen, long age) {
        // An unknown subject counts as in contact, so a missing representation never starts a
        // search. An invisible subject whose age comes to 79 is still in contact; at 80 it is not.
        return seen == null || seen.visible() || seen.age(age) < 80L;
    }

    /** Is this the prey-hunting form, as against fighting a threat? */
    public boolean huntingForFood() {
        return asPrey;
    }

    /**
     * The target being pursued, or null while there is none.
     */
    @Override
    @Nullable
    public UUID engagedWith() {
        return targetId;
    }

    /**
     * The engagement loop this procedure drives.
     */
    @Override
    public Engage engagement() {
        return engage;
    }

    /**
     * Only the fighting form counts as armed.
     */
    @Override
    public boolean armed() {
        return !asPrey;
    }

    /**
     * The ticks between an idle hunter's wanders at the given hunger: from 160
     * when sated down to 40 when starving.
     */
    public static int patrolInterval(float foodPressure) {
        float hunger = Mth.clamp(foodPressure, 0f, 1f);
        int floor = SurvivalTuning.PATROL_MIN_INTERVAL_TICKS;
        int ceiling = floor * SurvivalTuning.PATROL_IDLE_MULTIPLE;
        // lerp runs from the ceiling at no hunger to the floor at full hunger, so 0 gives 160, 0.5
        // gives 100 and 1 gives 40. Pressure outside 0 to 1 is clamped first, and the max keeps
        // rounding from dropping below 40.
        return Math.max(floor, Math.round(Mth.lerp(hunger, ceiling, floor)));
    }

    @Override
    public void start(AnimalHandle handle, MoveVerbs move, long now) {
        engage.reset(handle);
        // Lets the first idle patrol pick a destination at once rather than waiting out an
        // interval.
        nextPatrolAt = now;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // A null id or a null position each means no target, whatever the other holds.
        if (estimate == null || targetId == null) {
            if (searching) {
                searching = false;
                handle.setPose(PoseFlag.ALERT, false);
            }
            // Nothing to chase: the hunting form roves, the fighting form holds still.
            if (asPrey) {
                patrol(handle, move, now);
            } else {
                move.stop();
            }
            return;
        }
        // Contact is lost: walk to the last estimate and wait there.
        if (!inContact) {
            engage.lose(handle);
            searching = true;
            // Alert for the whole blind search.
            handle.setPose(PoseFlag.ALERT, true);
            // Within three blocks the estimate counts as reached, so the body stops and drops its
            // look while it waits for contact.
            if (estimate.distanceTo(handle.bodyPosition()) <= SurvivalTuning.STRIKE_RANGE) {
                handle.applyLook(null);
                move.stop();
            } else {
                handle.applyLook(estimate);
                move.goTo(BlockPos.containing(estimate), 1f);
            }
            return;
        }
        // Contact has returned: the search ends here.
        if (searching) {
            searching = false;
            handle.setPose(PoseFlag.ALERT, false);
        }
        Arms arms = Arms.of(handle);
        double strikeRange = arms.strikeRange();
        double girth = handle.clearanceTo(bout.girth());
        // The weapon is chosen afresh each tick and handed to tick, strike and band, so all three
        // act on the same choice.
        Engage.Weapon weapon = engage.electWeapon(handle, targetId, estimate,
                strikeRange, asPrey, !asPrey, self.bravery(), self.nervousness());
        float commitment = engage.commitment(self.aggression(), self.bravery(),
                self.nervousness(), handle.healthFraction(), bout.observed());
        engage.tick(handle, targetId, estimate, strikeRange,
                weapon, asPrey, self, bout, now);
        engage.strike(handle, targetId, estimate, weapon, strikeRange,
                self.energy());
        // band[0] is the near edge and band[1] the far edge of the standoff band the move verbs
        // take.
        double[] band = engage.band(weapon, strikeRange, girth, commitment);
        // The hunting form stalks into its band, the fighting form engages.
        if (asPrey) {
            move.stalk(targetId, band[0], band[1], engage.pace(1f));
        } else {
            move.engage(targetId, band[0], band[1], engage.pace(1f));
        }
    }

    /**
     * The hunting form's idle tick: once movement is idle and the interval has
     * passed, wander to a destination from {@link Roam#pick}, the interval paced by
     * hunger. A failed pick is retried after 40 ticks.
     */
    private void patrol(AnimalHandle handle, MoveVerbs move, long now) {
        // A walk still under way is never replaced by a new pick. The interval is checked only
        // once the body is idle.
        if (!move.idle()) {
            return;
        }
        // Wait out the interval between wanders.
        if (now < nextPatrolAt) {
            return;
        }
        int interval = patrolInterval(handle.hungerLevel());
        net.minecraft.core.BlockPos goal = Roam.pick(handle, now, SurvivalTuning.PATROL_RANGE_MIN, SurvivalTuning.PATROL_RANGE_MAX, patrolHeading, patrolFilter, patrolRegard);
        if (goal == null) {
            // A failed pick is retried after a fixed 40 ticks, however sated the hunter is.
            nextPatrolAt = now + 40;
            return;
        }
        nextPatrolAt = now + interval;
        move.goTo(goal, 1f);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        engage.reset(handle);
        if (searching) {
            handle.setPose(PoseFlag.ALERT, false);
        }
        searching = false;
        inContact = true;
        estimate = null;
        targetId = null;
        // Any tick time passes the interval check, although start sets it to the current tick
        // anyway.
        nextPatrolAt = Long.MIN_VALUE;
    }
}
