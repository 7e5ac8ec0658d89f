package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Investigation: walk toward a point, alert, until within three blocks of it or
 * within nine and in sight of it. There the body stops and, once the requested
 * number of ticks has passed, reports the look through {@link #takeLooked}.
 */
public final class Investigate implements Behavior {

    @Nullable
    private Vec3 point;
    /** The ticks to stand at the point before the look counts. */
    private int lookAbout;
    /**
     * Long.MIN_VALUE means the body has not yet reached the point.
     */
    private long arrivedAt = Long.MIN_VALUE;
    private boolean looked;

    /** Look at the point with no waiting window. */
    public void lookAt(@Nullable Vec3 target) {
        lookAt(target, 0);
    }

    /**
     * Look at the point, standing there {@code ticks} before the look counts.
     * Setting a different point restarts the arrival clock.
     */
    public void lookAt(@Nullable Vec3 target, int ticks) {
        // Reissuing an equal point keeps the arrival clock, so a caller may repeat lookAt every
        // tick without restarting the wait.
        if (target == null || !target.equals(point)) {
            this.arrivedAt = Long.MIN_VALUE;
        }
        this.point = target;
        this.lookAbout = ticks;
    }

    /** Was there a completed look not yet taken? One-shot read. */
    public boolean takeLooked() {
        boolean v = looked;
        looked = false;
        return v;
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        if (point == null) {
            return;
        }
        double gap = point.distanceTo(handle.bodyPosition());
        double sight = 9.0;
        // Close by, or near enough with a clear line of sight to the point.
        boolean seen = gap <= 3.0 || gap <= sight
                && handle.lineOfSight(handle.eyePosition(), point);
        if (seen) {
            if (arrivedAt == Long.MIN_VALUE) {
                arrivedAt = now;
            }
            // Look at the point on the arrival tick only.
            handle.applyLook(now - arrivedAt < 1 ? point : null);
            handle.setPose(PoseFlag.ALERT, true);
            move.stop();
            // With a window of 0 the look completes on the arrival tick. looked stays set until
            // takeLooked reads it.
            if (now - arrivedAt >= lookAbout) {
                looked = true;
            }
            return;
        }
        // Leaving sight range restarts the wait when the body returns.
        arrivedAt = Long.MIN_VALUE;
        handle.setPose(PoseFlag.ALERT, true);
        handle.applyLook(point);
        move.goTo(BlockPos.containing(point), BehaviorTuning.INVESTIGATE_URGENCY);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        handle.setPose(PoseFlag.ALERT, false);
        handle.applyLook(null);
        point = null;
        looked = false;
        arrivedAt = Long.MIN_VALUE;
    }
}
