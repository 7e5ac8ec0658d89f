package net.lannefen.liberanimalium.body.locomotion;

import net.lannefen.liberanimalium.body.physics.PhysicsSheet;
import net.lannefen.liberanimalium.chassis.FaunaBase;

/**
 * Whether a creature still counts as flying while under water.
 */
public final class Plunge {

    private Plunge() {}

    public static boolean flies(FaunaBase body) {
        if (!body.isUnderWater()) return true;

        // Falls back to 30 ticks when no physics sheet is loaded.
        int budget = PhysicsSheet.loaded() ? PhysicsSheet.of(body).water().plungeTicks() : 30;
        // Skimming, or ridden on the server, and the air spent so far still within the plunge budget.
        boolean fast = body.skimsWater()
                || (body.steeredByRider() && !body.level().isClientSide());
        // Air used so far: with 300 max and 280 left, 20 are spent, which is under a budget of 30.
        return fast && (body.getMaxAirSupply() - body.getAirSupply()) < budget;
    }
}
