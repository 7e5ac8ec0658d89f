package net.lannefen.liberanimalium.fauna.nature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.lannefen.liberanimalium.fauna.api.Halter;
import net.lannefen.liberanimalium.fauna.behavior.Obey;
import net.lannefen.liberanimalium.fauna.maneuver.Ground;
import net.minecraft.world.phys.Vec3;

/**
 * Obey's carry: copy the owner's orders into the state before the tick, report nothing back.
 */
public final class ObeyHandoff implements Handoff {

    private final Obey obey;

    public ObeyHandoff(Obey obey) {
        this.obey = obey;
    }

    @Override
    public void brief(HandoffContext ctx) {
        AnimalHandle handle = ctx.handle();
        // ownerId may be null. riddenBy is asked only when there is an owner, and is otherwise
        // taken as false.
        UUID ownerId = Halter.of(handle).ownerId();
        // Holding a post uses the Ground arrival tolerance.
        obey.holdPostWithin(Ground.arrivalTolerance(handle));
        obey.ownerCrouching(Halter.of(handle).ownerCrouching());
        // The kept post is resolved through placeNow before it reaches the leaf. No kept post
        // passes null.
        obey.ordered(Halter.of(handle).order(), ownerId, Halter.of(handle).ownerPosition(), post(handle, ctx.knowledge().obedience().post()),
                ownerId != null && Halter.of(handle).riddenBy(ownerId));
    }

    /** The kept post resolved through {@code handle.placeNow}. A null stays null. */
    private @Nullable static Vec3 post(AnimalHandle handle, @Nullable Vec3 kept) {
        return kept == null ? null : handle.placeNow(kept);
    }
}
