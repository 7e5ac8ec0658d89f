package net.lannefen.liberanimalium.fauna.steer;

import java.util.List;
import java.util.UUID;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The flocking behaviour: separation, alignment and cohesion, written into a
 * {@link ContextRing} as danger and interest.
 *
 * <p>Separation's danger is gated on vertical footprint overlap, so a creature far above or
 * below does not crowd the horizontal reading. Outside {@link MoveMode#GROUND}, separation
 * also writes vertical danger so stacked neighbours split into climb and dive.
 */
public final class Flock {

    private Flock() {}

    /** A nearby same-class mate: where it is and which way it moves. */
    public record Mate(Vec3 position, Vec3 velocity) {}

    /** A nearby creature seen by the separation reading: where it is and the band it fills. */
    public record Neighbour(UUID id, Vec3 position, float width, float height) {}

    /** How far apart the flock keeps: bodies of breathing room. */
    public static double separationRadius(AnimalHandle self) {
        // Width is floored at one block. A 0.6-wide body gets a radius of 2.5, so alignment
        // reaches 5 and cohesion 10.
        return Math.max(1.0, self.bounds().getXsize()) * SteerTuning.SEPARATION_BODIES;
    }

    /** Cohesion's reach, as a multiple of alignment's, which is a multiple of separation's. */
    public static double cohesionRadius(AnimalHandle self) {
        return separationRadius(self) * SteerTuning.ALIGNMENT_MULTIPLE * SteerTuning.COHESION_MULTIPLE;
    }

    public static void write(AnimalHandle self, ContextRing ring, List<Mate> neighbours) {
        if (neighbours.isEmpty()) return;
        double sep = separationRadius(self);
        double align = sep * SteerTuning.ALIGNMENT_MULTIPLE;
        double coh = cohesionRadius(self);
        Vec3 pos = self.bodyPosition();
        Vec3 look = self.lookDirection();

        Vec3 heading = Vec3.ZERO;
        int headingCount = 0;
        Vec3 centre = Vec3.ZERO;
        double centreWeight = 0.0;
        for (Mate neighbour : neighbours) {
            // Horizontal offset only, so flocking ignores height differences between mates.
            Vec3 toward = new Vec3(neighbour.position().x - pos.x, 0, neighbour.position().z - pos.z);
            double dist = toward.length();
            // Coincident mates give no direction and are skipped, as are mates beyond cohesion
            // reach.
            if (dist < 1.0E-3 || dist > coh) continue;
            // Mates ahead count fully, mates behind fall off to AFT_ATTENTION.
            float attention = attention(look, toward.scale(1.0 / dist));
            if (dist < sep) {
                // push from the mate, weighted by how deep the overlap is
                float depth = (float) (1.0 - dist / sep);
                // Danger goes on the slot facing the mate, so that direction is avoided. Depth is
                // 1 at contact and 0 at the separation radius.
                push(ring, toward.scale(1.0 / dist), depth * attention);
            }
            // Near-still mates add no heading.
            if (dist < align && neighbour.velocity().lengthSqr() > 1.0E-6) {
                heading = heading.add(neighbour.velocity().scale(attention));
                headingCount++;
            }
            // Every mate within cohesion reach counts toward the centre, including those close
            // enough to be pushed away from.
            centre = centre.add(neighbour.position().scale(attention));
            centreWeight += attention;
        }
        // Alignment: pull into the flock's common heading
        if (headingCount > 0) {
            Vec3 desired = new Vec3(heading.x, 0, heading.z);
            if (desired.lengthSqr() > 1.0E-6) {
                // On 16 slots, the spread is 4 slots on each side.
                ring.addInterest(desired.normalize(), SteerTuning.ALIGNMENT_WEIGHT, ring.slots() / SteerTuning.FLOCK_SPREAD_FRACTION);
            }
        }
        // Cohesion: pull toward the attention-weighted centre of the mates
        // Attention is at least AFT_ATTENTION, so any counted mate makes the weight positive.
        if (centreWeight > 0.0) {
            Vec3 mean = centre.scale(1.0 / centreWeight);
            Vec3 toward = new Vec3(mean.x - pos.x, 0, mean.z - pos.z);
            if (toward.lengthSqr() > 1.0E-6) {
                ring.addInterest(toward.normalize(), SteerTuning.COHESION_WEIGHT, ring.slots() / SteerTuning.FLOCK_SPREAD_FRACTION);
            }
        }
    }

    /**
     * Separation from any nearby creature: horizontal danger weighted by closeness, vertical
     * footprint overlap and attention; outside ground movement also vertical danger, so
     * overlapping neighbours split apart in altitude.
     */
    public static void separate(AnimalHandle self, ContextRing ring, List<Neighbour> nearby) {
        if (nearby.isEmpty()) return;
        double sep = separationRadius(self);
        double band = self.bounds().getYsize();
        // Non-ground regimes have a third dimension to spend: crowding there may open altitude.
        boolean altitude = self.currentMode() != MoveMode.GROUND;
        Vec3 pos = self.bodyPosition();
        Vec3 look = self.lookDirection();
        double centreY = pos.y + band * 0.5;
        for (Neighbour neighbour : nearby) {
            Vec3 toward = new Vec3(neighbour.position().x - pos.x, 0, neighbour.position().z - pos.z);
            double dist = toward.length();
            // The radius itself is excluded, so depth is always above zero here.
            if (dist < 1.0E-3 || dist >= sep) continue;
            // Vertical footprint overlap: 1 when the centres are level, 0 once they are the
            // combined height apart.
            double clear = band + neighbour.height();
            double dy = neighbour.position().y + neighbour.height() * 0.5 - centreY;
            // Example: two bodies 2 high whose centres are 2 apart vertically have a clear of 4
            // and an overlap of 0.5. A zero combined height counts as full overlap.
            double overlap = clear <= 0.0 ? 1.0 : Math.max(0.0, 1.0 - Math.abs(dy) / clear);
            if (overlap <= 0.0) continue;
            float attention = attention(look, toward.scale(1.0 / dist));
            float depth = (float) ((1.0 - dist / sep) * overlap);
            push(ring, toward.scale(1.0 / dist), depth * attention);
            if (altitude) {
                // Level neighbours are ordered by id, so the pair splits in opposite directions.
                boolean above = dy > 0.0 || dy == 0.0 && neighbour.id().compareTo(self.faunaId()) > 0;
                // Vertical danger leaves out attention, so a neighbour behind splits altitude as
                // strongly as one ahead.
                ring.addVerticalDanger(above, depth * SteerTuning.SEPARATION_WEIGHT);
            }
        }
    }

    /** Add an aversion lobe wide enough to move the want, not a tight needle the want must out-weigh. */
    private static void push(ContextRing ring, Vec3 awayFrom, float depth) {
        ring.addDanger(awayFrom, depth * SteerTuning.SEPARATION_WEIGHT, ring.slots() / SteerTuning.FLOCK_SPREAD_FRACTION);
    }

    /**
     * How much a neighbour in direction {@code toward} counts: full straight ahead, down to
     * {@link SteerTuning#AFT_ATTENTION} straight behind; full when the look has no horizontal part.
     */
    private static float attention(Vec3 look, Vec3 toward) {
        Vec3 flat = new Vec3(look.x, 0, look.z);
        if (flat.lengthSqr() < 1.0E-6) return 1f;
        double dot = flat.normalize().dot(toward);
        // Maps a dot product from -1 to 1 onto AFT_ATTENTION to 1: 0.35 behind, 0.675 abeam and 1
        // ahead.
        return (float) Mth.lerp((dot + 1) * 0.5, SteerTuning.AFT_ATTENTION, 1.0);
    }
}
