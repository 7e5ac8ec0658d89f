package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;

/**
 * <b>Warn</b>: the body shows {@link Wants.Want#THREATENED} at whoever it is most afraid of or
 * most at war with.
 *
 * <p>Two shadows feed it, and the larger one leads:
 *
 * <ul>
 *   <li><b>Fear</b> reads {@link ThreatDrive#threatStore} through {@link BidShape#feltUrgent} at
 *       0.6× of {@link ThreatDrive#theta}.</li>
 *   <li><b>War</b> reads the worst enemy's {@link EnmityDrive#menace} through {@link
 *       BidShape#felt} at 0.6× of {@link EnmityDrive#theta}.</li>
 * </ul>
 *
 * <p>The leading shadow is capped, discounted by the subject's distance, and eased when the
 * subject is offering something this body craves and the body likes the subject.
 */
public final class WarnDrive implements Drive {

    /**
     * The stable identifier this drive is known by.
     */
    public static final String ID = "warn";

    /** The ceiling on how much an offer from the subject can cut the warning. */
    private static final float OFFER_CAP = 0.75F;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.THREATENED;
    }

    @Override
    public Representation warns(DriveContext ctx) {
        return subject(ctx);
    }

    @Override
    public boolean occupies(DriveContext ctx) {
        return true;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    /**
     * The larger of the fear and war shadows, capped at 0.2, discounted by the subject's distance
     * and reduced by {@link #offerRelief}. Zero when there is no subject or both shadows are zero.
     */
    @Override
    public float score(DriveContext ctx) {
        Representation subject = subject(ctx);
        if (subject == null) return 0F;
        // The louder shadow leads, but never above 0.2. For example, fear 0.5 and war 0.3 give a
        // salience of 0.2.
        float salience = Math.min(Math.max(fearShadow(ctx), warShadow(ctx)), SurvivalTuning.WARN_CEILING);
        if (salience <= 0F) return 0F;
        double distance = ctx.estimate(subject).distanceTo(ctx.position());
        salience *= Nearness.discount(distance, ctx.sightRange(), 0.25F);
        // offerRelief is at most 0.75, so a positive salience keeps at least a quarter of its
        // discounted value. For example, 0.2 × (1 − 0.75) = 0.05.
        return salience * (1F - offerRelief(ctx, subject));
    }

    /**
     * How much an offer from {@code subject} eases the warning: the offer's craving, scaled by how
     * much the body likes the subject (full at a liking of {@code 0.5}), up to {@link #OFFER_CAP}.
     */
    public static float offerRelief(DriveContext ctx, Representation subject) {
        float craving = 0F;
        for (Larder.Offer offer : ctx.offers()) {
            // Only the first offer held by the subject counts; later offers from the same holder
            // are ignored.
            if (offer.holder().equals(subject.id())) {
                craving = Mth.clamp(offer.craving(), 0F, 1F);
                break;
            }
        }
        if (craving <= 0F) return 0F; // no offer from the subject: nothing eases the warning
        // Liking at 0.5 or more gives full relief, and zero or negative liking gives none. For
        // example, craving 0.8 and liking 0.25 give 0.75 × 0.8 × 0.5 = 0.3.
        float liking = Mth.clamp(ctx.opinion(subject.id()).like() / 0.5F, 0F, 1F);
        return OFFER_CAP * craving * liking;
    }

    /** Fear's shadow: the stored threat, felt against 0.6× of the threat theta; zero when no alarm is stored. */
    public static float fearShadow(DriveContext ctx) {
        float threat = ThreatDrive.threatStore(ctx);
        if (threat <= 0F) return 0F;
        return BidShape.feltUrgent(threat, SurvivalTuning.WARN_LEAD_SHARE * ThreatDrive.theta(ctx));
    }

    /** War's shadow: the worst enemy's menace, felt against 0.6× of the enmity theta; zero without an enemy. */
    public static float warShadow(DriveContext ctx) {
        Representation worst = EnmityDrive.worstEnemy(ctx, null);
        if (worst == null) return 0F;
        float menace = EnmityDrive.menace(ctx, worst, 0.5F);
        if (menace <= 0F) return 0F;
        return BidShape.felt(menace, SurvivalTuning.WARN_LEAD_SHARE * EnmityDrive.theta(ctx));
    }

    /**
     * The warned-at: the worst enemy when war leads (ties included), otherwise the known mind with
     * the highest fright; {@code null} when both shadows are zero.
     */
    @Nullable
    public static Representation subject(DriveContext ctx) {
        float fear = fearShadow(ctx);
        float war = warShadow(ctx);
        if (fear <= 0F && war <= 0F) return null;
        // Ties go to war here, matching leadingSide, so the warned-at and the reported side agree.
        // warShadow is positive only when worstEnemy found someone.
        if (war >= fear) return EnmityDrive.worstEnemy(ctx, null);
        // Fear is leading: the known mind with the highest fright.
        Representation worst = null;
        // Starting at 0 means minds with no positive fright are never chosen. The result can be
        // null even while fear leads.
        float worstScore = 0F;
        for (Representation source : ctx.known()) {
            float score = ThreatDrive.fright(source);
            if (score > worstScore) {
                worstScore = score;
                worst = source;
            }
        }
        return worst;
    }

    /** The larger of the threat and enmity drives' scores. */
    public static float actBid(DriveContext ctx) {
        // Unlike the shadows, this reads the full scores of the two acting drives, with no 0.6×
        // theta.
        return Math.max(new ThreatDrive().score(ctx), new EnmityDrive().score(ctx));
    }

    /**
     * The shadow currently leading: {@code "fear"}, {@code "war"} or {@code "nothing"}. Ties read
     * war.
     */
    public static String leadingSide(DriveContext ctx) {
        float fear = fearShadow(ctx);
        float war = warShadow(ctx);
        if (fear <= 0F && war <= 0F) return "nothing";
        return war >= fear ? "war" : "fear";
    }
}
