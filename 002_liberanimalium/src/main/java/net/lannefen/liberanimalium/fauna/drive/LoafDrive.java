package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Chests;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.minecraft.core.BlockPos;

/**
 * Heads for a known chest whose opener the animal is fond of.
 */
public final class LoafDrive implements Drive {

    public static final String ID = "loaf";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext ctx) {
        Chests.Chest best = bestChest(ctx, null);
        if (best == null) {
            return 0;
        }
        // Without a known chest there is nothing to loaf at, so the bid is zero before any
        // threshold is applied.
        return BidShape.feltUnder(need(ctx, best), theta(ctx), ComfortTuning.LOAF_CEILING) * Arousal.appetite(ctx);
    }

    /**
     * @return how keen the animal is on the chest: its belief in the chest,
     *         its fondness for the opener and how present that opener is.
     */
    public static float need(DriveContext ctx, Chests.Chest chest) {
        float fond = net.minecraft.util.Mth.clamp(ctx.opinion(chest.opener()).like(), 0f, 1f);
        // Fondness is clamped, so this catches any liking at or below zero and skips the scan for
        // the opener.
        if (fond <= 0) {
            return 0;
        }
        return chest.belief(ctx.age()) * fond * attendance(ctx, chest.opener());
    }

    /**
     * How present the opener currently is, or zero when the animal does not
     * know it.
     */
    public static float attendance(DriveContext ctx, java.util.UUID opener) {
        for (Representation r : ctx.known()) {
            if (r.id().equals(opener)) {
                return net.minecraft.util.Mth.clamp(r.find(ctx.age()), 0f, 1f);
            }
        }
        // An opener the animal does not know counts as absent, which makes the chest's need zero.
        return 0f;
    }

    public static float theta(DriveContext ctx) {
        // This is the same sympathy threshold shape, over 0.25 to 0.75, that FriendDrive and
        // PackDrive use.
        return BidShape.threshold(ctx.trait(Trait.SYMPATHY), ComfortTuning.LOAF_THETA_FOND, ComfortTuning.LOAF_THETA_ALOOF);
    }

    /**
     * The chest it would go to, elected with a bias toward the one already
     * settled on.
     */
    @Nullable
    public static Chests.Chest bestChest(DriveContext ctx, @Nullable BlockPos incumbent) {
        java.util.List<Chests.Chest> candidates = new java.util.ArrayList<>();
        Chests.Chest held = null;
        for (Chests.Chest c : ctx.chests()) {
            candidates.add(c);
            // A null incumbent never equals a position, so every chest stays a candidate and the
            // election runs without one held.
            if (c.at().equals(incumbent)) {
                held = c;
            }
        }
        return Election.elect(held, candidates, c -> need(ctx, c), 2f);
    }

}
