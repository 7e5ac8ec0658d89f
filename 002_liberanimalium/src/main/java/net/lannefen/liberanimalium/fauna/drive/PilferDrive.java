package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;

/**
 * Steal edible food a player holds, the more readily the less the animal
 * likes that player and the bolder it is.
 */
public final class PilferDrive implements Drive {

    public static final String ID = "pilfer";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean occupies(DriveContext ctx) {
        return true;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext ctx) {
        // Already holding loot: keep at it as far as the animal is hungry.
        if (ctx.loot() != null) {
            // While loot is held, no offer is looked up. The bid then lies between 0.245 and 0.7,
            // following keenness.
            return ForageDrive.keenness(ctx) * 0.7f;
        }
        Larder.Offer best = bestOffer(ctx, null);
        return best == null ? 0 : BidShape.felt(need(ctx, best), theta(ctx));
    }

    /**
     * @return how worth it is to take this: the food's worth and the animal's
     *         hunger, scaled by how little it likes the holder.
     */
    public static float need(DriveContext ctx, Larder.Offer offer) {
        float like = net.minecraft.util.Mth.clamp(ctx.opinion(offer.holder()).like(), 0f, 1f);
        // A holder liked fully, at 1, makes the need zero however good the food is.
        return BegDrive.worth(ctx, offer) * ForageDrive.keenness(ctx) * (1f - like);
    }

    /**
     * The threshold for thieving, set by the animal's boldness.
     */
    public static float theta(DriveContext ctx) {
        float boldness = (ctx.trait(Trait.BRAVERY) + ctx.trait(Trait.AGGRESSION)) * 0.5f;
        // Boldness is the mean of bravery and aggression, and it sets a threshold between 0.15 and
        // 0.6.
        return BidShape.threshold(boldness, 0.15f, 0.6f);
    }

    /**
     * @return the offer it would pilfer from, elected with a bias toward the
     *         one it is already after.
     */
    @Nullable
    public static Larder.Offer bestOffer(DriveContext ctx, @Nullable java.util.UUID incumbent) {
        java.util.List<Larder.Offer> candidates = new java.util.ArrayList<>();
        Larder.Offer held = null;
        for (Larder.Offer o : ctx.offers()) {
            // Food held by a creature the animal does not know is skipped, as is food held by a
            // known non-player.
            if (!o.edible() || !heldByPlayer(ctx, o.holder())) {
                continue;
            }
            candidates.add(o);
            // A null incumbent never matches a holder, so the election then runs with no held
            // offer.
            if (o.holder().equals(incumbent)) {
                held = o;
            }
        }
        return Election.elect(held, candidates, o -> need(ctx, o), 2f);
    }

    /**
     * Only food held by a known player is worth thieving.
     */
    private static boolean heldByPlayer(DriveContext ctx, java.util.UUID holder) {
        for (Representation r : ctx.known()) {
            if (r.id().equals(holder)) {
                return r.isPlayer();
            }
        }
        return false;
    }

}
