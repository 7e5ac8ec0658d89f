/*
 * Each brief looks up the best friend in the drives and tells Escort to accompany it at the
 * position knowledge estimates for the current age; with no friend, both id and position are null.
 */
package net.lannefen.liberanimalium.fauna.nature;

import net.lannefen.liberanimalium.fauna.behavior.Escort;
import net.lannefen.liberanimalium.fauna.drive.FriendDrive;
import net.lannefen.liberanimalium.fauna.know.Representation;

/** Sends {@link Escort} to accompany the best friend at its estimated position. */
public final class EscortHandoff implements Handoff {
    private final Escort escort;

    public EscortHandoff(Escort escort) {
        this.escort = escort;
    }

    @Override
    public void brief(HandoffContext ctx) {
        Representation friend = FriendDrive.bestFriend(ctx.drives());
        // The estimate is given this animal's own species.
        escort.accompany(friend == null ? null : friend.id(),
                friend == null ? null : ctx.knowledge().estimate(friend, ctx.age(), ctx.handle().species()));
    }
}
