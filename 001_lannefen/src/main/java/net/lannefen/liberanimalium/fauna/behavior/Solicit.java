package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.world.phys.Vec3;

/**
 * Inviting stance: approach a spot near the invited one, hold it at a
 * stand-off distance while looking at it, and show the invite pose.
 */
public final class Solicit implements Behavior {

    private @Nullable UUID holder;
    private @Nullable Vec3 at;
    private double standoff;
    private boolean asking;
    /** Turn away from the spot once arrived. */
    private boolean present;
    /**
     * Extra pose carried by this stance: {@link PoseFlag#POSTURING POSTURING}
     * is set while the stance runs, {@link PoseFlag#STALKING STALKING} marks
     * the approach as prowling. Null for none.
     */
    private @Nullable PoseFlag carriage;

    /** Sets the extra pose this stance carries, or none. */
    public void carry(@Nullable PoseFlag p) { this.carriage = p; }

    /** Whether the stance is stalking toward its spot and has not yet arrived. */
    public boolean prowling() { return holder != null && carriage == PoseFlag.STALKING && !asking; }

    /** Takes an invitation's spot without turning away on arrival. */
    public void ask(@Nullable UUID holder, @Nullable Vec3 at, double standoff) {
        ask(holder, at, standoff, false);
    }

    /**
     * Takes an invitation's spot; with {@code present} the body turns away
     * from the spot once arrived. A null holder ends any current asking.
     */
    public void ask(@Nullable UUID holder, @Nullable Vec3 at, double standoff, boolean present) {
        this.holder = holder;
        this.at = at;
        this.standoff = standoff;
        this.present = present;
        // A non-null holder keeps the current asking state until the next tick re-measures
        // arrival.
        if (holder == null) {
            asking = false;
        }
    }

    /** Whether the stance is standing at its spot for the given one. */
    public boolean beggingAt(UUID owner) {
        return asking && holder != null && holder.equals(owner);
    }

    /** Whether the stance has arrived and is holding its spot. */
    public boolean asking() { return asking; }

    /** The stance's stand-off distance. */
    public double standoff() { return standoff; }

    @Override
    public void tick(AnimalHandle handle, MoveVerbs move, long now) {
        if (holder == null || at == null) {
            asking = false;
            handle.setPose(PoseFlag.INVITING, false);
            // Clears POSTURING only when this stance carries it, leaving other holders of that
            // pose alone.
            if (carriage == PoseFlag.POSTURING) {
                handle.setPose(PoseFlag.POSTURING, false);
            }
            return;
        }
        if (carriage == PoseFlag.POSTURING) {
            handle.setPose(PoseFlag.POSTURING, true);
        }
        // The extra 0.25 while asking keeps the stance from flickering at the edge. With standoff
        // 2 it arrives within 2.25 and keeps asking out to 2.5.
        boolean arrived = at.distanceTo(handle.bodyPosition()) <= standoff + 0.25 + (asking ? 0.25 : 0);
        boolean face = present && arrived;
        // When presenting, look at the point mirrored through the body, away from the spot.
        handle.applyLook(face ? handle.bodyPosition().scale(2.0).subtract(at) : at);
        // The invite pose shows only while presenting and arrived.
        handle.setPose(PoseFlag.INVITING, face);
        if (arrived) {
            asking = true;
            move.stop();
        } else {
            asking = false;
            // Follows the holder at a distance between standoff and twice the standoff, for
            // example 2 to 4.
            move.chase(holder, standoff, standoff * BehaviorTuning.SOLICIT_RING_MULTIPLE, BehaviorTuning.SOLICIT_URGENCY);
        }
    }

    @Override
    public void stop(AnimalHandle handle, MoveVerbs move, long now) {
        // carriage and standoff survive stop and carry into the next run.
        handle.applyLook(null);
        handle.setPose(PoseFlag.INVITING, false);
        if (carriage == PoseFlag.POSTURING) {
            handle.setPose(PoseFlag.POSTURING, false);
        }
        holder = null;
        at = null;
        asking = false;
        present = false;
    }
}
