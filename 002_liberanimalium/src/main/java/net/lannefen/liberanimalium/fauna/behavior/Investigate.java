package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Go and look at a point: approach on alert until within 3 blocks, or within
 * 9 with a clear line of sight, then stop and watch it.
 */
public final class Investigate implements Behavior {
    @Nullable private Vec3 point;
    private boolean looked;

    public void lookAt(@Nullable Vec3 where) { this.point = where; }

    /** Whether the point was reached and looked at since the last call; cleared on read. */
    public boolean takeLooked() { boolean was = looked; looked = false; return was; }

    @Override
    public void tick(AnimalHandle h, MoveVerbs move, long now) {
        if (point == null) return;
        double gap = point.distanceTo(h.bodyPosition());
        double seenRange = 9.0;  // within this, a clear line of sight is close enough
        // Within 3 blocks is always close enough, 3 to 9 needs sight, beyond 9 always keeps
        // walking.
        boolean closeEnough = gap <= 3.0
            || (gap <= seenRange && h.lineOfSight(h.eyePosition(), point));
        if (closeEnough) {
            // Latches true until read; each tick spent at the point sets it again.
            looked = true;
            h.applyLook(point);
            h.setPose(PoseFlag.ALERT, true);
            move.stop();
        } else {
            // Approach on alert, watching the point.
            h.setPose(PoseFlag.ALERT, true);
            h.applyLook(point);
            // The walk is re-issued every tick while out of range.
            move.goTo(BlockPos.containing(point), BehaviorTuning.INVESTIGATE_URGENCY);
        }
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs move, long now) {
        h.setPose(PoseFlag.ALERT, false);
        h.applyLook(null);
        point = null;
        looked = false;
    }
}
