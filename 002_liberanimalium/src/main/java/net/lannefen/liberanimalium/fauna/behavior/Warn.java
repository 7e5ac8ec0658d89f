package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.PoseFlag;
import net.minecraft.world.phys.Vec3;

/**
 * Hold still and face something up without walking at it: stop, posture and look at it.
 */
public final class Warn implements Behavior {

    private @Nullable UUID at;
    private @Nullable Vec3 where;

    /**
     * Whom to face and where to look. A null {@code by} or {@code where} means nobody to look at, and
     * the behavior does nothing.
     */
    public void faceUp(@Nullable UUID by, @Nullable Vec3 where) {
        this.at = by;
        this.where = where;
    }

    /** Whom we face. */
    public @Nullable UUID facing() {
        return at;
    }

    @Override
    public void tick(AnimalHandle h, MoveVerbs m, long now) {
        // With no target nothing is stopped or posed, and any earlier pose is left as it is.
        if (at == null || where == null) return;
        // Stopping on every tick keeps the body from drifting while it faces the target.
        m.stop();
        h.setPose(PoseFlag.POSTURING, true);
        h.applyLook(where);
    }

    @Override
    public void stop(AnimalHandle h, MoveVerbs m, long now) {
        h.setPose(PoseFlag.POSTURING, false);
        h.applyLook(null);
        // Clearing the target means later ticks do nothing until faceUp is called again.
        at = null;
        where = null;
    }
}
