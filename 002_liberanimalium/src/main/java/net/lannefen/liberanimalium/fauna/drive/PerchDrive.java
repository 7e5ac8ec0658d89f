package net.lannefen.liberanimalium.fauna.drive;

/**
 * Heed an invitation to perch, as far as the animal likes whoever invited it.
 */
public final class PerchDrive implements Drive {

    public static final String ID = "perch";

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
        java.util.UUID lord = ctx.perchInvitation();
        if (lord == null) {
            return 0;
        }
        float fond = net.minecraft.util.Mth.clamp(ctx.opinion(lord).like(), 0f, 1f);
        float bid = fond * ctx.complianceShare() * (1f - ctx.fightClaim()) * 0.7f;
        // A zero bid, from no fondness, no compliance share or a full fight claim, also gets no
        // staying bonus.
        if (bid <= 0) {
            return 0;
        }
        // Once perched, a small bonus for staying.
        if (ctx.perched()) {
            // The bonus never lifts the bid above 0.7. For example, 0.3 becomes 0.4 and 0.65
            // becomes 0.7.
            bid = Math.min(0.7f, bid + SocialTuning.PERCH_HOLD);
        }
        return bid;
    }

}
