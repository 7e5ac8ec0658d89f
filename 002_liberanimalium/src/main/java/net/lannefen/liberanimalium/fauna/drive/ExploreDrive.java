/*
 * Bids for restless wandering: zero when no fresh ground remains. Otherwise the bid is a base
 * tuning times the fresh ground times the animal's energy trait.
 */
package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * Wanders over fresh ground, the more eagerly the more energetic the animal is.
 */
public final class ExploreDrive implements Drive {

    public static final String ID = "explore";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.RESTLESS;
    }

    @Override
    public float score(DriveContext ctx) {
        float room = ctx.freshGround();
        // Stops a negative amount of fresh ground from giving a negative bid.
        if (room <= 0) {
            return 0;
        }
        return ComfortTuning.EXPLORE_BASE * room * ctx.trait(Trait.ENERGY);
    }

}
