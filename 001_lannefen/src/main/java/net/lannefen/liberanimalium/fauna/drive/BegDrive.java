package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.api.Check;
import net.lannefen.liberanimalium.fauna.know.Courtship;
import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Representation;
import net.lannefen.liberanimalium.fauna.know.Wants;
import net.minecraft.util.Mth;

/**
 * Overt wanting: going to a known holder of something the animal craves.
 * <p>
 * The bid is the offer's worth, times how keen the animal is, times a band set by how well the holder is liked.
 * A holder asking for a touch with something inedible gets a floor on the bid, lowered by how alarming the holder is.
 */
public final class BegDrive implements Drive {

    public static final String ID = "beg";

    @Override
    public String id() {
        return ID;
    }

    @Override
    public Wants.Want shows() {
        return Wants.Want.HUNGRY;
    }

    @Override
    public boolean needsASubject() {
        return true;
    }

    @Override
    public float score(DriveContext context) {
        var best = bestOffer(context, null);
        if (best == null) return 0f;
        // Example: worth 0.8, keenness 1 and band 0.35 give a bid of 0.28.
        float touchToHand = worth(context, best) * keenness(context, best) * band(context, best.holder());
        Representation holder = holderOf(context, best);
        // asksFor also accepts a ride for inedible offers, but the floor needs a touch
        // specifically. Edible offers never get it.
        boolean askedWithHand = holder != null && !best.edible() && asksFor(holder, best)
                && holder.asked().engages() == Check.Engagement.TOUCH;
        // Example: alarm 0.2 gives a floor of 0.35 × 0.8 = 0.28; alarm 1 or more gives no floor.
        if (askedWithHand) {
            // A holder asking for a touch is worth at least this much, less its alarm.
            touchToHand = Math.max(touchToHand, SocialTuning.ASKED_BID * (1f - Mth.clamp(holder.alarm(), 0f, 1f)));
        }
        return touchToHand;
    }

    /**
     * Whether the holder is asking for what the offer is: a meal for food, a touch or a ride otherwise.
     */
    public static boolean asksFor(Representation holder, @Nullable Larder.Offer offer) {
        Check asked = holder.asked();
        // No request, or no offer, never counts as asking.
        if (asked == null || offer == null) return false;
        // For food only a meal request counts; a touch or ride request does not.
        if (offer.edible()) return Courtship.actOf(asked) == Courtship.Act.MEAL;
        return asked.engages() == Check.Engagement.TOUCH || asked.engages() == Check.Engagement.RODEO;
    }

    @Nullable
    private static Representation holderOf(DriveContext context, Larder.Offer offer) {
        for (Representation rep : context.known()) {
            if (rep.id().equals(offer.holder())) return rep;
        }
        return null;
    }

    /**
     * Whether the named courter is known and asking for a meal.
     */
    public static boolean asksToEat(DriveContext context, @Nullable java.util.UUID courter) {
        if (courter == null) return false;
        for (Representation rep : context.known()) {
            if (rep.id().equals(courter)) return rep.asked() != null
                    && Courtship.actOf(rep.asked()) == Courtship.Act.MEAL;
        }
        return false;
    }

    /**
     * How keen the animal is on an offer: by hunger for food nobody asks it to eat, by sympathy otherwise.
     */
    public static float keenness(DriveContext context, Larder.Offer offer) {
        // Example: sympathy 0.5 gives 0.675. Sympathy 0 still gives 0.35.
        if (offer.edible() && !asksToEat(context, offer.holder())) return ForageDrive.keenness(context);
        return net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(context.trait(
                net.lannefen.liberanimalium.fauna.identity.Trait.SYMPATHY), 0f, 1f), 0.35f, 1f);
    }

    /**
     * Scales the bid by how well the holder is liked: 0.15 at no liking, up to 0.35 from a like of 0.5.
     */
    public static float band(DriveContext context, java.util.UUID holder) {
        // Example: like 0.25 gives trust 0.5 and a band of 0.25; a negative like clamps to the
        // 0.15 floor.
        float trust = net.minecraft.util.Mth.clamp(context.opinion(holder).like() / 0.5f, 0f, 1f);
        return net.minecraft.util.Mth.lerp(trust, SocialTuning.BEG_WILD_CEILING, SocialTuning.BEG_BONDED_CEILING);
    }

    /**
     * The offer worth walking toward, by the same worth that rates the walking, with stickiness toward the current holder.
     */
    @Nullable
    public static Larder.Offer bestOffer(DriveContext context, @Nullable java.util.UUID incumbent) {
        java.util.List<Larder.Offer> all = context.offers();
        Larder.Offer current = null;
        // The incumbent counts only while its holder still has an offer in the list; otherwise
        // there is no current pick.
        if (incumbent != null) {
            for (var offer : all) {
                if (offer.holder().equals(incumbent)) {
                    current = offer;
                    break;
                }
            }
        }
        // Scored by the same worth that score() uses, so the pick and its bid agree.
        return Election.elect(current, all, offer -> worth(context, offer), 2.0f);
    }

    /**
     * What one offer is worth: craving, lowered by the holder's alarm and by distance.
     */
    public static float worth(DriveContext context, Larder.Offer offer) {
        Representation holder = null;
        for (Representation rep : context.known()) {
            if (rep.id().equals(offer.holder())) {
                holder = rep;
                break;
            }
        }
        // A holder the animal does not know is worth nothing.
        if (holder == null) return 0f;
        // The holder's place is the animal's own model of it.
        double distance = context.estimate(holder).distanceTo(context.position());
        float proximity = Nearness.discount(distance, context.sightRange(), 0.25f);
        return net.minecraft.util.Mth.clamp(offer.craving(), 0f, 1f)
                * (1f - Mth.clamp(holder.alarm(), 0f, 1f))
                * proximity;
    }
}
