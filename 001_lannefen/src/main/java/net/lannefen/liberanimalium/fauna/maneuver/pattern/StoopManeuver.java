package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.Maneuver;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/** Dive at where the subject will be: aim ahead along its velocity, pass through by the ring distance,
 *  and climb out beyond it. Points are legalised through {@link Ground}. */
public final class StoopManeuver extends TargetedManeuver {
    private final double ring;
    private final double standoffHeight;
    /** Set once a pass has been routed; the maneuver succeeds when that route runs out. */
    @Nullable private Vec3 exit;

    public StoopManeuver(final Subject subject, final double min, final double max, final float speed,
                         final double ring, final double standoffHeight) {
        super(subject, min, max, speed);
        this.ring = ring;
        this.standoffHeight = standoffHeight;
    }

    @Override
    public String phase() {
        return exit == null ? "cut" : "pass";
    }

    /** A dive keeps running whatever the animal's state. */
    @Override
    public boolean running(final AnimalHandle animal) {
        return true;
    }

    @Override
    public void begin(final AnimalHandle animal, final Waypoints move) {
        // Size the stall budget for the whole dive, which is at least min and then the ring beyond
        // the subject. For example, distance 5, min 8 and ring 6 give a 14-block leg.
        budgetFor(Math.max(distance(animal), min) + ring);
        cut(animal, move);
    }

    @Override
    public Maneuver.Status tick(final AnimalHandle animal, final Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        // A non-null exit means a pass was already routed. The route going idle means the pass and
        // the climb are flown.
        if (exit != null && move.idle()) {
            return Maneuver.Status.SUCCEEDED;
        }
        // Route only until a pass exists. Once exit is set the dive is never re-aimed, even if the
        // subject turns.
        if (exit == null && !cut(animal, move)) {
            return Maneuver.Status.FAILED;
        }
        return stalled(distance(animal)) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
    }

    /** Route a pass through the point ahead of the subject along its velocity, then a climb out past it,
     *  trying higher pass points up to the standoff height. False when no legal pass can be flown. */
    private boolean cut(final AnimalHandle animal, final Waypoints move) {
        final Vec3 body = animal.bodyPosition();
        final double now = distance(animal);
        // The lead scales the subject's velocity: 4 blocks away gives 12, and from about 6.7
        // blocks away it stays capped at 20.
        final double lead = Math.min(ManeuverTuning.MAX_LEAD_TICKS, now * ManeuverTuning.TICKS_PER_BLOCK);
        final Vec3 ahead = subject.estimate().add(subject.velocity().scale(lead));
        final Vec3 line = ahead.subtract(body);
        // A zero-length line cannot be normalised.
        if (line.lengthSqr() < 1.0e-6) {
            return false;
        }
        final Vec3 dir = line.normalize();
        final double radius = Math.max(ring, animal.turnRadius(animal.velocity().length()));
        final Vec3 flat = new Vec3(dir.x, 0.0, dir.z);
        // A straight-down dive has no flat heading, so the climb-out falls back to +z.
        final Vec3 out = flat.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : flat.normalize();
        // Climb at least one turn radius, so the pull-up is flyable.
        final double up = Math.max(radius, standoffHeight);
        // Lifts run 0, 4, 8 and so on: a standoff of 10 tries 0, 4 and 8. Below 4 only 0 is tried,
        // and a negative standoff tries nothing and fails.
        for (double lift = 0.0; lift <= standoffHeight; lift += 4.0) {
            final Vec3 through = Ground.legalise(animal, ahead.add(dir.scale(ring)).add(0.0, lift, 0.0), true);
            if (through == null) {
                continue;
            }
            final Vec3 climb = Ground.legalise(animal, through.add(out.scale(radius)).add(0.0, up, 0.0), true);
            if (climb != null && move.fly(List.of(body, through, climb), speed)) {
                exit = climb;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean premiseHolds(final AnimalHandle animal) {
        return Ground.airborne(animal);
    }
}
