/*
 * Scores a drive to gain room from nearby creatures. Presses.sum totals held, which is a
 * creature's crowding when crowdable passes and zero otherwise. BidShape.felt then turns that
 * pressure into a bid against a threshold set by aggression and sympathy. warns uses Presses.worst
 * with the same held function, so the warned creature is picked under the same filter as the
 * score.
 */
package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.RelationType;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Bend;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.SocialBookTuning;

public final class SpaceDrive implements Drive {

    public static final String ID = "space";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Representation warns(DriveContext ctx) {
        return worstCrowder(ctx);
    }

    @Override
    public boolean occupies(DriveContext ctx) {
        return true;
    }

    @Override
    public String store() {
        return null;
    }

    @Override
    public float score(DriveContext ctx) {
        float p = pressure(ctx);
        // Zero or negative pressure bids nothing, without calling BidShape at all.
        return p <= 0f ? 0f : BidShape.felt(p, threshold(ctx));
    }

    public static float pressure(DriveContext ctx) {
        return Presses.sum(ctx, SpaceDrive::held);
    }

    public static float held(DriveContext ctx, Representation r) {
        if (!crowdable(ctx, r)) return 0f;
        return r.crowding();
    }

    /**
     * Negative bonds, PACK, PLAYS_WITH, EATS and afloat creatures never crowd. Any other creature
     * counts only while its like stays at or below PERMANENT_BAND, so a well-liked neighbour stops
     * pressing.
     */
    public static boolean crowdable(DriveContext ctx, Representation r) {
        RelationType type = r.relation().type();
        if (Bend.isNegative(type)) return false;
        if (type == RelationType.PACK || type == RelationType.PLAYS_WITH) return false;
        if (type == RelationType.EATS) return false;
        if (r.afloat()) return false;
        return ctx.opinion(r.id()).like() <= SocialBookTuning.PERMANENT_BAND;
    }

    public static float threshold(DriveContext ctx) {
        return SocialTuning.spaceThreshold(ctx.trait(Trait.AGGRESSION), ctx.trait(Trait.SYMPATHY));
    }

    @Nullable
    public static Representation worstCrowder(DriveContext ctx) {
        return Presses.worst(ctx, SpaceDrive::held);
    }
}
