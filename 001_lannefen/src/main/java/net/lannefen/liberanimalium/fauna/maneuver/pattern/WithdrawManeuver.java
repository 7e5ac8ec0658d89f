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

/// Back away from the subject in hops until the demanded distance lies between us.
public final class WithdrawManeuver extends TargetedManeuver {

    /**
     * Hops default to at most 16 blocks.
     */
    public WithdrawManeuver(Subject subject, double demanded, float speed) {
        this(subject, demanded, speed, ManeuverTuning.WITHDRAW_HOP_MAX);
    }

    private final double demanded;
    private final double hopMax;
    private final boolean run;

    // The chosen candidate we are still walking to. Null until a fit emerged.
    @Nullable
    private Vec3 hop;

    /**
     * Defaults to running.
     */
    public WithdrawManeuver(Subject subject, double demanded, float speed, double hopMax) {
        this(subject, demanded, speed, hopMax, true);
    }

    public WithdrawManeuver(Subject subject, double demanded, float speed, double hopMax, boolean run) {
        super(subject, demanded, demanded, speed);
        this.demanded = demanded;
        this.hopMax = hopMax;
        this.run = run;
    }

    public double demanded() {
        return demanded;
    }

    public double hopMax() {
        return hopMax;
    }

    @Override
    public void begin(AnimalHandle handle, Waypoints move) {
        // Before any hop is chosen, the budget is sized to the longest the first hop can be.
        budgetFor(Math.min(demanded, hopMax));
    }

    @Override
    public boolean running(AnimalHandle handle) {
        return this.run;
    }

    @Override
    public Maneuver.Status tick(AnimalHandle handle, Waypoints move) {
        if (routeFailed(move)) {
            return Maneuver.Status.FAILED;
        }
        double d = distance(handle);
        // Success needs 1.5 blocks beyond the demanded distance and at least 10 ticks. With
        // demanded 8, the subject must be 9.5 or more away.
        if (d >= demanded + ManeuverTuning.WITHDRAW_RELEASE_SLACK && ticks >= 10) {
            return Maneuver.Status.SUCCEEDED;
        }
        if (hop == null || at(handle, hop)) {
            // First entry, or we just arrived at the last hop. Fan out a fresh one
            // and let the next tick walk to it.
            Vec3 next = fanAway(handle, d);
            if (next == null) {
                // No safe candidate now, patience or failure.
                return blocked(handle) ? Maneuver.Status.FAILED : Maneuver.Status.RUNNING;
            }
            unblocked();
            hop = next;
            // A new hop gets a fresh budget sized to its own length.
            releaseSteering();
            budgetFor(Math.sqrt(Ground.flatDistSq(handle.bodyPosition(), hop)));
        }
        steer(move, hop, speed);
        // Fail when progress toward the hop stalls.
        return stalled(Math.sqrt(Ground.flatDistSq(handle.bodyPosition(), hop)))
                ? Maneuver.Status.FAILED
                : Maneuver.Status.RUNNING;
    }

    @Nullable
    private Vec3 fanAway(AnimalHandle handle, double d) {
        Vec3 away = Ground.bearing(handle, subject.estimate(), handle.bodyPosition());
        // Each hop covers the remaining shortfall, at least 1.5 and at most hopMax blocks. With
        // demanded 10 and d 3 that is 7, and once d passes 8.5 it stays 1.5. A hopMax under 1.5
        // wins over the floor.
        double hopLength = Math.min(hopMax, Math.max(demanded - d, 1.5));
        // Candidate hops fanned around the bearing away from the subject.
        List<Vec3> fan = Ground.fan(handle.bodyPosition(), away, hopLength, ManeuverTuning.WITHDRAW_SAMPLES, ManeuverTuning.WITHDRAW_SPREAD_DEGREES);
        return Ground.bestFit(handle, fan, Ground.airborne(handle), List.of(subject.estimate()));
    }
}
