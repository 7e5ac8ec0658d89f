package net.lannefen.liberanimalium.fauna.drive;

import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;

/**
 * Rest, expressed through {@link BidShape#felt} over the {@code "sleep"} reservoir.
 *
 * <p>Its {@code θ} follows the animal's energy and is blended by its sleep phase, so a
 * languid creature feels the need sooner, and the bid is damped while threatened.
 */
public final class RestDrive implements Drive {

    public static final String ID = "rest";

    @Override
    public String id() {
        return ID;
    }

    /** It shows {@link Wants.Want#TIRED}. */
    @Override
    public Wants.Want shows() {
        return Wants.Want.TIRED;
    }

    @Override
    public String store() {
        return "sleep";
    }

    /** Resting does not consume anything. */
    @Override
    public boolean satiates() {
        return false;
    }

    /**
     * The sleep debt felt against an energy-gated {@code θ}, scaled down by threat.
     */
    @Override
    public float score(DriveContext context) {
        float debt = context.reservoir(store());
        // No debt means no bid, whatever the threshold or threat.
        if (debt <= 0.0F) return 0.0F;
        // Work wins while laden.
        if (context.carrying()) return 0.0F;
        // Less energy lowers the threshold; the sleep phase blends between the
        // active and the inactive threshold.
        float languor = 1.0F - context.trait(Trait.ENERGY);
        float active = BidShape.threshold(languor, ComfortTuning.REST_THETA_ACTIVE_LANGUID, ComfortTuning.REST_THETA_ACTIVE_TIRELESS);
        float inactive = BidShape.threshold(languor, ComfortTuning.REST_THETA_INACTIVE_LANGUID, ComfortTuning.REST_THETA_INACTIVE_TIRELESS);
        // Phase 0 uses the active threshold and phase 1 the inactive one. Phase 0.5 lands halfway
        // between them.
        float theta = Mth.lerp(context.sleepPhase(), active, inactive);
        // Halving θ makes an animal that is already asleep feel the same debt more strongly.
        if (context.asleep()) theta *= 0.5F;
        return BidShape.felt(debt, theta) * safety(context);
    }

    /**
     * Whether the species-weighted rest bid is strong enough to overcome the animal.
     */
    public static boolean overcome(DriveContext context) {
        // The species weight times the bid must reach 0.85. For example, weight 1 with a bid of
        // 0.9 overcomes.
        return context.speciesWeight(ID) * BID.score(context) >= ComfortTuning.REST_DOZE_BID;
    }

    /** How drowsy the animal is: the rest bid its context gives. */
    public static float drowsiness(DriveContext context) {
        return BID.score(context);
    }

    /**
     * A shared instance. Its score reads only the context, so sharing holds no state.
     */
    private static final RestDrive BID = new RestDrive();

    /** Rest is suppressed in proportion to the felt threat. */
    private static float safety(DriveContext context) {
        // A threat of 0.3 leaves 0.7 of the bid, and a threat of 1 silences rest.
        return Mth.clamp(1.0F - ThreatDrive.threatStore(context), 0.0F, 1.0F);
    }
}
