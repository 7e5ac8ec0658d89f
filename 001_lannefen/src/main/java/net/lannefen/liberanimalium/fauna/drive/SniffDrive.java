package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.identity.Temper;
import net.lannefen.liberanimalium.fauna.identity.Trait;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;

/**
 * A kept animal's curiosity about a stranger: it goes to sniff at the least familiar one it can
 * see, and tells its owner once there. The bid is {@link ComfortTuning#SNIFF_BID} times that
 * curiosity.
 */
public final class SniffDrive implements Drive {

    public static final String ID = "sniff";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.CURIOUS;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext context) {
        Representation rep = subject(context);
        return rep == null ? 0f : ComfortTuning.SNIFF_BID * curiosity(context, rep);
    }

    /** The stranger most worth a sniff, or null when there is none or the animal is not kept. */
    @Nullable
    public static Representation subject(DriveContext context) {
        if (!context.owned()) return null;
        return Election.elect(context, null, rep -> curiosity(context, rep));
    }

    /**
     * How curious the animal is about {@code rep}, 0..1: only a visible stranger it is neither
     * afraid of nor angry with counts, more so the less familiar and the nearer it is.
     */
    public static float curiosity(DriveContext context, Representation rep) {
        if (!rep.visible() || rep.ritual()) return 0f;
        var opinion = context.opinion(rep.id());
        if (opinion.fear() > 0f || opinion.anger() > 0f) return 0f;
        float strange = 1f - Mth.clamp(opinion.familiarity(), 0f, 1f);
        if (strange <= 0f) return 0f;
        double distance = context.estimate(rep).distanceTo(context.position());
        return strange * Nearness.discount(distance, context.sightRange(), 0.25f);
    }

    /** Whether the animal stalks up to a stranger rather than posturing at it. */
    public static boolean prowls(Temper temper) {
        return temper.get(Trait.AGGRESSION) > temper.get(Trait.SYMPATHY);
    }
}
