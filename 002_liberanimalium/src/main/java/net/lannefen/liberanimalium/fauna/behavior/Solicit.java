package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.world.phys.Vec3;

/**
 * Hold a spot short of a holder and ask — approach to the standoff distance, then stand there facing
 * it (or, when presenting, facing away) until told otherwise.
 */
public final class Solicit implements Behavior {

    private @Nullable UUID holder;
    private @Nullable Vec3 at;
    private double standoff;
    /** Turn away and take the inviting pose once on the spot, rather than just facing the holder. */
    private boolean present;
    /** On the spot, as opposed to approaching it. */
    private boolean asking;

    public void ask(@Nullable UUID holder, @Nullable Vec3 at, double standoff) {
        ask(holder, at, standoff, false);
    }

    public void ask(@Nullable UUID holder, @Nullable Vec3 at, double standoff, boolean present) {
        this.holder = holder;
        this.at = at;
        this.standoff = standoff;
        this.present = present;
        // Clearing the holder drops asking at once, not on the next tick.
        if (holder == null) asking = false;
    }

    /** Whether we are on the spot and asking {@code candidate}. */
    public boolean beggingAt(UUID candidate) {
        return asking && holder != null && holder.equals(candidate);
    }

    public boolean asking() {
        return asking;
    }

    public double standoff() {
        return standoff;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        if (holder == null || at == null) {
            asking = false;
            h.setPose(PoseFlag.INVITING, false);
            return;
        }
        // A little extra slack once asking, so the body does not flicker at the edge.
        double reach = standoff + 0.25 + (asking ? 0.25 : 0.0);
        boolean held = at.distanceTo(h.bodyPosition()) <= reach;
        // Presenting only happens from the spot; the look is mirrored away from the holder.
        boolean reaching = present && held;
        // Reflects the holder through the body: body at (0,0,0) and holder at (3,0,0) gives a look
        // at (-3,0,0).
        h.applyLook(reaching ? h.bodyPosition().scale(2).subtract(at) : at);
        h.setPose(PoseFlag.INVITING, reaching);
        if (held) {
            asking = true;
            m.stop();
            return;
        }
        asking = false;
        // Outside the standoff: close on the holder itself rather than on where it stood.
        m.chase(holder, standoff, standoff * BehaviorTuning.SOLICIT_RING_MULTIPLE, BehaviorTuning.SOLICIT_URGENCY);
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        h.applyLook(null);
        h.setPose(PoseFlag.INVITING, false);
        holder = null;
        at = null;
        asking = false;
        present = false;
    }
}
