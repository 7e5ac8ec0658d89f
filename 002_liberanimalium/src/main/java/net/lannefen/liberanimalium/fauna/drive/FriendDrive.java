/*
 * Bids, shown as loneliness and drawing on the company store, to seek the best-liked known
 * creature once it is out of reach. bestFriend picks that creature. score multiplies its liking
 * and tie by the company need, felt against a sympathy-set threshold, and gates the result by how
 * far the friend's estimated position lies between the flock radius and the sight range.
 */
package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Seek the best loved creature when it is out of reach.
 */
public final class FriendDrive implements Drive {

    public static final String ID = "friend";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.LONELY;
    }

    @Override
    public String store() {
        return "company";
    }

    @Override
    public float score(DriveContext ctx) {
        Representation f = bestFriend(ctx);
        if (f == null) {
            return 0;
        }
        // The liking is weighted by the tie, then clamped to [0, 1] in the return.
        float like = ctx.opinion(f.id()).like() * ctx.tie(f);
        float apart = ctx.reservoir("company");
        float outOfReach = BidShape.beyond(ctx.estimate(f).distanceTo(ctx.position()),
            ctx.flockRadius(), ctx.sightRange());
        float theta = BidShape.threshold(ctx.trait(Trait.SYMPATHY), 0.25f, 0.75f);
        return net.minecraft.util.Mth.clamp(like, 0f, 1f) * BidShape.felt(apart, theta)
            * BidShape.gate(outOfReach, apart);
    }

    @Nullable
    public static Representation bestFriend(DriveContext ctx) {
        Representation best = null;
        // Only liking above neutral counts.
        float bestV = 0.5f;
        for (Representation r : ctx.known()) {
            float like = ctx.opinion(r.id()).like();
            // A creature with no positive tie is never chosen, however well liked.
            if (like <= bestV || ctx.tie(r) <= 0) {
                continue;
            }
            if (like > bestV) {
                bestV = like;
                best = r;
            }
        }
        // Null when no tied creature is liked above 0.5; between equal likings, the first one met
        // is kept.
        return best;
    }

}
