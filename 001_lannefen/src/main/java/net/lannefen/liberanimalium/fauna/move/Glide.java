package net.lannefen.liberanimalium.fauna.move;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The shaped descent an airborne body flies down to a landing site, ending at a flare point held
 * {@link MoveTuning#FLARE_HEIGHT} above the site.
 *
 * <p>{@link #approach} is a piecewise-linear polyline chosen by how high the start is above the flare point
 * against the flat distance to it: a start within the {@link MoveTuning#GLIDE_SLOPE} glides straight in, one
 * within the {@link MoveTuning#DIVE_SLOPE} dives onto the glide line first, and a steeper one turns out and
 * down along its heading to a point found by bisection before gliding back to the flare.
 */
public final class Glide {

    /**
     * The number of bisection halvings used to place the turn point of an over-steep approach.
     */
    private static final int SOLVE_STEPS = 16;

    private Glide() {
    }

    /**
     * The descent polyline from {@code at} to the flare point over {@code site}.
     */
    public static List<Vec3> approach(Vec3 at, Vec3 heading, Vec3 site) {
        Vec3 flare = flarePoint(at, heading, site);
        double high = at.y - flare.y;
        double flat = flat(at, flare);
        if (high <= flat * MoveTuning.GLIDE_SLOPE) {
            // Low and close: the straight glide to the flare point needs no turn.
            return List.of(at, flare);
        }
        if (high <= flat * MoveTuning.DIVE_SLOPE) {
            // Between the two slopes: a dive to the glide line, then glide the rest of the way down.
            double dive = (high - flat * MoveTuning.GLIDE_SLOPE) / (MoveTuning.DIVE_SLOPE - MoveTuning.GLIDE_SLOPE);
            // Flat is positive here, because high exceeds flat times GLIDE_SLOPE yet fits under
            // flat times DIVE_SLOPE, so normalize has a direction.
            Vec3 toward = new Vec3(flare.x - at.x, 0, flare.z - at.z).normalize();
            return List.of(at, at.add(toward.scale(dive)).subtract(0, dive * MoveTuning.DIVE_SLOPE, 0), flare);
        }
        // Over-steep: dive out along the heading to a turn point, then glide back to the flare. The turn point's
        // run is bisected until the glide leg back to the flare fits the glide slope.
        Vec3 out = flatUnit(heading);
        double low = 0.0;
        // At this run the dive alone would drop the full height, so the turn point lies within [0,
        // upper].
        double upper = high / MoveTuning.DIVE_SLOPE;
        for (int i = 0; i < SOLVE_STEPS; i++) {
            double run = (low + upper) * 0.5;
            Vec3 turn = turnPoint(at, out, run);
            double back = flat(turn, site);
            if (turn.y - site.y > MoveTuning.FLARE_HEIGHT + (back - run(0.0)) * MoveTuning.GLIDE_SLOPE) {
                // Still above the glide line back to the flare, so the turn must come further out.
                low = run;
            } else {
                upper = run;
            }
        }
        // After 16 halvings the interval is 1/65536 of its start, so upper sits very close to the
        // crossing.
        Vec3 turn = turnPoint(at, out, upper);
        return List.of(at, turn, flarePoint(turn, out, site));
    }

    /**
     * The intermediate turn point {@code run} blocks out along {@code out}, dropped at the dive slope.
     */
    private static Vec3 turnPoint(Vec3 at, Vec3 out, double run) {
        return at.add(out.scale(run)).subtract(0, run * MoveTuning.DIVE_SLOPE, 0);
    }

    /**
     * The flat run of a glide descending {@link MoveTuning#FLARE_HEIGHT} plus {@code high} blocks.
     */
    private static double run(double high) {
        // With FLARE_HEIGHT 3 and GLIDE_SLOPE about 0.364, run(0.0) is about 8.24 blocks.
        return (MoveTuning.FLARE_HEIGHT + high) / MoveTuning.GLIDE_SLOPE;
    }

    /**
     * The flared guide point the glide aims at, {@link MoveTuning#FLARE_HEIGHT} over the site and held off
     * horizontally by the glide run, on the side the body approaches from.
     */
    private static Vec3 flarePoint(Vec3 from, Vec3 heading, Vec3 site) {
        Vec3 back = new Vec3(from.x - site.x, 0, from.z - site.z);
        // Within a block of the site the offset gives no usable direction, so the flare is placed
        // opposite the heading, on the side the body comes from.
        if (back.lengthSqr() < 1.0) {
            back = flatUnit(heading).scale(-1);
        }
        return site.add(back.normalize().scale(run(0.0))).add(0, MoveTuning.FLARE_HEIGHT, 0);
    }

    private static Vec3 flatUnit(Vec3 heading) {
        Vec3 flat = new Vec3(heading.x, 0, heading.z);
        // A near-vertical heading has no flat direction, so +z is used.
        return flat.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : flat.normalize();
    }

    private static double flat(Vec3 a, Vec3 b) {
        return Math.hypot(a.x - b.x, a.z - b.z);
    }
}
