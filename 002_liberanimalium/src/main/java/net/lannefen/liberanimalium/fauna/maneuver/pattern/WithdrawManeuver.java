package net.lannefen.liberanimalium.fauna.maneuver.pattern;

import java.util.List;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.lannefen.liberanimalium.fauna.maneuver.ManeuverTuning;
import net.lannefen.liberanimalium.fauna.maneuver.Subject;
import net.lannefen.liberanimalium.fauna.maneuver.Waypoints;
import net.minecraft.world.phys.Vec3;

/**
 * Move the animal away from the subject in <b>hops</b> until the flat distance is at least
 * {@code demanded + 1.5} blocks and at least 10 ticks have passed.
 *
 * <p>Each hop is picked from a fan of candidates pointing away from the subject, at most
 * {@code hopMax} blocks long and never shorter than 1.5 blocks. A new hop is chosen once the current
 * one is reached.
 *
 * <p><b>The drain is the safety</b>: a retreat that stops covering ground runs the stall clock out, so
 * a pinned withdrawal FAILS instead of running in place for ever.
 */
public final class WithdrawManeuver extends TargetedManeuver {

    /** The standoff distance to open up. */
    private final double demanded;

    /** Longest single hop. */
    private final double hopMax;

    /** The point the current hop is going to, or {@code null} before the first one. */
    @Nullable private Vec3 hop;

    public WithdrawManeuver(Subject subject, double demanded, float speed) {
        this(subject, demanded, speed, ManeuverTuning.WITHDRAW_HOP_MAX);
    }

    public WithdrawManeuver(Subject subject, double demanded, float speed, double hopMax) {
        // min and max are both demanded.
        super(subject, demanded, demanded, speed);
        this.demanded = demanded;
        this.hopMax = hopMax;
    }

    public double demanded() {
        return demanded;
    }

    public double hopMax() {
        return hopMax;
    }

    @Override
    public void begin(AnimalHandle body, Waypoints move) {
        // This budget covers only ticks before the first hop is found, because choosing a hop
        // re-budgets.
        budgetFor(Math.min(demanded, hopMax));
    }

    @Override
    public boolean running(AnimalHandle body) {
        return true;
    }

    @Override
    public Status tick(AnimalHandle body, Waypoints move) {
        if (routeFailed(move)) {
            return Status.FAILED;
        }

        double range = distance(body);
        // Success needs 1.5 blocks beyond demanded and at least 10 ticks, so an animal that is
        // already far away still withdraws briefly.
        if (range >= demanded + ManeuverTuning.WITHDRAW_RELEASE_SLACK && ticks >= 10) {
            return Status.SUCCEEDED;
        }

        if (hop == null || at(body, hop)) {
            Vec3 fresh = retreatHop(body, range);
            if (fresh == null) {
                // With no usable hop, keep running until blocked(body) reports it should give up.
                return blocked(body) ? Status.FAILED : Status.RUNNING;
            }
            unblocked();
            this.hop = fresh;
            releaseSteering();
            // Each hop gets its own budget, sized to its length.
            budgetFor(Math.sqrt(Ground.flatDistSq(body.bodyPosition(), hop)));
        }

        steer(move, hop, speed);
        double gap = Math.sqrt(Ground.flatDistSq(body.bodyPosition(), hop));
        // This stalls against the gap to the current hop, not the distance from the subject.
        return stalled(gap) ? Status.FAILED : Status.RUNNING;
    }

    /**
     * The point the next hop goes to: the best fit from a fan of candidates around the direction away
     * from the subject, or {@code null} if none will do.
     */
    @Nullable
    private Vec3 retreatHop(AnimalHandle body, double range) {
        Vec3 away = Ground.bearing(body, subject.estimate(), body.bodyPosition());
        // Cover the gap still missing, up to hopMax; never less than 1.5 blocks, or the stall clock has
        // nothing to count against.
        double step = Math.min(hopMax, Math.max(demanded - range, 1.5));
        List<Vec3> fan = Ground.fan(body.bodyPosition(), away, step, ManeuverTuning.WITHDRAW_SAMPLES, ManeuverTuning.WITHDRAW_SPREAD_DEGREES);
        return Ground.bestFit(body, fan, Ground.airborne(body), List.of(subject.estimate()));
    }
}
