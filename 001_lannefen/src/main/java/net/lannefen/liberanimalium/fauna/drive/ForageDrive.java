package net.lannefen.liberanimalium.fauna.drive;

import javax.annotation.Nullable;

import net.lannefen.liberanimalium.fauna.know.Larder;
import net.lannefen.liberanimalium.fauna.know.Wants;

/**
 * The bid for known food.
 * <p>
 * Reads {@link DriveContext#morsels()} and rates each by craving, how much it looms, nearness within sight range and appetite;
 * edible food nobody asks the animal to eat is further weighed by how keen the animal is.
 */
public final class ForageDrive implements Drive {

    public static final String ID = "forage";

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
        var best = bestMorsel(context, null);
        // The bid is 0.7 of the chosen morsel's worth.
        return best == null ? 0f
                : worth(context, best) * 0.7f;
    }

    /**
     * How keen the animal is to eat: hunger felt against a threshold set by aggression, mapped onto 0.35..1.
     */
    public static float keenness(DriveContext context) {
        // Aggression sets the hunger threshold between 0.3 and 0.7.
        float theta = BidShape.threshold(
                context.trait(net.lannefen.liberanimalium.fauna.identity.Trait.AGGRESSION), .3f, .7f);
        float felt = BidShape.felt(context.reservoir("hunger"), theta);
        // Example: felt 0 still gives 0.35 and felt 1 gives 1, so a sated animal keeps some
        // keenness.
        return net.minecraft.util.Mth.lerp(net.minecraft.util.Mth.clamp(felt, 0f, 1f), 0.35f, 1f);
    }

    /**
     * The morsel worth most, read through {@link Election} with stickiness toward the one chosen last.
     */
    @Nullable
    public static Larder.Morsel bestMorsel(DriveContext context, @Nullable java.util.UUID incumbent) {
        java.util.List<Larder.Morsel> all = context.morsels();
        Larder.Morsel current = null;
        if (incumbent != null) {
            for (var morsel : all) {
                if (morsel.id().equals(incumbent)) {
                    current = morsel;
                    break;
                }
            }
        }
        // Stickiness 2.0, the same as BegDrive.bestOffer.
        return Election.elect(current, all, morsel -> worth(context, morsel), 2.0f);
    }

    /**
     * How much the animal wants this morsel: craving, lowered by loom and by distance through the sight range, scaled by appetite.
     */
    public static float worth(DriveContext context, Larder.Morsel morsel) {
        // The pile's own position is used here, not an estimate as in BegDrive.
        double dist = morsel.pileAt().distanceTo(context.position());
        float near = Nearness.discount(dist, context.sightRange(), 0.25f);
        // Example: craving 0.8, loom 0.5, nearness 1 and appetite 1 give 0.4.
        float base = net.minecraft.util.Mth.clamp(morsel.craving(), 0f, 1f)
                * (1f - net.minecraft.util.Mth.clamp(morsel.loom(), 0f, 1f))
                * near * net.lannefen.liberanimalium.fauna.drive.Arousal.appetite(context);
        // Edible food the giver is not asking it to eat is weighed by keenness.
        return morsel.edible() && !BegDrive.asksToEat(context, morsel.giver()) ? base * keenness(context) : base;
    }

}
