package net.lannefen.liberanimalium.fauna.behavior;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.drive.SurvivalTuning;
import net.minecraft.world.phys.Vec3;

/**
 * Run from a set of points: head directly away from their centroid, and
 * re-aim mid-run only once the old heading is both old enough and widely
 * off-line. A named pursuer and a fear level are passed on through
 * {@link MoveVerbs#fleeing}.
 */
public final class Flee implements Behavior {
    private List<Vec3> from = List.of();
    @Nullable
    private UUID lead;
    private float fear;
    @Nullable
    private Vec3 aimedAway;
    /**
     * Only read once aimedAway is set, so now minus this sentinel is never computed.
     */
    private long aimedAt = Long.MIN_VALUE;

    /** Scatter away from these stationary sources. An empty list stops fleeing. */
    public void avoid(List<Vec3> points) { avoid(points, null); }

    /**
     * Scatter away from these stationary sources, and know who is chasing.
     */
    public void avoid(List<Vec3> points, @Nullable UUID lead) { avoid(points, lead, 0f); }

    /**
     * As {@link #avoid(List, UUID)}, carrying a fear level that is handed to
     * {@link MoveVerbs#fleeing} along with the pursuer.
     */
    public void avoid(List<Vec3> points, @Nullable UUID lead, float fear) {
        this.from = points;
        this.lead = lead;
        this.fear = fear;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        // An empty list returns here, so mean() never divides by a zero size.
        if (from.isEmpty()) return;
        // The pursuer and fear are handed on every tick, not just when a new path is issued.
        if (lead != null) move.fleeing(lead, fear);
        Vec3 at = handle.bodyPosition();
        Vec3 away = awayHeading(at, from);
        if (away == null) return;
        // An idle mover always gets a fresh path, whatever the age or angle of the old aim.
        if (move.idle()) {
            aim(move, away, now);
            return;
        }
        if (!staleAim(away, now)) return;  // still well-aimed — let the run complete
        // We're mid-run and the threat has drifted well aside, so the heading is
        // inefficient: re-aim and re-issue so the next path reflects where it is. A
        // floor on the interval stops a momentum-carrying mover re-minting the path
        // every breath.
        aim(move, away, now);
    }

    /** True with no aim yet, or once the path is old enough AND {@link SurvivalTuning#RETREAT_REAIM_COS widely off-line}. */
    private boolean staleAim(Vec3 away, long now) {
        if (aimedAway == null) return true;
        // Floor of 20 ticks between mid-run re-aims.
        if (now - aimedAt < SurvivalTuning.FLEE_REAIM_MIN_TICKS) return false;
        // Both headings are unit vectors, so the dot is the cosine between them: square to each
        // other gives 0, reversed gives -1.
        return aimedAway.dot(away) < SurvivalTuning.RETREAT_REAIM_COS;
    }

    private void aim(MoveVerbs move, Vec3 away, long now) {
        aimedAway = away;
        aimedAt = now;
        move.flee(from, SurvivalTuning.FLEE_URGENCY);
    }

    /** Heading directly away from the centroid, or null if we're standing in it (no direction is better). */
    @Nullable
    private static Vec3 awayHeading(Vec3 at, List<Vec3> from) {
        Vec3 away = at.subtract(mean(from));
        // A squared length of 1.0e-6 means within 0.001 blocks of the centroid.
        if (away.lengthSqr() < 1.0e-6) return null;
        return away.normalize();
    }

    private static Vec3 mean(List<Vec3> from) {
        Vec3 mean = Vec3.ZERO;
        for (Vec3 point : from) mean = mean.add(point);
        return mean.scale(1.0 / from.size());
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) { this.from = List.of(); this.lead = null; this.fear = 0f; this.aimedAway = null; this.aimedAt = Long.MIN_VALUE; }
}
