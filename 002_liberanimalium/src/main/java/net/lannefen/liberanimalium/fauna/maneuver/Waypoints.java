package net.lannefen.liberanimalium.fauna.maneuver;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The movement bridge a maneuver drives: the side-effecting navigation behind one interface.
 */
public interface Waypoints {

    /**
     * Move toward the absolute block {@code target} at {@code speed}. Returns {@code true} when the goal was taken up.
     */
    boolean goTo(BlockPos target, float speed);

    /** Set the pace, {@code urgency} 0..1. */
    void pace(float urgency);

    /** Sets the gait: running or not. */
    void gait(boolean running);

    /**
     * FLY a precomputed 3-D {@code path} (an ordered list of absolute waypoints) at {@code speed}. Returns {@code true}
     * when the path was taken up.
     */
    boolean fly(List<Vec3> path, float speed);

    /** Circle {@code center} at {@code radius}, the sign of {@code hand} picking the direction, at {@code speed}. */
    void loiter(Vec3 center, double radius, int hand, float speed);

    /** Abort the current move. */
    void stop();

    /** Whether there is no active move -- paired with {@link #failed}. */
    boolean idle();

    /** Whether the navigator is solving a path. */
    boolean solving();

    /** Whether the current move has failed. */
    boolean failed();
}
