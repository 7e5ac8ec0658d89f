/*
 * Keeps the animal escorting a friend once accompany has supplied both an id and a believed
 * position; stop clears both, after which tick does nothing.
 */
package net.lannefen.liberanimalium.fauna.behavior;

import java.util.UUID;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.AnimalHandle;
import net.minecraft.world.phys.Vec3;

public final class Escort implements Behavior {
    private @Nullable UUID friendId;
    private @Nullable Vec3 estimate;

    public void accompany(@Nullable UUID friend, @Nullable Vec3 believedPosition) {
        this.friendId = friend;
        this.estimate = believedPosition;
    }

    @Override
    public void tick(AnimalHandle animal, MoveVerbs move, long gameTime) {
        if (friendId == null || estimate == null) return;
        // The band scales with body width: a 1-wide animal stays between 4 and 8 from its friend.
        // The position estimate only gates the call.
        final double reach = animal.bounds().getXsize() + 3.0;
        move.escort(friendId, reach, reach * 2.0, 1.0f);
    }

    @Override
    public void stop(AnimalHandle animal, MoveVerbs move, long gameTime) {
        friendId = null;
        estimate = null;
    }
}
