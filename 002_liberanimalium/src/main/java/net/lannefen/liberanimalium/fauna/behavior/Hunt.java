package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Arms;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Hunt: pursue a target at its believed position, stalking it as prey or
 * engaging it as a foe, holding the band {@link Engage} picks for the elected
 * weapon and striking from it. A foe out of contact is searched for at its
 * last estimate. With no target, a hunter for food patrols; otherwise it
 * stands still.
 */
public final class Hunt implements Behavior, Fighting {
    @Nullable private Vec3 estimate;
    @Nullable private UUID targetId;
    /** The pursuer's own fighting traits. */
    private Fighter self = Fighter.NONE;
    private Bout bout = Bout.NONE;
    /** True when hunting for food rather than fighting. Defaults true. */
    private boolean asPrey = true;

    /** Weapon election, striking and spacing for the current pursuit; reset on
     *  start and stop. */
    private final Engage engage = new Engage();

    // --- patrol state ---
    private long nextPatrolAt;
    @Nullable private Predicate<BlockPos> patrolFilter;

    /** Limit where patrols may lead. */
    public void patrolWithin(@Nullable Predicate<BlockPos> filter) { this.patrolFilter = filter; }

    /** Pursue {@code targetId} at its believed position, hunting it for food. */
    public void pursue(@Nullable UUID targetId, @Nullable Vec3 estimate, Fighter self, Bout bout) {
        pursue(targetId, estimate, self, bout, true);
    }

    /** Pursue {@code targetId} at its believed position; {@code asPrey} false
     *  means fighting it rather than hunting it for food. */
    public void pursue(@Nullable UUID targetId, @Nullable Vec3 estimate, Fighter self, Bout bout,
            boolean asPrey) {
        this.targetId = targetId;
        this.estimate = estimate;
        this.self = self;
        this.bout = bout;
        this.asPrey = asPrey;
    }

    /** Whether the target is in contact; a foe out of contact is searched for
     *  at its last estimate instead of engaged. */
    public void contact(boolean ownLine) { this.ownLine = ownLine; }

    /** The last value written by {@link #contact}. */
    private boolean ownLine = true;

    /** True when the quarry is food rather than a foe. */
    public boolean huntingForFood() { return asPrey; }

    @Nullable public UUID target() { return targetId; }

    // --- Fighting ---

    @Override public @Nullable UUID engagedWith() { return targetId; }
    @Override public Engage engagement() { return engage; }
    /** Armed when fighting rather than hunting for food. */
    @Override public boolean armed() { return !asPrey; }

    /** Ticks between patrols: 160 at hunger 0, falling to 40 at hunger 1. */
    public static int patrolInterval(float hunger) {
        // Hunger outside 0..1 is clamped, so the result stays within 40..160.
        float t = Mth.clamp(hunger, 0f, 1f);
        int floor = SurvivalTuning.PATROL_MIN_INTERVAL_TICKS;
        int ceiling = floor * SurvivalTuning.PATROL_IDLE_MULTIPLE;
        // lerp runs from ceiling to floor: hunger 0 gives 160, 0.5 gives 100, 1 gives 40.
        return Math.max(floor, Math.round(Mth.lerp(t, ceiling, floor)));
    }

    @Override public void start(AnimalHandle h, MoveVerbs move, long now) {
        engage.reset(h);
        // A fresh start makes the first patrol due at once.
        nextPatrolAt = now;
    }

    @Override public void tick(AnimalHandle h, MoveVerbs move, long now) {
        // With no target, a food hunter patrols and a fighter stands still.
        if (estimate == null || targetId == null) {
            if (searching) {
                searching = false;
                h.setPose(PoseFlag.ALERT, false);
            }
            if (asPrey) patrol(h, move, now);
            else move.stop();
            return;
        }

        // A foe out of contact: drop the engagement and search at its last estimate.
        if (!asPrey && !ownLine) {
            engage.lose(h);
            searching = true;
            h.setPose(PoseFlag.ALERT, true);
            h.applyLook(estimate);
            move.goTo(BlockPos.containing(estimate), 1.0f);
            return;
        }
        // Back in contact: end the search.
        if (searching) {
            searching = false;
            h.setPose(PoseFlag.ALERT, false);
        }

        // --- election, striking and spacing ---
        double contact = Arms.of(h).strikeRange();
        double halves = h.clearanceTo(bout.girth());
        // Order matters: the weapon is elected first, then commitment, then engage ticks and
        // strikes with that weapon, and the band is taken for the same weapon.
        Engage.Weapon elected = engage.electWeapon(h, targetId, estimate, contact,
                asPrey, !asPrey, self.bravery(), self.nervousness());
        float commit = engage.commitment(self.aggression(), self.bravery(), self.nervousness(),
            h.healthFraction(), bout.observed());
        engage.tick(h, targetId, estimate, contact, elected, asPrey, self, bout, now);
        engage.strike(h, targetId, estimate, elected, contact, self.energy());

        // Close to the elected band: stalk prey, engage a foe.
        double[] band = engage.band(elected, contact, halves, commit);
        // band[0] is the minimum gap and band[1] the maximum.
        if (asPrey) move.stalk(targetId, band[0], band[1], engage.pace(1f));
        else move.engage(targetId, band[0], band[1], engage.pace(1f));
    }

    /** With nothing to chase, walk to a patrol spot once idle and due; the wait
     *  follows {@link #patrolInterval}, and a failed pick retries after 40 ticks. */
    private void patrol(AnimalHandle h, MoveVerbs move, long now) {
        // A new patrol is only issued when the mover is idle and the wait has passed.
        if (!move.idle() || now < nextPatrolAt) return;
        int interval = patrolInterval(h.hungerLevel());
        BlockPos spot = Roam.pick(h, now, SurvivalTuning.PATROL_RANGE_MIN, SurvivalTuning.PATROL_RANGE_MAX,
            null, patrolFilter);
        // A failed pick retries after 40 ticks regardless of hunger.
        if (spot == null) { nextPatrolAt = now + 40L; return; }
        nextPatrolAt = now + interval;
        move.goTo(spot, 1f);
    }

    /** True while searching for a foe out of contact. */
    private boolean searching;

    @Override public void stop(AnimalHandle h, MoveVerbs move, long now) {
        engage.reset(h);
        if (searching) h.setPose(PoseFlag.ALERT, false);
        searching = false;
        // A new pursuit begins in contact until contact(false) says otherwise.
        ownLine = true;
        estimate = null;
        targetId = null;
        // Even without start(), no tick is earlier than this, so the next patrol is due at once.
        nextPatrolAt = Long.MIN_VALUE;
    }
}
