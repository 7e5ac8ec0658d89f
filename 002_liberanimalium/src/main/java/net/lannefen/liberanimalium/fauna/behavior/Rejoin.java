package net.lannefen.liberanimalium.fauna.behavior;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.MoveMode;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Move back to the pack: head for the {@linkplain #gatherAt centroid} and, once within the handover radius,
 * land if flying or stand still.
 */
public final class Rejoin implements Behavior {

    private @Nullable Vec3 centroid;
    private double handover = 1.0;

    /** The pack's centroid and how close counts as with it. */
    public void gatherAt(@Nullable Vec3 packCentroid, double handoverRadius) {
        this.centroid = packCentroid;
        // The radius is floored at 1.0, so 0.3 becomes 1.0.
        this.handover = Math.max(1.0, handoverRadius);
    }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        if (centroid == null) {
            return;
        }
        double gap = centroid.distanceTo(handle.bodyPosition());
        // Unsquared straight-line distance to the exact centroid.
        if (gap <= handover) {
            // Arrived: land if flying, otherwise stand still.
            if (handle.currentMode() == MoveMode.AIR) {
                move.alight(1.0F);
                return;
            }
            move.stop();
            return;
        }
        // The target is the block containing the centroid, not the centroid itself.
        move.goTo(BlockPos.containing(centroid), 1.0F);
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        // Clearing the centroid makes later ticks do nothing until gatherAt is called again. The
        // radius is kept.
        centroid = null;
    }
}
